/*
 * Builds the survey's geometry from its coordinates in coordsSrid and asks
 * ReferenceSystemCompatibility whether it fits dstSrid. The answer is null when it fits, so the
 * coordinates pass, and OUTSIDE_REFERENCE_SYSTEM when it does not.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * The geometry must be transformable to dstSrid and lie within its extent.
 */
public class ReferenceSystemValidator implements GeometryValidator {

	@Override
	public ValidationError validate(OperationMode operationMode, List<Coordinate> coords, int coordsSrid, int dstSrid) {
		return ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(
				SurveyGeometryHelper.prepareGeometry(operationMode, coords, false, coordsSrid), dstSrid)
				? null : ValidationError.OUTSIDE_REFERENCE_SYSTEM;
	}
}
