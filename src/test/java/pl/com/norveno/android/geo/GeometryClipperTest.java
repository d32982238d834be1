/*
 * Clips JTS geometries to the square 0..10 × 0..10 with GeometryClipper. A geometry wholly inside
 * comes back as the same object, and one wholly outside comes back as null. A crossing one is cut
 * to the square. With the second argument true, a self-crossing bow-tie polygon comes back valid
 * and inside the square.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GeometryClipperTest {

	private final GeometryClipper clipper = new GeometryClipper(new Envelope(0, 10, 0, 10));
	private final WKTReader wkt = new WKTReader();

	@Test
	public void insideIsKeptOutsideIsDroppedAndCrossingIsCut() throws Exception {
		Geometry inside = wkt.read("LINESTRING (1 1, 9 9)");
		assertSame(inside, clipper.clip(inside, false));
		assertNull(clipper.clip(wkt.read("LINESTRING (11 11, 20 20)"), false));
		assertNull(clipper.clip(wkt.read("POLYGON ((20 0, 30 0, 30 5, 20 0))"), false));

		// The line from x -5 to 15 at y 5 is cut at 0 and 10, which leaves length 10 and a flat
		// envelope at y 5.
		Geometry line = clipper.clip(wkt.read("LINESTRING (-5 5, 15 5)"), false);
		assertEquals(10, line.getLength(), 1e-9);
		assertEquals(new Envelope(0, 10, 5, 5), line.getEnvelopeInternal());

		Geometry polygon = clipper.clip(wkt.read("POLYGON ((5 5, 15 5, 15 15, 5 15, 5 5))"), false);
		// The overlap of the 5..15 square with 0..10 is 5 × 5, so the area is 25.
		assertEquals(25, polygon.getArea(), 1e-9);
	}

	@Test
	public void invalidPolygonIsRepairedWhenAsked() throws Exception {
		Geometry bowTie = wkt.read("POLYGON ((-2 0, 12 10, 12 0, -2 10, -2 0))");
		Geometry clipped = clipper.clip(bowTie, true);
		assertTrue(clipped.isValid());
		assertTrue(new Envelope(0, 10, 0, 10).contains(clipped.getEnvelopeInternal()));
	}
}
