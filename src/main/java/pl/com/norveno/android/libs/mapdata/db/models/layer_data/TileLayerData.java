package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;

/**
 * The columns that the online tile layers (LayerTms, LayerWmts) share.
 */
public abstract class TileLayerData {
	public static final String ID = "id";
	public static final String CRS = "crs";
	public static final String ATTRIBUTION = "attribution";
	public static final String ZOOM_MAX = "zoom_max";
	public static final String URL = "url";

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	@DatabaseField(columnName = CRS, canBeNull = false)
	private Integer crs;

	@DatabaseField(columnName = ATTRIBUTION)
	private String attribution;

	@DatabaseField(columnName = ZOOM_MAX, canBeNull = false)
	private int zoomMax;

	/**
	 * The tile address: with {z}, {x} and {y} (or {-y}, the row counted from the bottom) for
	 * TMSProvider, with {TileMatrix}, {TileCol} and {TileRow} for WMTSProvider.
	 */
	@DatabaseField(columnName = URL, canBeNull = false)
	private String url;

	public int getId() {
		return id;
	}

	public Integer getCrs() {
		return crs;
	}

	public String getAttribution() {
		return attribution;
	}

	public int getZoomMax() {
		return zoomMax;
	}

	public void setCrs(Integer crs) {
		this.crs = crs;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public void setZoomMax(int zoomMax) {
		this.zoomMax = zoomMax;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
