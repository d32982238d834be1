package pl.com.norveno.android.libs.gps.service;

import java.util.LinkedHashMap;

/**
 * The GPS readers the app knows, keyed by the string resource id of their name. Only the internal
 * reader is built in; external receivers are registered by whoever supports them.
 */
public class GpsComponentFactory {
	private static GpsComponentFactory instance;

	private final LinkedHashMap<Integer, GpsReader> readers = new LinkedHashMap<Integer, GpsReader>();
	private final GpsReader defaultReader;

	private GpsComponentFactory() {
		defaultReader = new GpsReaderInternal();
		registerGpsComponent(defaultReader);
	}

	public static synchronized GpsComponentFactory getInstance() {
		if (instance == null)
			instance = new GpsComponentFactory();
		return instance;
	}

	public void registerGpsComponent(GpsReader reader) {
		readers.put(reader.getNameResId(), reader);
	}

	/**
	 * @throws IllegalArgumentException for an id no reader has
	 */
	public GpsReader getGpsComponentByResId(int stringResId) {
		GpsReader reader = readers.get(stringResId);
		if (reader == null)
			throw new IllegalArgumentException("Unknown GPS reader: " + stringResId);
		return reader;
	}

	public GpsReader getDefaultGpsComponent() {
		return defaultReader;
	}
}
