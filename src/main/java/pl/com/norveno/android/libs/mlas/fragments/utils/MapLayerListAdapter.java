/*
 * Turns a list of map layers into rows and hands each row's check box, options and attribute-table
 * taps to one listener, along with that row's MapLayer. The adapter changes no layer itself, so
 * the listener must update the layer and refresh the list. The isVector flag is fixed at
 * construction and applies to every row.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Rows of map layers: a visibility check box, the name, the options button and, for vector
 * layers, the attribute table button.
 */
public class MapLayerListAdapter extends ArrayAdapter<MapLayer> {

	public interface MapLayerListEventListener {
		void onMapLayerVisibilityChanged(MapLayer mapLayer, Layer.LayerType layerType);

		void onMapLayerOptionsClicked(MapLayer mapLayer);

		void onMapLayerEditClicked(MapLayer mapLayer);
	}

	private final MapLayerListEventListener listener;
	private final boolean isVector;

	public MapLayerListAdapter(Context context, MapLayerListEventListener listener, boolean isVector, List<MapLayer> mapLayers) {
		super(context, R.layout.map_layer_list_row, mapLayers);
		this.listener = listener;
		this.isVector = isVector;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view below is rebound and every listener replaced; nothing
		// from the previous layer stays.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.map_layer_list_row, parent, false);
		}
		final MapLayer mapLayer = getItem(position);

		TextView name = (TextView) convertView.findViewById(R.id.map_layer_name);
		name.setText(mapLayer.getName());

		CheckBox visible = (CheckBox) convertView.findViewById(R.id.map_layer_visible);
		// Removing any change listener first means setChecked, while rebinding, fires no callback.
		visible.setOnCheckedChangeListener(null);
		visible.setChecked(mapLayer.isVisible());
		// A click listener, not a change listener, so only a user tap reports visibility; the type
		// is parsed from the stored type name by valueOf.
		visible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMapLayerVisibilityChanged(mapLayer, Layer.LayerType.valueOf(mapLayer.getLayer().getType()));
			}
		});

		convertView.findViewById(R.id.map_layer_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMapLayerOptionsClicked(mapLayer);
			}
		});

		View edit = convertView.findViewById(R.id.map_layer_attributes);
		// GONE also frees the button's space in non-vector rows.
		edit.setVisibility(isVector ? View.VISIBLE : View.GONE);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMapLayerEditClicked(mapLayer);
			}
		});
		return convertView;
	}
}
