package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import java.util.Date;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * A recently added or changed feature of a measurement layer. The row with TAG "notNullValue"
 * stands for "no recent features".
 */
public class RecentFeature {
	/** The data table of the feature's layer. */
	public final String layerName;
	/** The name of the layer as the user knows it. */
	public final String layerTitle;
	public final long pk_uid;
	public final LayerVector.LayerVectorType type;
	public final Date time;
	private String tag;

	public RecentFeature(String tableName, String layerName, long pkUid, LayerVector.LayerVectorType type, Date time) {
		this.layerName = tableName;
		this.layerTitle = layerName;
		this.pk_uid = pkUid;
		this.type = type;
		this.time = time;
	}

	public String getTAG() {
		return tag;
	}

	public void setTAG(String tag) {
		this.tag = tag;
	}
}
