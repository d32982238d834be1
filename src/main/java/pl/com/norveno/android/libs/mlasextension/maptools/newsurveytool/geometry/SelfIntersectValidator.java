package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * A line must not cross itself and a polygon must be valid (its closed outline does not cross or
 * touch itself). Points always pass.
 */
public class SelfIntersectValidator implements GeometryValidator {

	@Override
	public ValidationError validate(OperationMode operationMode, List<Coordinate> coords, int coordsSrid, int dstSrid) {
		switch (operationMode) {
			case MEASURE_LINE:
				return SurveyGeometryHelper.prepareGeometry(operationMode, coords, false, coordsSrid).isSimple()
						? null : ValidationError.SELF_INTERSECTION;
			case MEASURE_POLYGON:
				return SurveyGeometryHelper.prepareGeometry(operationMode, coords, false, coordsSrid).isValid()
						? null : ValidationError.SELF_INTERSECTION;
			default:
				return null;
		}
	}
}
