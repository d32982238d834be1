package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.drawings.MapViewDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer;
import pl.com.norveno.android.mapview.views.MapToolbarLayout;

/**
 * A map view with a toolbar (R.id.map_view_toolbar in its layout). While no custom tool runs, the
 * toolbar shows the buttons of getToolbarItems(); tools add their own buttons. Tools also draw
 * over the map through addToolDrawing.
 */
public abstract class MapViewBaseWithToolbar extends MapViewBase {

	private final MapToolbarLayout mapToolbarLayout;
	private final MapViewDrawingContainer toolDrawings = new MapViewDrawingContainer();
	private final List<View> itemButtons = new ArrayList<View>();

	public MapViewBaseWithToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mapToolbarLayout = (MapToolbarLayout) findViewById(R.id.map_view_toolbar);
	}

	public MapToolbarLayout getMapToolbarLayout() {
		return mapToolbarLayout;
	}

	/**
	 * The toolbar items of this map view; none by default.
	 */
	protected List<ToolbarItem> getToolbarItems() {
		return Collections.emptyList();
	}

	/**
	 * Shows the buttons of the toolbar items, or hides them while a custom tool runs.
	 */
	public void refreshToolbarItems() {
		for (View button : itemButtons)
			mapToolbarLayout.removeItem(button);
		itemButtons.clear();
		if (getMapToolExecutor().getExecutingCustomTool() != null)
			return;
		int size = getResources().getDimensionPixelSize(R.dimen.map_button_size_small);
		for (final ToolbarItem item : getToolbarItems()) {
			ImageButton button = new ImageButton(getContext());
			button.setImageResource(item.getIconResId());
			button.setContentDescription(getContext().getString(item.getTitleResId()));
			button.setLayoutParams(new MapToolbarLayout.LayoutParams(size, size));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item instanceof MapToolStarter)
						((MapToolStarter) item).startMapTool(mapComponent);
				}
			});
			itemButtons.add(button);
			mapToolbarLayout.addItem(button);
		}
	}

	public void addToolDrawing(MapViewDrawing drawing) {
		toolDrawings.addOnTopDrawing(drawing);
		invalidateView();
	}

	public void removeToolDrawing(MapViewDrawing drawing) {
		toolDrawings.removeOnTopDrawing(drawing);
		invalidateView();
	}

	@Override
	protected boolean lateInitialization() {
		if (super.lateInitialization()) {
			mapViewDrawings.addOnTopDrawing(toolDrawings);
			refreshToolbarItems();
			return true;
		}
		return false;
	}
}
