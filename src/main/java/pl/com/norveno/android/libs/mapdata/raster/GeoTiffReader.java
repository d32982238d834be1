/*
 * Opens a classic TIFF and reads only its first image file directory into a map of numbers. From
 * that map the constructor derives the layout, the EPSG code and the extent once, and the file
 * stays open for readRows until close. readRows walks each requested row across the strips or
 * tiles (chunks) covering it. chunk reads a chunk, decodes it through decode, undoes the predictor
 * and caches the chunks of one chunk row, while color turns each pixel's samples into ARGB.
 * Reading rows in ascending order reuses that cache, but jumping between chunk rows decodes chunks
 * again.
 */
package pl.com.norveno.android.libs.mapdata.raster;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * Reads the first image of a GeoTIFF file: its size, its georeference (tie point and pixel scale,
 * or a transformation without rotation) with the EPSG code of its GeoKeys, and its pixels as
 * colours. Images of 8 bits per sample are read: grey, grey with alpha, RGB, RGBA or a palette, in
 * strips or tiles, uncompressed or compressed with LZW, Deflate or PackBits (with or without the
 * horizontal predictor).
 */
public class GeoTiffReader implements Closeable {

	/**
	 * The file is no TIFF, or one of a kind this reader does not read.
	 */
	public static class UnsupportedTiffException extends IOException {
		public UnsupportedTiffException(String message) {
			super(message);
		}
	}

	/**
	 * TIFF tag numbers looked up in tags; 33550 and above are GeoTIFF's tags.
	 */
	private static final int IMAGE_WIDTH = 256;
	private static final int IMAGE_LENGTH = 257;
	private static final int BITS_PER_SAMPLE = 258;
	private static final int COMPRESSION = 259;
	private static final int PHOTOMETRIC = 262;
	private static final int STRIP_OFFSETS = 273;
	private static final int SAMPLES_PER_PIXEL = 277;
	private static final int ROWS_PER_STRIP = 278;
	private static final int STRIP_BYTE_COUNTS = 279;
	private static final int PLANAR_CONFIGURATION = 284;
	private static final int PREDICTOR = 317;
	private static final int COLOR_MAP = 320;
	private static final int TILE_WIDTH = 322;
	private static final int TILE_LENGTH = 323;
	private static final int TILE_OFFSETS = 324;
	private static final int TILE_BYTE_COUNTS = 325;
	private static final int EXTRA_SAMPLES = 338;
	private static final int MODEL_PIXEL_SCALE = 33550;
	private static final int MODEL_TIEPOINT = 33922;
	private static final int MODEL_TRANSFORMATION = 34264;
	private static final int GEO_KEY_DIRECTORY = 34735;

	/**
	 * GeoKey ids searched for by geoKey in the GeoKey directory tag.
	 */
	private static final int GT_RASTER_TYPE_KEY = 1025;
	private static final int GEOGRAPHIC_TYPE_KEY = 2048;
	private static final int PROJECTED_CS_TYPE_KEY = 3072;
	private static final int RASTER_PIXEL_IS_POINT = 2;

	/** The deprecated code of Web Mercator that older files carry. */
	private static final int OLD_WEB_MERCATOR = 3785;

	private final RandomAccessFile file;
	private final ByteOrder order;
	/**
	 * Every numeric tag of the first directory, each as an array of doubles whatever its stored
	 * type; ASCII and unknown types never enter it.
	 */
	private final Map<Integer, double[]> tags = new HashMap<Integer, double[]>();
	private final int width;
	private final int height;
	private final int samples;
	private final int photometric;
	private final int compression;
	private final boolean predictor;
	private final boolean alpha;
	private final boolean tiled;
	private final int chunkWidth;
	private final int chunkHeight;
	private final int chunksAcross;
	private final double[] offsets;
	private final double[] byteCounts;
	private final double[] colorMap;
	private final int epsg;
	private final MapExtent extent;

	/** Decoded chunks of the chunk row read last. */
	private final Map<Integer, byte[]> chunks = new HashMap<Integer, byte[]>();
	/**
	 * -1 matches no chunk row, so the first chunk call starts from an empty cache.
	 */
	private int chunkRow = -1;

