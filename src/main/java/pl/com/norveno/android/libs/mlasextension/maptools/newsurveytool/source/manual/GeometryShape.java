package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

/**
 * Shapes a survey geometry can be expanded to in object mode.
 */
public enum GeometryShape {
	RECTANGLE,
	ELLIPSE
}
