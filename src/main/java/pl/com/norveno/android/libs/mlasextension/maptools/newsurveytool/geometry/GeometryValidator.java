package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * One check of a survey's coordinates (in coordsSrid) before they are saved in dstSrid.
 */
interface GeometryValidator {

	/**
	 * @return the error, or null when the coordinates pass
	 */
	ValidationError validate(OperationMode operationMode, List<Coordinate> coords, int coordsSrid, int dstSrid);
}
