/*
 * Checks MapReferenceSystem scale ladders. For 3857 the resolution starts at 156543.034 at index
 * 0, halves with each index and ends at index 20. For 4326 index 0 is 360/256 degrees. 4258 gets a
 * world extent from -180, and 2176 gets the Mercator world extent starting at -20037508.34.
 * getScaleIndexForResolution returns the index whose resolution still fits the one asked for,
 * within 0..20.
 */
package pl.com.norveno.android.geo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MapReferenceSystemTest {

	@Test
	public void webMercatorLadderHalvesFromTheOsmZoomZero() {
		MapReferenceSystem mercator = MapReferenceSystem.forSrid(3857);
		assertEquals(156543.034, mercator.getScaleResolution(0), 0.001);
		// Ten halvings divide by 2^10 = 1024.
		assertEquals(156543.034 / 1024, mercator.getScaleResolution(10), 0.001);
		assertEquals(20, mercator.getMaxScaleIndex());
	}

	@Test
	public void geographicLadderIsInDegreesAndUnknownCrsGetsAWorldExtent() {
		assertEquals(360.0 / 256, MapReferenceSystem.forSrid(4326).getScaleResolution(0), 1e-12);
		assertEquals(-180.0, MapReferenceSystem.forSrid(4258).getFullExtent().getMinX(), 0);
		assertEquals(-20037508.34, MapReferenceSystem.forSrid(2176).getFullExtent().getMinX(), 0.01);
	}

	@Test
	public void resolutionPicksTheIndexThatStillFitsIt() {
		MapReferenceSystem mercator = MapReferenceSystem.forSrid(3857);
		assertEquals(10, mercator.getScaleIndexForResolution(mercator.getScaleResolution(10)));
		// 1.5 times index 10's resolution lies between index 10 and index 9, which is twice as
		// coarse, and index 9 is returned.
		assertEquals(9, mercator.getScaleIndexForResolution(mercator.getScaleResolution(10) * 1.5));
		// Resolutions beyond either end of the ladder give 0 or 20.
		assertEquals(0, mercator.getScaleIndexForResolution(1e9));
		assertEquals(20, mercator.getScaleIndexForResolution(1e-9));
	}
}
