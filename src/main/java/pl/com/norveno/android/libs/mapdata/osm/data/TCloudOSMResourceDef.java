package pl.com.norveno.android.libs.mapdata.osm.data;

/**
 * One file of a TCloud package's resources directory and what it is.
 */
public class TCloudOSMResourceDef {

	public enum ResourceType {
		FONT, STYLE, GRAPHIC, OTHER
	}

	private final ResourceType resourceType;
	private final String file;

	public TCloudOSMResourceDef(ResourceType resourceType, String file) {
		this.resourceType = resourceType;
		this.file = file;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public String getFile() {
		return file;
	}
}
