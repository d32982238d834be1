package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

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
}
