package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * The geometry kind of a survey with the number of vertices it takes. The ranges overlap: a count
 * that fits a polygon also fits a line.
 */
public enum OperationMode {
	MEASURE_POINT(1, 1),
	MEASURE_LINE(2, Integer.MAX_VALUE),
	MEASURE_POLYGON(3, Integer.MAX_VALUE);

	public final int minPoints;
	public final int maxPoints;

	OperationMode(int minPoints, int maxPoints) {
		this.minPoints = minPoints;
		this.maxPoints = maxPoints;
	}

	/**
	 * The survey mode of a layer of the type.
	 */
	public static OperationMode forLayerType(LayerVector.LayerVectorType type) {
		switch (type) {
			case POINT:
				return MEASURE_POINT;
			case LINE:
				return MEASURE_LINE;
			default:
				return MEASURE_POLYGON;
		}
	}
}
