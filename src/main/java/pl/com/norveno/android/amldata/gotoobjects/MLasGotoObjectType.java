package pl.com.norveno.android.amldata.gotoobjects;

/**
 * Kind of a goto object: a point, or an object of a vector layer.
 */
public enum MLasGotoObjectType {
	POINT,
	LINE,
	POLYGON
}
