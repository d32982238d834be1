/*
 * Holds a package's resource entries in one list, which readers fill through the getter because it
 * returns the live list.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources definition of a TCloud package.
 */
public class TCloudOSMResourceListDef {
	private final List<TCloudOSMResourceDef> resourceDefList = new ArrayList<TCloudOSMResourceDef>();

	public List<TCloudOSMResourceDef> getResourceDefList() {
		return resourceDefList;
	}
}
