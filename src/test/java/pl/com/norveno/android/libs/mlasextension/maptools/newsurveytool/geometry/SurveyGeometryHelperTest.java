/*
 * Tests the survey geometry checks without Android. validateGeometry returns a ValidationError
 * when the vertex count does not fit the mode, when a line or polygon crosses itself, or when the
 * points fall outside the target reference system, and it returns null when the geometry passes.
 * getGeometryExtent throws InvalidExtentException for a line with no width. The coords helper
 * builds the vertex lists from x,y pairs.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper.validateGeometry;

public class SurveyGeometryHelperTest {
	/**
	 * EPSG codes for the source and target SRID arguments. PUWG 1992 is the Polish grid that the
	 * reference system test projects into.
	 */
	private static final int WGS84 = 4326;
	private static final int PUWG_1992 = 2180;

	@Test
	public void theVertexCountMustFitTheMode() {
		// An empty list is too few for a point and two vertices are too many, so a point survey
		// passes only with one vertex.
		assertEquals(ValidationError.TOO_FEW_VERTICES,
				validateGeometry(OperationMode.MEASURE_POINT, new ArrayList<Coordinate>(), WGS84, WGS84));
		assertEquals(ValidationError.TOO_MANY_VERTICES,
				validateGeometry(OperationMode.MEASURE_POINT, coords(21, 52, 21.1, 52), WGS84, WGS84));
		// One vertex fails a line and two fail a polygon. The reference system test shows that a
		// three-vertex polygon passes.
		assertEquals(ValidationError.TOO_FEW_VERTICES,
				validateGeometry(OperationMode.MEASURE_LINE, coords(21, 52), WGS84, WGS84));
		assertEquals(ValidationError.TOO_FEW_VERTICES,
				validateGeometry(OperationMode.MEASURE_POLYGON, coords(21, 52, 21.1, 52), WGS84, WGS84));
		assertNull(validateGeometry(OperationMode.MEASURE_POINT, coords(21, 52), WGS84, WGS84));
		assertNull(validateGeometry(OperationMode.MEASURE_LINE, coords(21, 52, 21.1, 52), WGS84, WGS84));
	}

	@Test
	public void linesAndPolygonsMustNotCrossThemselves() {
		// The first and third edges are the two diagonals of the square, from (21,52) to
		// (21.1,52.1) and from (21.1,52) to (21,52.1), so they cross. The same four corners in
		// ring order, below, pass both as a line and as a polygon.
		List<Coordinate> bowTie = coords(21, 52, 21.1, 52.1, 21.1, 52, 21, 52.1);
		assertEquals(ValidationError.SELF_INTERSECTION,
				validateGeometry(OperationMode.MEASURE_LINE, bowTie, WGS84, WGS84));
		assertEquals(ValidationError.SELF_INTERSECTION,
				validateGeometry(OperationMode.MEASURE_POLYGON, bowTie, WGS84, WGS84));

		List<Coordinate> square = coords(21, 52, 21.1, 52, 21.1, 52.1, 21, 52.1);
		assertNull(validateGeometry(OperationMode.MEASURE_LINE, square, WGS84, WGS84));
		assertNull(validateGeometry(OperationMode.MEASURE_POLYGON, square, WGS84, WGS84));
	}

	@Test
	public void theSurveyMustLieWithinTheLayersReferenceSystem() {
		// A small triangle near 21 E, 52 N passes from WGS84 into PUWG 1992. The same shape near
		// 160 W, 40 S is rejected.
		assertNull(validateGeometry(OperationMode.MEASURE_POLYGON,
				coords(21, 52, 21.1, 52, 21.1, 52.1), WGS84, PUWG_1992));
		// the far side of the globe does not fit the Polish grid
		assertEquals(ValidationError.OUTSIDE_REFERENCE_SYSTEM, validateGeometry(OperationMode.MEASURE_POLYGON,
				coords(-160, -40, -159.9, -40, -159.9, -39.9), WGS84, PUWG_1992));
	}

	/**
	 * Both vertices have x = 21, so the bounding box has zero width and the helper throws instead
	 * of returning it.
	 */
	@Test(expected = InvalidExtentException.class)
	public void aLineAlongOneAxisHasNoExtentToZoomTo() throws Exception {
		SurveyGeometryHelper.getGeometryExtent(OperationMode.MEASURE_LINE, coords(21, 52, 21, 52.1));
	}

	/**
	 * Reads the values two at a time, x then y, so coords(21, 52, 21.1, 52) gives two vertices.
	 */
	private static List<Coordinate> coords(double... xy) {
		List<Coordinate> coords = new ArrayList<Coordinate>();
		for (int i = 0; i < xy.length; i += 2) {
			coords.add(new Coordinate(xy[i], xy[i + 1]));
		}
		return coords;
	}
}
