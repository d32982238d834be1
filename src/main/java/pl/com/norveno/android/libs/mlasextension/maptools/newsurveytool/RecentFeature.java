package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import java.util.Date;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * A recently added or changed feature of a measurement layer. The row with TAG "notNullValue"
 * stands for "no recent features".
 */
public class RecentFeature {
	/** The data table of the feature's layer. */
	public final String tableName;
	/** The name of the layer as the user knows it. */
	public final String layerTitle;
	public final long pkUid;
	public final LayerVector.LayerVectorType type;
	public final Date time;
	private String tag;

	public RecentFeature(String tableName, String layerTitle, long pkUid, LayerVector.LayerVectorType type, Date time) {
		this.tableName = tableName;
		this.layerTitle = layerTitle;
		this.pkUid = pkUid;
		this.type = type;
		this.time = time;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
