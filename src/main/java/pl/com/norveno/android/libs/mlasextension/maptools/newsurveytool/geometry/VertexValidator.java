/*
 * Compares the number of coordinates with the operation mode's minPoints and maxPoints.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * The number of vertices must lie within the mode's range.
 */
public class VertexValidator implements GeometryValidator {

	@Override
	public ValidationError validate(OperationMode operationMode, List<Coordinate> coords, int coordsSrid, int dstSrid) {
		// A null list counts as zero vertices, so it fails with TOO_FEW_VERTICES whenever
		// minPoints is 1 or more.
		int vertices = coords == null ? 0 : coords.size();
		if (vertices < operationMode.minPoints) {
			return ValidationError.TOO_FEW_VERTICES;
		}
		// Both bounds are inclusive: a count equal to minPoints or maxPoints passes.
		if (vertices > operationMode.maxPoints) {
			return ValidationError.TOO_MANY_VERTICES;
		}
		return null;
	}
}
