/*
 * Fills two spinners: one with the stored TMS and WMTS layers by name, the other with every
 * SpatialReferenceSystem as "EPSG:<srid>". The create button hands the choice to the host's
 * listener. Spinner positions are mapped back by index: the base-layer spinner is offset by one
 * for its leading no-base entry, and the CRS spinner follows the order of
 * SpatialReferenceSystem.values(). The listener is taken in onAttach, and the base layers are read
 * in onCreateView, before the click handler uses them.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;

/**
 * The new-map form: a name and either a TMS/WMTS base layer, whose CRS the map takes, or no base
 * layer and a CRS. The host must be a TaxusOrmLiteActivity with the meta database that implements
 * MapLayerConfigTmsSelectedListener.
 */
public class MapLayerConfigTmsWmtsFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = MapLayerConfigTmsWmtsFragment.class.getSimpleName();

	public interface MapLayerConfigTmsSelectedListener {
		void onTmsOrWmtsSelected(Layer baseLayer, String mapName);

		void onNoTmsSelected(int crs, String mapName);
	}

	private MapLayerConfigTmsSelectedListener listener;
	private final List<Layer> baseLayers = new ArrayList<Layer>();
	private EditText nameInput;
	private Spinner baseLayerSpinner;
	private Spinner crsSpinner;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking at attach time means a wrong host fails here rather than on the first click.
		if (!(activity instanceof MapLayerConfigTmsSelectedListener)) {
			throw new IllegalStateException(activity + " must implement MapLayerConfigTmsSelectedListener");
		}
		listener = (MapLayerConfigTmsSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_map, container, false);
		nameInput = (EditText) view.findViewById(R.id.new_map_name);
		baseLayerSpinner = (Spinner) view.findViewById(R.id.new_map_base_layer);
		crsSpinner = (Spinner) view.findViewById(R.id.new_map_crs);
		view.findViewById(R.id.new_map_create).setOnClickListener(this);

		// Loaded before the names list is built, because spinner positions must match baseLayers.
		loadBaseLayers();
		List<String> baseNames = new ArrayList<String>();
		// Position 0 is the no-base-layer entry, so base layer i sits at position i + 1.
		baseNames.add(getString(R.string.new_map_no_base_layer));
		for (Layer layer : baseLayers) {
			baseNames.add(layer.getName());
		}
		baseLayerSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, baseNames));

		List<String> crsNames = new ArrayList<String>();
		for (SpatialReferenceSystem system : SpatialReferenceSystem.values()) {
			crsNames.add("EPSG:" + system.srid);
		}
		crsSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, crsNames));
		return view;
	}

	@SuppressWarnings("unchecked")
	private void loadBaseLayers() {
		// Cleared first, so a recreated view does not append duplicates to the list the fragment
		// keeps.
		baseLayers.clear();
		try {
			MetaDatabaseHelper helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity()).getHelper();
			baseLayers.addAll(helper.getDaoFor(Layer.class).queryBuilder().orderBy(Layer.NAME, true).where()
					.in(Layer.TYPE, Layer.LayerType.TMS.toString(), Layer.LayerType.WMTS.toString()).query());
		} catch (SQLException e) {
			// On failure only the no-base entry is offered, and the CRS spinner decides the map's
			// CRS.
			Log.e(TAG, "Cannot list base layers: " + e.getMessage());
		}
	}

	/**
	 * A map needs a name; the CRS choice counts only without a base layer.
	 */
	@Override
	public void onClick(View v) {
		String name = nameInput.getText().toString().trim();
		if (name.isEmpty()) {
			nameInput.setError(getString(R.string.new_map_name_empty));
			return;
		}
		int base = baseLayerSpinner.getSelectedItemPosition();
		// base is 0 for the leading entry; for example, position 2 maps to baseLayers.get(1).
		if (base > 0) {
			listener.onTmsOrWmtsSelected(baseLayers.get(base - 1), name);
		} else {
			// values() returns the same declaration order used to fill the spinner, so the
			// selected index picks the srid that was shown.
			listener.onNoTmsSelected(SpatialReferenceSystem.values()[crsSpinner.getSelectedItemPosition()].srid, name);
		}
	}
}
