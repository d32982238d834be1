package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * Rows of online (WMS, TMS, WMTS) map layers, which have no attribute table.
 */
public class OnlineLayerListAdapter extends MapLayerListAdapter {

	public OnlineLayerListAdapter(Context context, MapLayerListEventListener listener, List<MapLayer> mapLayers) {
		super(context, listener, false, mapLayers);
	}
}
