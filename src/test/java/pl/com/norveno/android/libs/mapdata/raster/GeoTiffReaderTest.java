/*
 * Tests GeoTiffReader against files built by TestGeoTiff: size, EPSG, map extent, and pixels
 * returned as opaque ARGB ints. The same image is written with every compression, predictor,
 * tiling and byte order that TestGeoTiff supports, and the pixels read back must not change.
 * Unsupported files must raise UnsupportedTiffException. The read helper reads all rows and closes
 * the reader, and every reader opened here is closed.
 */
package pl.com.norveno.android.libs.mapdata.raster;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class GeoTiffReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsThePixelsAndWhereTheGeoreferencePutsThem() throws Exception {
		// Colours are given row by row: the first three form row 0 and the last three form row 1.
		TestGeoTiff tiff = TestGeoTiff.rgb(3, 2, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x000000, 0x808080);
		tiff.epsg = 2180;
		tiff.minX = 500000;
		tiff.maxY = 300000;
		tiff.pixelSize = 10;

		GeoTiffReader reader = new GeoTiffReader(tiff.write(folder.newFile("a.tif")));
		try {
			assertEquals(3, reader.getWidth());
			assertEquals(2, reader.getHeight());
			assertEquals(2180, reader.getEpsg());
			// With 10-unit pixels, 3 columns span 500000 to 500030 and 2 rows span 300000 down to
			// 299980.
			assertExtent(new MapExtent(500000, 299980, 500030, 300000), reader.getExtent());
			// readRows(1, 1) returns only row 1, with alpha 0xFF added to each RGB value.
			assertArrayEquals(new int[] {0xFFFFFFFF, 0xFF000000, 0xFF808080}, reader.readRows(1, 1));
			assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080},
					reader.readRows(0, 2));
		} finally {
			reader.close();
		}
	}

	@Test
	public void everyCompressionAndLayoutGivesTheSamePixels() throws Exception {
		TestGeoTiff plain = noise(70, 50, 4);
		int[] expected = read(plain.write(folder.newFile("plain.tif")));

		// Each variant is {compression, predictor, tileSize, bigEndian}: Deflate with predictor;
		// Deflate in 16-pixel tiles, big-endian; PackBits; LZW; LZW with predictor in 32-pixel
		// tiles, big-endian; uncompressed 16-pixel tiles, big-endian. A 70 x 50 image does not
		// divide into 16 or 32, so edge tiles carry padding. With 7 rows per strip the last strip
		// holds 50 - 49 = 1 row.
		int[][] variants = {{8, 1, 0, 0}, {8, 0, 16, 1}, {32773, 0, 0, 0}, {5, 0, 0, 0}, {5, 1, 32, 1}, {1, 0, 16, 1}};
		for (int[] variant : variants) {
			TestGeoTiff tiff = noise(70, 50, 4);
			tiff.compression = variant[0];
			tiff.predictor = variant[1] == 1;
			tiff.tileSize = variant[2];
			tiff.rowsPerStrip = 7;
			tiff.bigEndian = variant[3] == 1;
			assertArrayEquals("compression " + variant[0], expected,
					read(tiff.write(folder.newFile("v" + variant[0] + variant[1] + variant[2] + ".tif"))));
		}
	}

	@Test
	public void lzwCodesGrowToTwelveBitsAndStartOverWhenTheTableIsFull() throws Exception {
		// 300 x 200 x 3 = 180000 bytes in one strip give LZW enough input to widen its codes to 12
		// bits and fill the table several times.
		TestGeoTiff plain = noise(300, 200, 3);
		plain.rowsPerStrip = 200;
		int[] expected = read(plain.write(folder.newFile("plain.tif")));
		plain.compression = 5;

		assertArrayEquals(expected, read(plain.write(folder.newFile("lzw.tif"))));
	}

	@Test
	public void greyAndPaletteImagesBecomeColours() throws Exception {
		TestGeoTiff grey = new TestGeoTiff();
		grey.width = 2;
		grey.height = 1;
		grey.samples = 1;
		grey.pixels = new byte[] {0, (byte) 200};
		grey.epsg = 2180;
		// A grey value is copied into red, green and blue: 200 is 0xC8.
		assertArrayEquals(new int[] {0xFF000000, 0xFFC8C8C8}, read(grey.write(folder.newFile("grey.tif"))));

		// With a palette the same bytes become indices. Index 200 gives 0x336699, and index 0
		// keeps the array's zero, which is black.
		grey.palette = new int[256];
		grey.palette[200] = 0x336699;
		assertArrayEquals(new int[] {0xFF000000, 0xFF336699}, read(grey.write(folder.newFile("palette.tif"))));
	}

	@Test
	public void theReferenceSystemAndExtentFollowTheGeoKeys() throws Exception {
		TestGeoTiff tiff = TestGeoTiff.rgb(2, 2, 0, 0, 0, 0);
		tiff.minX = 100;
		tiff.maxY = 50;
		tiff.pixelSize = 2;
		tiff.epsg = 3785;
		tiff.pixelIsPoint = true;
		GeoTiffReader reader = new GeoTiffReader(tiff.write(folder.newFile("mercator.tif")));
		assertEquals(3857, reader.getEpsg());
		// Point georeferencing puts the tie point at the pixel centre, so the extent moves by half
		// a 2-unit pixel: minX 100 - 1 = 99, maxX 99 + 4 = 103, maxY 50 + 1 = 51, minY 47. EPSG
		// 3785 is reported as 3857.
		assertExtent(new MapExtent(99, 47, 103, 51), reader.getExtent());
		reader.close();

		tiff.pixelIsPoint = false;
		tiff.transformation = true;
		tiff.geographic = true;
		tiff.epsg = 4326;
		reader = new GeoTiffReader(tiff.write(folder.newFile("transformation.tif")));
		assertEquals(4326, reader.getEpsg());
		// A transformation matrix with area georeferencing places the corner at (100, 50)
		// unshifted, giving 100 to 104 and 46 to 50.
		assertExtent(new MapExtent(100, 46, 104, 50), reader.getExtent());
		reader.close();

		tiff.georeferenced = false;
		reader = new GeoTiffReader(tiff.write(folder.newFile("plain.tif")));
		// Without georeference tags the reader reports EPSG 0 and no extent.
		assertEquals(0, reader.getEpsg());
		assertNull(reader.getExtent());
		reader.close();
	}

	@Test
	public void filesOfOtherKindsAreRefused() throws Exception {
		TestGeoTiff jpeg = TestGeoTiff.rgb(1, 1, 0);
		// TIFF compression 7 is JPEG, which the reader must refuse.
		jpeg.compression = 7;
		assertRefused(jpeg.write(folder.newFile("jpeg.tif")));

		File text = folder.newFile("text.tif");
		FileOutputStream out = new FileOutputStream(text);
		out.write("not an image".getBytes("UTF-8"));
		out.close();
		assertRefused(text);

		TestGeoTiff sixteenBits = TestGeoTiff.rgb(1, 1, 0);
		File file = sixteenBits.write(folder.newFile("sixteen.tif"));
		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		// BitsPerSample (258) holds an offset to three shorts 8, 8, 8; make them 16.
		for (int i = 0; i + 5 < bytes.length; i += 2) {
			if (bytes[i] == 8 && bytes[i + 1] == 0 && bytes[i + 2] == 8 && bytes[i + 3] == 0 && bytes[i + 4] == 8
					&& bytes[i + 5] == 0) {
				bytes[i] = bytes[i + 2] = bytes[i + 4] = 16;
				break;
			}
		}
		java.nio.file.Files.write(file.toPath(), bytes);
		assertRefused(file);
	}

	private static void assertRefused(File file) throws Exception {
		try {
			// The constructor is expected to throw; if it does not, the reader is closed before
			// fail reports the file.
			new GeoTiffReader(file).close();
			fail("read " + file);
		} catch (GeoTiffReader.UnsupportedTiffException expected) {
			// refused
		}
	}

	/**
	 * The fixed seed 7 makes every call return the same bytes, which lets one call serve as the
	 * reference for another.
	 */
	private static TestGeoTiff noise(int width, int height, int samples) {
		TestGeoTiff tiff = new TestGeoTiff();
		tiff.width = width;
		tiff.height = height;
		tiff.samples = samples;
		tiff.pixels = new byte[width * height * samples];
		Random random = new Random(7);
		for (int i = 0; i < tiff.pixels.length; i++) {
			// runs of equal bytes now and then, for PackBits' repeat runs
			tiff.pixels[i] = i % 50 < 10 ? 42 : (byte) random.nextInt(256);
		}
		tiff.epsg = 2180;
		return tiff;
	}

	private static int[] read(File file) throws Exception {
		GeoTiffReader reader = new GeoTiffReader(file);
		try {
			return reader.readRows(0, reader.getHeight());
		} finally {
			reader.close();
		}
	}

	/**
	 * Compares the four bounds with a tolerance of 1e-9 rather than through MapExtent equality.
	 */
	private static void assertExtent(MapExtent expected, MapExtent actual) {
		assertEquals(expected.getMinX(), actual.getMinX(), 1e-9);
		assertEquals(expected.getMinY(), actual.getMinY(), 1e-9);
		assertEquals(expected.getMaxX(), actual.getMaxX(), 1e-9);
		assertEquals(expected.getMaxY(), actual.getMaxY(), 1e-9);
	}
}
