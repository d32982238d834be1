// Part of the map-server stand-ins (TileServerStandIn): draws the plain PNGs they serve, with no
// font or graphics library, so that it runs on any JVM.
package pl.com.norveno.android.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * A square RGBA image of one colour with a dark frame and a text of digits, '/', '-' and capitals
 * A-Z drawn in a 3x5 pixel font, encoded as PNG.
 */
public final class PngPainter {

    private static final String GLYPHS = "0123456789/-ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
    // 5 rows of 3 bits per glyph, top row first.
    private static final int[][] FONT = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
            {1, 1, 2, 4, 4}, {0, 0, 7, 0, 0},
            {2, 5, 7, 5, 5}, {6, 5, 6, 5, 6}, {7, 4, 4, 4, 7}, {6, 5, 5, 5, 6}, {7, 4, 6, 4, 7},
            {7, 4, 6, 4, 4}, {7, 4, 5, 5, 7}, {5, 5, 7, 5, 5}, {7, 2, 2, 2, 7}, {1, 1, 1, 5, 7},
            {5, 5, 6, 5, 5}, {4, 4, 4, 4, 7}, {5, 7, 7, 5, 5}, {7, 5, 5, 5, 5}, {7, 5, 5, 5, 7},
            {7, 5, 7, 4, 4}, {7, 5, 5, 7, 1}, {7, 5, 6, 5, 5}, {7, 4, 7, 1, 7}, {7, 2, 2, 2, 2},
            {5, 5, 5, 5, 7}, {5, 5, 5, 5, 2}, {5, 5, 7, 7, 5}, {5, 5, 2, 5, 5}, {5, 5, 2, 2, 2},
            {7, 1, 2, 4, 7}, {0, 0, 0, 0, 0}};

    private PngPainter() {
    }

    /** @param argb the fill colour, e.g. 0xFF80C080 */
    public static byte[] paint(int width, int height, int argb, String text) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, argb);
        int frame = 0xFF303030;
        for (int x = 0; x < width; x++) {
            pixels[x] = frame;
            pixels[(height - 1) * width + x] = frame;
        }
        for (int y = 0; y < height; y++) {
            pixels[y * width] = frame;
            pixels[y * width + width - 1] = frame;
        }
        int scale = Math.max(1, width / 64);
        int x0 = 4 * scale;
        int y0 = 4 * scale;
        for (char c : text.toUpperCase().toCharArray()) {
            int glyph = GLYPHS.indexOf(c);
            if (glyph < 0) {
                glyph = GLYPHS.length() - 1;
            }
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((FONT[glyph][row] >> (2 - col) & 1) != 0) {
                        fill(pixels, width, height, x0 + col * scale, y0 + row * scale, scale, 0xFF000000);
                    }
                }
            }
            x0 += 4 * scale;
        }
        return encode(width, height, pixels);
    }

    private static void fill(int[] pixels, int width, int height, int x, int y, int size, int argb) {
        for (int dy = 0; dy < size && y + dy < height; dy++) {
            for (int dx = 0; dx < size && x + dx < width; dx++) {
                pixels[(y + dy) * width + x + dx] = argb;
            }
        }
    }

    private static byte[] encode(int width, int height, int[] pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    int p = pixels[y * width + x];
                    deflater.write(p >> 16 & 0xFF);
                    deflater.write(p >> 8 & 0xFF);
                    deflater.write(p & 0xFF);
                    deflater.write(p >>> 24);
                }
            }
            deflater.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] {8, 6, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
