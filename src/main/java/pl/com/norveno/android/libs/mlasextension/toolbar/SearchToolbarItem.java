/*
 * Toolbar entry, shown with a search icon and title, whose map tool leaves the map alone and asks
 * for a search by posting an event.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.mapview.MapComponent;

public class SearchToolbarItem extends ToolbarItem implements MapToolStarter {

    public SearchToolbarItem() {
        super(R.drawable.new_search,
              R.string.search_vectors_title);
    }
    
    @Override
    public void startMapTool(MapComponent parentComponent) {
        // The parent component is ignored; whichever subscriber listens for MapViewExtendedEvent
        // on the default EventBus acts on the SEARCH type.
        EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.SEARCH));
    }

}
