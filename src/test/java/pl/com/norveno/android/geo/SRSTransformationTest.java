/*
 * Checks SRSTransformation built both from SpatialReferenceSystem constants and from SRID numbers.
 * Points go from WGS84 to Web Mercator and to EPSG:2180 and back within set tolerances. A
 * transformed JTS geometry carries the target SRID while the source geometry keeps its
 * coordinates. A latitude beyond the pole ends in IllegalStateException.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SRSTransformationTest {

	@Test
	public void wgs84ToWebMercatorAndBack() {
		MapPoint mercator = new SRSTransformation(SpatialReferenceSystem.WGS84, SpatialReferenceSystem.OpenStreetMap)
				.transform(new MapPoint(20, 52));
		assertEquals(2226389.816, mercator.x, 0.001);
		assertEquals(6800125.454, mercator.y, 0.001);

		MapPoint back = new SRSTransformation(3857, 4326).transform(mercator);
		assertEquals(20, back.x, 1e-9);
		assertEquals(52, back.y, 1e-9);
	}

	@Test
	public void wgs84ToPuwg1992AndBack() {
		SRSTransformation toPuwg = new SRSTransformation(4326, 2180);
		Coordinate centralMeridian = toPuwg.transform(new Coordinate(19, 52));
		// Longitude 19 is the central meridian of EPSG:2180, so x is exactly its false easting of
		// 500000.
		assertEquals(500000.0, centralMeridian.x, 0.01);
		assertEquals(459309.209, centralMeridian.y, 0.01);
		Coordinate east = toPuwg.transform(new Coordinate(21, 52));
		assertEquals(637253.161, east.x, 0.01);
		assertEquals(461197.243, east.y, 0.01);
		// getDstSRID reports the target given to the constructor.
		assertEquals(2180, toPuwg.getDstSRID());

		Coordinate back = new SRSTransformation(2180, 4326).transform(east);
		assertEquals(21, back.x, 1e-7);
		assertEquals(52, back.y, 1e-7);
	}

	@Test
	public void geometriesGetTheTargetSridAndUnprojectablePointsFail() throws Exception {
		Geometry line = new WKTReader().read("LINESTRING (19 52, 21 52)");
		Geometry projected = new SRSTransformation(4326, 2180).getTransformation().transform(line);
		assertEquals(2180, projected.getSRID());
		assertEquals(500000.0, projected.getCoordinates()[0].x, 0.01);
		// The source line still has x 19, so the transform returned a new geometry rather than
		// changing this one.
		assertEquals(19, line.getCoordinates()[0].x, 0);

		try {
			// Latitude 100 lies beyond the pole, where Mercator has no y.
			new SRSTransformation(4326, 3857).transform(new MapPoint(0, 100));
			fail("a latitude beyond the pole has no Mercator coordinates");
		} catch (IllegalStateException expected) {
		}
	}
}
