package pl.com.norveno.android.libs.mlasextension.mapview;

/**
 * A message on the default EventBus between the map screen, its survey tool and their dialogs.
 */
public class MapViewExtendedEvent {

	public enum EventType {
		SEARCH,
		RELOAD_MAP,
		REMOVE_SURVEY_COORDS,
		STOP_SURVEY,
		NO_SURVEY_LAYERS
	}

	private final EventType type;

	public MapViewExtendedEvent(EventType type) {
		this.type = type;
	}

	public EventType getType() {
		return type;
	}
}
