/*
 * Builds small TIFF files in memory for the reader tests. write cuts the pixels into strips or
 * tiles, applies the horizontal predictor if asked, and compresses each chunk with encode. It then
 * collects the tags in a TreeMap so the directory comes out in ascending tag order. The file is
 * laid out as an 8-byte header, the chunks, one directory and its out-of-line values. The public
 * fields must be set before write; write can be called again after changing them, and each call
 * gives a complete new file. lzw emits its codes most significant bit first through BitWriter.
 */
package pl.com.norveno.android.libs.mapdata.raster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Writes small GeoTIFF files for tests: 8-bit samples in strips or tiles, uncompressed or with
 * Deflate, PackBits or LZW, georeferenced by a tie point and pixel scale (or a transformation).
 */
public final class TestGeoTiff {

	public int width;
	public int height;
	/** Samples per pixel: 1 (grey or palette), 3 (RGB) or 4 (RGBA). */
	public int samples = 3;
	/** Row after row, samples per pixel each. */
	public byte[] pixels;
	/** 1 none, 5 LZW, 8 Deflate, 32773 PackBits. */
	public int compression = 1;
	/**
	 * When set, each row is stored as differences from the same sample of the pixel to its left,
	 * and tag 317 is written with value 2.
	 */
	public boolean predictor;
	/** Tiles of this size, 0 for strips of rowsPerStrip rows. */
	public int tileSize;
	/**
	 * Strip height in rows; it is used only when tileSize is 0.
	 */
	public int rowsPerStrip = 1;
	/** 256 grey levels mapped to colours (RGB ints) for a palette image, or null. */
	public int[] palette;
	public int epsg;
	/** The EPSG code goes into GeographicTypeGeoKey instead of ProjectedCSTypeGeoKey. */
	public boolean geographic;
	public double minX;
	public double maxY;
	public double pixelSize = 1;
	/**
	 * Writes raster type 2 (pixel is point) instead of 1 (pixel is area) in the GeoTIFF keys.
	 */
	public boolean pixelIsPoint;
	/**
	 * Georeferences by a 4 x 4 ModelTransformation matrix instead of pixel scale and tie point.
	 */
	public boolean transformation;
	public boolean georeferenced = true;
	/**
	 * Chooses "MM" big-endian or "II" little-endian for the header and every multi-byte value.
	 */
	public boolean bigEndian;

	/**
	 * An RGB image whose pixel (x, y) is colors[y * width + x] (RGB ints).
	 */
	public static TestGeoTiff rgb(int width, int height, int... colors) {
		// colors needs width * height entries. Red is taken from bits 16-23, green from 8-15 and
		// blue from 0-7; higher bits are dropped.
		TestGeoTiff tiff = new TestGeoTiff();
		tiff.width = width;
		tiff.height = height;
		tiff.pixels = new byte[width * height * 3];
		for (int i = 0; i < width * height; i++) {
			tiff.pixels[3 * i] = (byte) (colors[i] >> 16);
			tiff.pixels[3 * i + 1] = (byte) (colors[i] >> 8);
			tiff.pixels[3 * i + 2] = (byte) colors[i];
		}
		return tiff;
	}

