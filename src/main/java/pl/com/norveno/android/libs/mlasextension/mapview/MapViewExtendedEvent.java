package pl.com.norveno.android.libs.mlasextension.mapview;

/**
 * A message on the default EventBus between the map screen, its survey tool and their dialogs.
 */
public class MapViewExtendedEvent {

	public enum EventType {
		/** Open the vector search (posted by SearchToolbarItem, handled by MLasExtendedMainActivity). */
		SEARCH,
		/** Load the map again, its databases included (after the data moved; handled by MapViewExtended). */
		RELOAD_MAP,
		/** Drop the survey's points (confirmed in SurveyDialogs, handled by SurveyTool). */
		REMOVE_SURVEY_COORDS,
		/** End the survey and drop its backup (confirmed in SurveyDialogs, handled by SurveyTool). */
		STOP_SURVEY,
		/** There is no measurement layer to survey (posted by SurveyToolDialog, told by MapViewExtended). */
		NO_SURVEY_LAYERS
	}

	private final EventType type;

	public MapViewExtendedEvent(EventType type) {
		this.type = type;
	}

	public EventType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "MapViewExtendedEvent(" + type + ")";
	}
}
