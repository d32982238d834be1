package pl.com.norveno.android.libs.mapdata.osm.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The map definition of a TCloud package: its layers in the order of the file.
 */
public class TCloudOSMMapDef {
	private final List<TCloudOSMMapLayerDef> layerDefs = new ArrayList<TCloudOSMMapLayerDef>();

	public List<TCloudOSMMapLayerDef> getLayerDefs() {
		return layerDefs;
	}
}
