package pl.com.norveno.android.libs.mapdata.osm.data;

/**
 * One layer of a TCloud package's map definition: the layer definition (its name is also the base
 * name of its shapefile in the package) with its default style, given inline
 * (&lt;defaultStyleContent&gt;, SLD) or as a file of the package's resources (&lt;styleFile&gt;).
 */
public class TCloudOSMMapLayerDef extends TCloudOSMLayerDef {
	private String styleContent;
	private String styleFile;
	private boolean baseLayer;

	public String getStyleContent() {
		return styleContent;
	}

	public void setStyleContent(String styleContent) {
		this.styleContent = styleContent;
	}

	public String getStyleFile() {
		return styleFile;
	}

	public void setStyleFile(String styleFile) {
		this.styleFile = styleFile;
	}

	public boolean isBaseLayer() {
		return baseLayer;
	}

	public void setBaseLayer(boolean baseLayer) {
		this.baseLayer = baseLayer;
	}
}