	public GeoTiffReader(File tiff) throws IOException {
		file = new RandomAccessFile(tiff, "r");
		try {
			byte[] header = new byte[8];
			file.readFully(header);
			// The first two bytes give the byte order used for every later number in the file.
			if (header[0] == 'I' && header[1] == 'I') {
				order = ByteOrder.LITTLE_ENDIAN;
			} else if (header[0] == 'M' && header[1] == 'M') {
				order = ByteOrder.BIG_ENDIAN;
			} else {
				throw new UnsupportedTiffException("Not a TIFF file: " + tiff);
			}
			ByteBuffer buffer = ByteBuffer.wrap(header).order(order);
			// 42 marks classic TIFF, so BigTIFF's 43 is refused.
			if (buffer.getShort(2) != 42) {
				throw new UnsupportedTiffException("Not a classic TIFF file: " + tiff);
			}
			// The directory offset is read unsigned; only this first directory is read, and any
			// later images are ignored.
			readDirectory(buffer.getInt(4) & 0xFFFFFFFFL);

			width = intTag(IMAGE_WIDTH, 0);
			height = intTag(IMAGE_LENGTH, 0);
			samples = intTag(SAMPLES_PER_PIXEL, 1);
			// Without the tag, three or more samples mean RGB (2), otherwise grey with black as
			// zero (1).
			photometric = intTag(PHOTOMETRIC, samples >= 3 ? 2 : 1);
			compression = intTag(COMPRESSION, 1);
			predictor = intTag(PREDICTOR, 1) == 2;
			double[] extra = tags.get(EXTRA_SAMPLES);
			// && binds tighter than ||, so the ExtraSamples check applies only to four-sample RGB;
			// there, an ExtraSamples value of 0 (unspecified data) means no alpha.
			alpha = samples == 2 && photometric <= 1 || samples == 4 && photometric == 2
					&& (extra == null || extra[0] != 0);
			tiled = tags.containsKey(TILE_OFFSETS);
			chunkWidth = tiled ? intTag(TILE_WIDTH, 0) : width;
			// Without RowsPerStrip, or with a value above the height, one strip covers the whole
			// image.
			chunkHeight = tiled ? intTag(TILE_LENGTH, 0) : Math.min(height, intTag(ROWS_PER_STRIP, height));
			// Tiles per row are rounded up: width 1000 with 256-wide tiles gives (1000+255)/256 =
			// 4.
			chunksAcross = tiled ? (width + chunkWidth - 1) / Math.max(1, chunkWidth) : 1;
			offsets = tags.get(tiled ? TILE_OFFSETS : STRIP_OFFSETS);
			byteCounts = tags.get(tiled ? TILE_BYTE_COUNTS : STRIP_BYTE_COUNTS);
			colorMap = tags.get(COLOR_MAP);
			// Runs only after every layout field is set, because it checks them; a failure here
			// closes the file through the catch below.
			checkSupported(tiff);
			epsg = readEpsg();
			extent = readExtent();
		} catch (IOException | RuntimeException e) {
			file.close();
			// Runtime errors, such as reading an empty ExtraSamples array, become
			// UnsupportedTiffException so that callers handle only IOException.
			throw e instanceof IOException ? (IOException) e : new UnsupportedTiffException("Cannot read " + tiff + ": " + e);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The EPSG code of the image's reference system, 0 when the file names none.
	 */
	public int getEpsg() {
		return epsg;
	}

	/**
	 * The map extent the image covers, null when the file has no georeference.
	 */
	public MapExtent getExtent() {
		return extent;
	}

	/**
	 * The colours (ARGB) of the rows from firstRow on, row after row.
	 */
	public int[] readRows(int firstRow, int rowCount) throws IOException {
		// Expects firstRow >= 0 and firstRow + rowCount <= height, since later rows would ask for
		// chunks that do not exist.
		int[] colors = new int[width * rowCount];
		for (int row = firstRow; row < firstRow + rowCount; row++) {
			int rowInChunk = row % chunkHeight;
			for (int across = 0; across < chunksAcross; across++) {
				// With 256-row tiles, 4 across, row 300 lies in chunk row 1, which holds chunks 4
				// to 7, at row 44 within them.
				byte[] chunk = chunk((row / chunkHeight) * chunksAcross + across, row / chunkHeight);
				int firstColumn = across * chunkWidth;
				// The last column of tiles is cut at the image edge: with width 1000 the fourth
				// starts at 768 and gives only 232 columns.
				int columns = Math.min(chunkWidth, width - firstColumn);
				// Tiles are padded to full width, so the row stride inside a chunk is chunkWidth *
				// samples, not the visible columns.
				int source = rowInChunk * chunkWidth * samples;
				int target = (row - firstRow) * width + firstColumn;
				for (int column = 0; column < columns; column++, source += samples) {
					colors[target + column] = color(chunk, source);
				}
			}
		}
		return colors;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	private int color(byte[] chunk, int at) {
		if (at + samples > chunk.length) {
			return 0; // a short chunk: the rest is transparent
		}
		int first = chunk[at] & 0xFF;
		// ColorMap holds all reds, then all greens, then all blues, each 16 bits, and >> 8 keeps
		// the high byte; with 256 entries, green for index 5 is map[261].
		if (photometric == 3) {
			double[] map = colorMap;
			int entries = map.length / 3;
			return 0xFF000000 | ((int) map[first] >> 8) << 16 | ((int) map[entries + first] >> 8) << 8
					| ((int) map[2 * entries + first] >> 8);
		}
		if (photometric <= 1) {
			// Photometric 0 means white is zero, so grey is inverted; with alpha, the second
			// sample is the opacity.
			int grey = photometric == 0 ? 255 - first : first;
			int a = alpha ? chunk[at + 1] & 0xFF : 255;
			return a << 24 | grey << 16 | grey << 8 | grey;
		}
		// For RGB, samples 0 to 2 are red, green and blue, and sample 3 is alpha when present.
		int a = alpha ? chunk[at + 3] & 0xFF : 255;
		return a << 24 | first << 16 | (chunk[at + 1] & 0xFF) << 8 | (chunk[at + 2] & 0xFF);
	}

	/**
	 * The decoded bytes of a strip or tile; the chunks of one chunk row are kept while it is read.
	 */
	private byte[] chunk(int index, int row) throws IOException {
		// Changing chunk rows drops the cache, so at most one row of decoded chunks is held; the
		// tiles of that row serve all its pixel rows.
		if (row != chunkRow) {
			chunks.clear();
			chunkRow = row;
		}
		byte[] decoded = chunks.get(index);
		if (decoded == null) {
			// Offsets and counts come back from doubles, which hold unsigned 32-bit values
			// exactly.
			byte[] raw = new byte[(int) byteCounts[index]];
			file.seek((long) offsets[index]);
			file.readFully(raw);
			// The last strip may be short: height 1000 with 256-row strips leaves 1000 - 3*256 =
			// 232 rows in strip 3, while tiles are always full height.
			int rows = tiled ? chunkHeight : Math.min(chunkHeight, height - row * chunkHeight);
			decoded = decode(raw, chunkWidth * rows * samples);
			if (predictor) {
				// Undoes horizontal differencing within each chunk row, where each byte past the
				// first pixel adds the byte one pixel earlier, wrapping mod 256; RGB
				// 10,20,30,5,5,5 becomes 10,20,30,15,25,35.
				for (int start = 0; start < decoded.length; start += chunkWidth * samples) {
					int end = Math.min(decoded.length, start + chunkWidth * samples);
					for (int i = start + samples; i < end; i++) {
						decoded[i] += decoded[i - samples];
					}
				}
			}
			chunks.put(index, decoded);
		}
		return decoded;
	}

	private byte[] decode(byte[] raw, int size) throws IOException {
		// TIFF compression codes: 1 is none, 5 is LZW, 8 and 32946 are Deflate, and 32773 is
		// PackBits.
		switch (compression) {
			case 1:
				return raw;
			case 5:
				return decodeLzw(raw, size);
			case 8:
			case 32946:
				Inflater inflater = new Inflater();
				inflater.setInput(raw);
				byte[] out = new byte[size];
				try {
					int done = 0;
					// Stops when the output is full, the stream ends, or inflate stalls for want
					// of input or a dictionary, leaving the rest of out zero; without the break,
					// truncated data would loop forever.
					while (done < size && !inflater.finished()) {
						int n = inflater.inflate(out, done, size - done);
						if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
							break;
						}
						done += n;
					}
				} catch (DataFormatException e) {
					throw new UnsupportedTiffException("Broken Deflate data: " + e.getMessage());
				} finally {
					inflater.end();
				}
				return out;
			// checkSupported lets no other code reach this branch.
			default: // 32773, PackBits
				ByteArrayOutputStream packBits = new ByteArrayOutputStream(size);
				for (int i = 0; i < raw.length && packBits.size() < size; ) {
					// A header byte n of 0..127 copies the next n+1 bytes, and -1..-127 repeats
					// the next byte 1-n times, so -3 followed by 7 writes 7 four times; -128 is
					// skipped.
					int n = raw[i++];
					if (n >= 0) {
						packBits.write(raw, i, Math.min(n + 1, raw.length - i));
						i += n + 1;
					} else if (n != -128 && i < raw.length) {
						for (int k = 0; k < 1 - n; k++) {
							packBits.write(raw[i]);
						}
						i++;
					}
				}
				return packBits.toByteArray();
		}
	}

	/**
	 * TIFF's LZW: codes of 9 to 12 bits, most significant bit first, 256 clears the table, 257
	 * ends the data, and the code width grows one code early.
	 */
	private static byte[] decodeLzw(byte[] raw, int size) throws UnsupportedTiffException {
		// 12-bit codes allow 4096 entries; 0 to 255 are single bytes, and 256 and 257 are
		// reserved, so new entries start at 258.
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++) {
			table[i] = new byte[] {(byte) i};
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		int next = 258;
		int codeLength = 9;
		byte[] previous = null;
		long bits = 0;
		int bitCount = 0;
		int position = 0;
		while (true) {
			// Older bits drift towards the top of the long and are cut off by the mask below.
			while (bitCount < codeLength && position < raw.length) {
				bits = bits << 8 | (raw[position++] & 0xFF);
				bitCount += 8;
			}
			// Input that runs out without an end code still returns what was decoded.
			if (bitCount < codeLength) {
				break;
			}
			// Takes the top codeLength unread bits; with 16 bits buffered and 9-bit codes, that is
			// bits >> 7 masked to 9 bits.
			int code = (int) (bits >> (bitCount - codeLength)) & ((1 << codeLength) - 1);
			bitCount -= codeLength;
			if (code == 257) {
				break;
			}
			if (code == 256) {
				next = 258;
				codeLength = 9;
				previous = null;
				continue;
			}
			byte[] entry;
			// A known code is looked up directly; the code about to be added is the previous
			// string plus its own first byte; any other code is corrupt.
			if (code < next && table[code] != null) {
				entry = table[code];
			} else if (code == next && previous != null) {
				entry = new byte[previous.length + 1];
				System.arraycopy(previous, 0, entry, 0, previous.length);
				entry[previous.length] = previous[0];
			} else {
				throw new UnsupportedTiffException("Broken LZW data");
			}
			out.write(entry, 0, entry.length);
			// Each code after the first since a clear adds the previous string plus this entry's
			// first byte; once 4096 entries exist, the table stops growing until a clear.
			if (previous != null && next < 4096) {
				byte[] added = new byte[previous.length + 1];
				System.arraycopy(previous, 0, added, 0, previous.length);
				added[previous.length] = entry[0];
				table[next++] = added;
			}
			previous = entry;
			// Width grows one code early: once next reaches 511, next+1 equals 512, and the width
			// goes from 9 to 10 bits.
			if (next + 1 >= 1 << codeLength && codeLength < 12) {
				codeLength++;
			}
		}
		return out.toByteArray();
	}

	private void checkSupported(File tiff) throws UnsupportedTiffException {
		double[] bits = tags.get(BITS_PER_SAMPLE);
		for (int i = 0; bits != null && i < bits.length; i++) {
			if (bits[i] != 8) {
				throw new UnsupportedTiffException(tiff + " has " + (int) bits[i] + " bits per sample, not 8");
			}
		}
		// Chunks = across × down: 4 across and 1000 rows of 256-row tiles give 4 × 4 = 16, and
		// both the offset and the count arrays need that many entries.
		int chunkCount = width <= 0 || height <= 0 || chunkWidth <= 0 || chunkHeight <= 0 ? 0
				: chunksAcross * ((height + chunkHeight - 1) / chunkHeight);
		if (chunkCount == 0 || offsets == null || byteCounts == null || offsets.length < chunkCount
				|| byteCounts.length < chunkCount) {
			throw new UnsupportedTiffException(tiff + " has no image");
		}
		if (compression != 1 && compression != 5 && compression != 8 && compression != 32946
				&& compression != 32773) {
			throw new UnsupportedTiffException(tiff + " has compression " + compression);
		}
		// Refuses photometric above 3 (such as CMYK or YCbCr), a palette without exactly one
		// sample or without a ColorMap, RGB with fewer than three samples, more than four samples,
		// and separate planes.
		if (photometric > 3 || photometric == 3 && (samples != 1 || !tags.containsKey(COLOR_MAP))
				|| photometric == 2 && samples < 3 || samples > 4 || samples > 1 && intTag(PLANAR_CONFIGURATION, 1) != 1) {
			throw new UnsupportedTiffException(tiff + " has a colour layout this reader does not read");
		}
	}

	private int readEpsg() {
		// A projected code in 1..32766 wins; otherwise the geographic code is used, such as 4326.
		int projected = geoKey(PROJECTED_CS_TYPE_KEY);
		int code = projected > 0 && projected < 32767 ? projected : geoKey(GEOGRAPHIC_TYPE_KEY);
		if (code == OLD_WEB_MERCATOR) {
			return 3857;
		}
		return code > 0 && code != 32767 ? code : 0; // 32767: defined by the user
	}

	private MapExtent readExtent() {
		double[] scale = tags.get(MODEL_PIXEL_SCALE);
		double[] tiepoint = tags.get(MODEL_TIEPOINT);
		double[] transformation = tags.get(MODEL_TRANSFORMATION);
		double scaleX;
		double scaleY;
		double minX;
		double maxY;
		// A tie point (i,j,k,x,y,z) puts pixel (i,j) at model (x,y), and rows grow downwards; tie
		// (0,0,0,500000,6000000,0) with scale 10 gives minX 500000 and maxY 6000000.
		if (scale != null && tiepoint != null && scale.length >= 2 && tiepoint.length >= 6) {
			scaleX = scale[0];
			scaleY = scale[1];
			minX = tiepoint[3] - tiepoint[0] * scaleX;
			maxY = tiepoint[4] + tiepoint[1] * scaleY;
		} else if (transformation != null && transformation.length >= 8 && transformation[1] == 0
				&& transformation[4] == 0) {
			// In the row-major 4×4 matrix, [0] and [5] are the pixel sizes (y negative for
			// north-up) and [3] and [7] the origin; matrices with rotation terms in [1] or [4] are
			// refused.
			scaleX = transformation[0];
			scaleY = -transformation[5];
			minX = transformation[3];
			maxY = transformation[7];
		} else {
			return null;
		}
		// With PixelIsPoint, coordinates mark pixel centres, so the extent moves out by half a
		// pixel to reach the corners.
		if (geoKey(GT_RASTER_TYPE_KEY) == RASTER_PIXEL_IS_POINT) {
			minX -= scaleX / 2;
			maxY += scaleY / 2;
		}
		// Width 1000, height 800 and scale 10 span minX to minX + 10000 and maxY - 8000 to maxY.
		return new MapExtent(minX, maxY - height * scaleY, minX + width * scaleX, maxY);
	}

	/**
	 * A short GeoKey's value, 0 when the key is absent.
	 */
	private int geoKey(int key) {
		double[] directory = tags.get(GEO_KEY_DIRECTORY);
		// The directory starts with four header shorts, then gives four per key: id, location,
		// count, value; location 0 means the value is inline, which is the only case found here.
		for (int i = 4; directory != null && i + 3 < directory.length; i += 4) {
			if (directory[i] == key && directory[i + 1] == 0) {
				return (int) directory[i + 3];
			}
		}
		return 0;
	}

	private int intTag(int tag, int defaultValue) {
		double[] values = tags.get(tag);
		// Only the first value counts, truncated to int.
		return values == null || values.length == 0 ? defaultValue : (int) values[0];
	}

	/**
	 * Reads the numeric entries of the image file directory at the offset.
	 */
	private void readDirectory(long offset) throws IOException {
		// Each 12-byte entry holds tag, type and count, then either the values when they fit in 4
		// bytes or their offset.
		file.seek(offset);
		byte[] countBytes = new byte[2];
		file.readFully(countBytes);
		int count = ByteBuffer.wrap(countBytes).order(order).getShort() & 0xFFFF;
		byte[] entries = new byte[count * 12];
		file.readFully(entries);
		ByteBuffer directory = ByteBuffer.wrap(entries).order(order);
		for (int i = 0; i < count; i++) {
			int tag = directory.getShort(i * 12) & 0xFFFF;
			int type = directory.getShort(i * 12 + 2) & 0xFFFF;
			long valueCount = directory.getInt(i * 12 + 4) & 0xFFFFFFFFL;
			int size = typeSize(type);
			// Bounds the arrays: with 8-byte types, a count of at most 50,000,000 gives at most
			// 400,000,000 bytes.
			if (size == 0 || valueCount > 50000000L) {
				continue; // ASCII and other kinds are not read
			}
			byte[] data = new byte[(int) (valueCount * size)];
			if (data.length <= 4) {
				System.arraycopy(entries, i * 12 + 8, data, 0, data.length);
			} else {
				long position = file.getFilePointer();
				file.seek(directory.getInt(i * 12 + 8) & 0xFFFFFFFFL);
				file.readFully(data);
				file.seek(position);
			}
			ByteBuffer values = ByteBuffer.wrap(data).order(order);
			double[] numbers = new double[(int) valueCount];
			for (int k = 0; k < numbers.length; k++) {
				// TIFF types: 1 and 7 unsigned byte, 6 signed byte, 3 and 8 unsigned and signed
				// short, 4 and 9 unsigned and signed long, 5 and 10 rationals, 11 float, 12
				// double.
				switch (type) {
					case 1: case 7: numbers[k] = values.get(k) & 0xFF; break;
					case 6: numbers[k] = values.get(k); break;
					case 3: numbers[k] = values.getShort(k * 2) & 0xFFFF; break;
					case 8: numbers[k] = values.getShort(k * 2); break;
					case 4: numbers[k] = values.getInt(k * 4) & 0xFFFFFFFFL; break;
					case 9: numbers[k] = values.getInt(k * 4); break;
					case 5: numbers[k] = (values.getInt(k * 8) & 0xFFFFFFFFL) / (double) (values.getInt(k * 8 + 4) & 0xFFFFFFFFL); break;
					case 10: numbers[k] = values.getInt(k * 8) / (double) values.getInt(k * 8 + 4); break;
					case 11: numbers[k] = values.getFloat(k * 4); break;
					default: numbers[k] = values.getDouble(k * 8); break;
				}
			}
			tags.put(tag, numbers);
		}
	}

	/**
	 * Bytes per value; 0 for ASCII (2) and unknown types, which readDirectory skips.
	 */
	private static int typeSize(int type) {
		switch (type) {
			case 1: case 6: case 7: return 1;
			case 3: case 8: return 2;
			case 4: case 9: case 11: return 4;
			case 5: case 10: case 12: return 8;
			default: return 0;
		}
	}
}
