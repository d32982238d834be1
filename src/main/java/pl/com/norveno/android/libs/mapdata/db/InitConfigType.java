package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.R;

/**
 * The app configuration the map library runs in, which decides where the project databases come
 * from: TYPE_TMAP seeds the vector database from the assets, TYPE_MLAS does not.
 */
public class InitConfigType {
	public static final String TYPE_MLAS = "mlas";
	public static final String TYPE_TMAP = "tmap";

	public static String getCurrentConfig(Context context) {
		return context.getString(R.string.init_config_type);
	}
}