	public File write(File file) throws IOException {
		ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		List<byte[]> chunks = new ArrayList<byte[]>();
		int chunkWidth = tileSize > 0 ? tileSize : width;
		int chunkHeight = tileSize > 0 ? tileSize : rowsPerStrip;
		for (int top = 0; top < height; top += chunkHeight) {
			for (int left = 0; left < width; left += chunkWidth) {
				// Tiles always hold tileSize rows, with the part past the image left zero. Strips
				// hold at most rowsPerStrip rows; for example height 50 with 7 rows per strip
				// gives a last strip of 1 row.
				int rows = tileSize > 0 ? chunkHeight : Math.min(chunkHeight, height - top);
				byte[] chunk = new byte[chunkWidth * rows * samples];
				for (int y = 0; y < rows && top + y < height; y++) {
					for (int x = 0; x < chunkWidth && left + x < width; x++) {
						System.arraycopy(pixels, ((top + y) * width + left + x) * samples, chunk,
								(y * chunkWidth + x) * samples, samples);
					}
				}
				if (predictor) {
					// Each row is walked from its end backwards, so every byte is reduced by its
					// left neighbour before that neighbour changes. The first pixel of a row stays
					// as it is.
					for (int start = 0; start < chunk.length; start += chunkWidth * samples) {
						for (int i = start + chunkWidth * samples - 1; i >= start + samples; i--) {
							chunk[i] -= chunk[i - samples];
						}
					}
				}
				chunks.add(encode(chunk));
			}
		}
		// A TreeMap keeps the tags in ascending number order, which the TIFF directory needs.
		Map<Integer, Object> tags = new TreeMap<Integer, Object>();
		tags.put(256, new int[] {width});
		tags.put(257, new int[] {height});
		int[] bits = new int[samples];
		java.util.Arrays.fill(bits, 8);
		tags.put(258, bits);
		tags.put(259, new int[] {compression});
		// PhotometricInterpretation: 3 palette, 2 RGB, 1 grey with black as zero. Tag 284 value 1
		// stores all samples of a pixel together.
		tags.put(262, new int[] {palette != null ? 3 : samples >= 3 ? 2 : 1});
		tags.put(277, new int[] {samples});
		tags.put(284, new int[] {1});
		if (predictor) {
			tags.put(317, new int[] {2});
		}
		if (palette != null) {
			// ColorMap holds 256 reds, then 256 greens, then 256 blues as 16-bit values;
			// multiplying by 257 turns 255 into 65535.
			int[] map = new int[768];
			for (int i = 0; i < 256; i++) {
				map[i] = (palette[i] >> 16 & 0xFF) * 257;
				map[256 + i] = (palette[i] >> 8 & 0xFF) * 257;
				map[512 + i] = (palette[i] & 0xFF) * 257;
			}
			tags.put(320, map);
		}
		if (samples == 4) {
			// ExtraSamples value 2 marks the fourth sample as unassociated alpha.
			tags.put(338, new int[] {2});
		}
		int[] byteCounts = new int[chunks.size()];
		for (int i = 0; i < byteCounts.length; i++) {
			byteCounts[i] = chunks.get(i).length;
		}
		if (tileSize > 0) {
			tags.put(322, new int[] {tileSize});
			tags.put(323, new int[] {tileSize});
			tags.put(324, new long[chunks.size()]);
			tags.put(325, byteCounts);
		} else {
			tags.put(273, new long[chunks.size()]);
			tags.put(278, new int[] {rowsPerStrip});
			tags.put(279, byteCounts);
		}
		if (georeferenced) {
			if (transformation) {
				// Row-major matrix: x = pixelSize * column + minX and y = -pixelSize * row + maxY.
				tags.put(34264, new double[] {pixelSize, 0, 0, minX, 0, -pixelSize, 0, maxY, 0, 0, 0, 0, 0, 0, 0, 1});
			} else {
				// ModelPixelScale gives the pixel size; ModelTiepoint ties raster (0, 0) to map
				// (minX, maxY).
				tags.put(33550, new double[] {pixelSize, pixelSize, 0});
				tags.put(33922, new double[] {0, 0, 0, minX, maxY, 0});
			}
			// Key directory header: version 1, revision 1.0, 3 keys. Each key then gives id,
			// location 0 (value inline), count 1 and value: model type (2 geographic, 1
			// projected), raster type (1 area, 2 point), and the EPSG under the geographic or
			// projected key.
			tags.put(34735, new int[] {1, 1, 0, 3, 1024, 0, 1, geographic ? 2 : 1, 1025, 0, 1, pixelIsPoint ? 2 : 1,
					geographic ? 2048 : 3072, 0, 1, epsg});
		}

		// Layout: header, chunks, then the directory and its out-of-line values.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The header bytes are written last, once the directory offset is known.
		data.write(new byte[8]);
		long[] offsets = new long[chunks.size()];
		for (int i = 0; i < chunks.size(); i++) {
			offsets[i] = data.size();
			data.write(chunks.get(i));
		}
		// Putting the key again replaces its value without changing tags.size(), so the directory
		// size computed below still holds.
		tags.put(tileSize > 0 ? 324 : 273, offsets);
		// One pad byte keeps the directory on an even offset.
		if (data.size() % 2 == 1) {
			data.write(0);
		}
		int directoryOffset = data.size();
		// A directory takes 2 bytes for the entry count, 12 bytes per entry and 4 bytes for the
		// next-directory offset; 10 tags give 2 + 120 + 4 = 126 bytes.
		int valuesOffset = directoryOffset + 2 + 12 * tags.size() + 4;
		ByteBuffer directory = ByteBuffer.allocate(valuesOffset - directoryOffset).order(order);
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		directory.putShort((short) tags.size());
		for (Map.Entry<Integer, Object> tag : tags.entrySet()) {
			Object value = tag.getValue();
			int type;
			int count;
			ByteBuffer bytes;
			if (value instanceof double[]) {
				double[] v = (double[]) value;
				type = 12;
				count = v.length;
				bytes = ByteBuffer.allocate(8 * count).order(order);
				for (double d : v) {
					bytes.putDouble(d);
				}
			} else if (value instanceof long[]) {
				long[] v = (long[]) value;
				type = 4;
				count = v.length;
				bytes = ByteBuffer.allocate(4 * count).order(order);
				for (long l : v) {
					// Offsets are written as 32-bit LONG values.
					bytes.putInt((int) l);
				}
			} else {
				int[] v = (int[]) value;
				// Byte counts, width and height are written as LONG; every other int tag is
				// written as SHORT.
				boolean longs = tag.getKey() == 279 || tag.getKey() == 325 || tag.getKey() == 256 || tag.getKey() == 257;
				type = longs ? 4 : 3;
				count = v.length;
				bytes = ByteBuffer.allocate((longs ? 4 : 2) * count).order(order);
				for (int i : v) {
					if (longs) {
						bytes.putInt(i);
					} else {
						bytes.putShort((short) i);
					}
				}
			}
			directory.putShort(tag.getKey().shortValue()).putShort((short) type).putInt(count);
			byte[] raw = bytes.array();
			// Values of up to 4 bytes go into the entry itself, padded with zeros. Larger ones go
			// to the value area at the next offset, which is padded so the following value starts
			// even.
			if (raw.length <= 4) {
				directory.put(java.util.Arrays.copyOf(raw, 4));
			} else {
				directory.putInt(valuesOffset + values.size());
				values.write(raw);
				if (values.size() % 2 == 1) {
					values.write(0);
				}
			}
		}
		// A next-directory offset of 0 ends the file after one directory.
		directory.putInt(0);
		data.write(directory.array());
		data.write(values.toByteArray());
		byte[] all = data.toByteArray();
		// Writes the byte order mark twice, then 42, then the directory offset, over the first 8
		// zero bytes.
		ByteBuffer header = ByteBuffer.wrap(all, 0, 8).order(order);
		header.put(bigEndian ? (byte) 'M' : (byte) 'I').put(bigEndian ? (byte) 'M' : (byte) 'I').putShort((short) 42)
				.putInt(directoryOffset);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(all);
		} finally {
			out.close();
		}
		return file;
	}

	private byte[] encode(byte[] chunk) {
		switch (compression) {
			case 8: {
				// The default Deflater writes the zlib format that TIFF compression 8 uses.
				Deflater deflater = new Deflater();
				deflater.setInput(chunk);
				deflater.finish();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				while (!deflater.finished()) {
					out.write(buffer, 0, deflater.deflate(buffer));
				}
				deflater.end();
				return out.toByteArray();
			}
			case 32773: {
				// runs of three or more equal bytes repeat, the rest is literal
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int i = 0;
				while (i < chunk.length) {
					int run = 1;
					// A repeat run stops at 128 bytes, the longest that a count byte of 1 - run
					// (down to -127) can describe.
					while (i + run < chunk.length && run < 128 && chunk[i + run] == chunk[i]) {
						run++;
					}
					if (run >= 3) {
						out.write(1 - run);
						out.write(chunk[i]);
						i += run;
					} else {
						int start = i;
						// The literal stretch ends at 128 bytes or where three equal bytes begin.
						// Since the repeat check just failed, it holds at least one byte, and its
						// count byte i - start - 1 lies between 0 and 127.
						while (i < chunk.length && i - start < 128
								&& !(i + 2 < chunk.length && chunk[i] == chunk[i + 1] && chunk[i] == chunk[i + 2])) {
							i++;
						}
						out.write(i - start - 1);
						out.write(chunk, start, i - start);
					}
				}
				return out.toByteArray();
			}
			case 5:
				return lzw(chunk);
			default:
				return chunk;
		}
	}

	/**
	 * TIFF LZW as libtiff writes it: a clear code first, the code width growing when the next free
	 * code passes the widest code, a clear code when the table is full, and the end code.
	 */
	private static byte[] lzw(byte[] data) {
		// Codes 0-255 are single bytes, 256 clears the table, 257 ends the data, and new strings
		// get codes from 258 upward. Strings are kept as char sequences of byte values.
		BitWriter out = new BitWriter();
		Map<String, Integer> table = new HashMap<String, Integer>();
		int bits = 9;
		int free = 258;
		out.write(256, bits);
		String current = null;
		for (byte b : data) {
			String next = current == null ? String.valueOf((char) (b & 0xFF)) : current + (char) (b & 0xFF);
			// Single bytes are never stored in the table; the string grows while it is already
			// known.
			if (current == null || next.length() == 1 || table.containsKey(next)) {
				current = next;
				continue;
			}
			out.write(code(table, current), bits);
			table.put(next, free++);
			// At 4094 the clear code is sent at the current 12-bit width and the table starts
			// over. Otherwise the width grows as soon as free passes the widest code: adding code
			// 511 makes free 512, so later codes use 10 bits.
			if (free == 4094) {
				out.write(256, bits);
				table.clear();
				free = 258;
				bits = 9;
			} else if (free > (1 << bits) - 1) {
				bits++;
			}
			current = String.valueOf((char) (b & 0xFF));
		}
		if (current != null) {
			// free advances once more so the end code's width follows the same growth rule as
			// after a code that added an entry, with the width held to at most 12 bits.
			out.write(code(table, current), bits);
			free++;
			if (free > (1 << bits) - 1 && bits < 12) {
				bits++;
			}
		}
		out.write(257, bits);
		return out.toByteArray();
	}

	private static int code(Map<String, Integer> table, String string) {
		// A one-character string is its own byte value; longer strings are looked up in the table.
		return string.length() == 1 ? string.charAt(0) : table.get(string);
	}

	private static class BitWriter {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private long buffer;
		private int count;

		void write(int code, int bits) {
			// The low count bits of buffer hold bits not yet written. Whole bytes leave from the
			// top of those bits, and write keeps only the low 8 bits of the int it is given, so
			// older bits that have already been written do not matter. count stays below 8 + 12.
			buffer = buffer << bits | code;
			count += bits;
			while (count >= 8) {
				out.write((int) (buffer >> (count - 8)));
				count -= 8;
			}
		}

		byte[] toByteArray() {
			if (count > 0) {
				// The last partial byte is filled with zero bits on the right.
				out.write((int) (buffer << (8 - count)));
				count = 0;
			}
			return out.toByteArray();
		}
	}
}
