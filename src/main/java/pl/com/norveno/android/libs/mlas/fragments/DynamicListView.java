package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * The list of one kind of map layers. Layers are moved with the layer options (up and down), not
 * by dragging, so the list only keeps the layers it shows.
 */
public class DynamicListView extends ListView {
	private ArrayList<MapLayer> mapLayerList;

	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMapLayerList(ArrayList<MapLayer> mapLayerList) {
		this.mapLayerList = mapLayerList;
	}

	/**
	 * Called after the list was refilled; nothing is being dragged then.
	 */
	public void updateMovingState() {
		invalidateViews();
	}
}
