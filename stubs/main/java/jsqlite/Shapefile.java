// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shapefile work that SpatiaLite's ExportSHP would do, but that SQL function exists only with
 * SPATIALITE_SECURITY=relaxed in the environment, which Java cannot set. Reading shapefiles is
 * left to VirtualShape; this only reads their headers.
 */
final class Shapefile {

    private Shapefile() {
    }

    /** The shape type in the header of a .shp file. */
    static int shapeType(File shp) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(shp, "r")) {
            in.seek(32);
            return Integer.reverseBytes(in.readInt());
        }
    }

    /** The field names of a .dbf file, in order. */
    static List<String> dbfFieldNames(File dbf, String charsetName) throws IOException {
        Charset charset = StandardCharsets.ISO_8859_1;
        try {
            charset = Charset.forName(charsetName);
        } catch (RuntimeException e) {
            // VirtualShape will tell
        }
        List<String> names = new ArrayList<String>();
        byte[] all = Files.readAllBytes(dbf.toPath());
        for (int pos = 32; pos + 32 <= all.length && all[pos] != 0x0D; pos += 32) {
            int len = 0;
            while (len < 11 && all[pos + len] != 0) {
                len++;
            }
            names.add(new String(all, pos, len, charset).trim());
        }
        return names;
    }

    /** The number of records of a .dbf file, leaving out deleted ones if asked. */
    static int dbfRecordCount(File dbf, boolean skipDeleted) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(dbf, "r")) {
            in.seek(4);
            int count = Integer.reverseBytes(in.readInt());
            int headerLength = Short.reverseBytes(in.readShort()) & 0xFFFF;
            int recordLength = Short.reverseBytes(in.readShort()) & 0xFFFF;
            int live = count;
            for (int i = 0; skipDeleted && i < count; i++) {
                in.seek(headerLength + (long) i * recordLength);
                live -= in.read() == '*' ? 1 : 0;
            }
            return live;
        }
    }

    private static class Field {
        String name;
        int column;
        char type;
        int length;
        int decimals;
    }

    static int write(Connection c, String table, String geomColumn, String path, String charsetName,
                     String geomType, AttributeMaxLength[] lengths) throws SQLException, IOException, Exception {
        Charset charset;
        try {
            charset = Charset.forName(charsetName);
        } catch (RuntimeException e) {
            throw new EncodingException("Unsupported charset " + charsetName);
        }
        int shapeType = 0;
        int srid = 0;
        try (PreparedStatement ps = c.prepareStatement("SELECT geometry_type, srid FROM geometry_columns"
                + " WHERE lower(f_table_name) = lower(?) AND lower(f_geometry_column) = lower(?)")) {
            ps.setString(1, table);
            ps.setString(2, geomColumn);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                shapeType = shapeType(rs.getInt(1));
                srid = rs.getInt(2);
            }
        } catch (SQLException e) {
            // not registered: the type comes from the data
        }
        if (geomType != null) {
            String t = geomType.toUpperCase(Locale.ROOT);
            String dims = t.replaceAll("^[A-Z]*(POINT|LINESTRING|POLYGON)", "");
            shapeType = shapeType((t.startsWith("MULTIPOINT") ? 4 : t.startsWith("POINT") ? 1
                    : t.contains("LINESTRING") ? 2 : t.contains("POLYGON") ? 3 : 0)
                    + (dims.contains("Z") ? 1000 : 0) + (dims.contains("M") ? 2000 : 0));
        }
        // First pass: the shape type if still unknown, and a DBF type and width for each column.
        List<String> columns = new ArrayList<String>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + Database.quote(table) + ")")) {
            while (rs.next()) {
                if (!rs.getString(2).equalsIgnoreCase(geomColumn)) {
                    columns.add(rs.getString(2));
                }
            }
        }
        StringBuilder select = new StringBuilder("SELECT AsBinary(").append(Database.quote(geomColumn)).append(')');
        for (String column : columns) {
            select.append(',').append(Database.quote(column));
        }
        select.append(" FROM ").append(Database.quote(table));
        int n = columns.size();
        int[] width = new int[n];
        boolean[] real = new boolean[n];
        boolean[] text = new boolean[n];
        boolean[] blob = new boolean[n];
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select.toString())) {
            while (rs.next()) {
                byte[] wkb = shapeType == 0 ? rs.getBytes(1) : null;
                if (wkb != null) {
                    shapeType = shapeType(ByteBuffer.wrap(wkb, 1, 4)
                            .order(wkb[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getInt());
                }
                for (int i = 0; i < n; i++) {
                    Object value = rs.getObject(i + 2);
                    if (value != null) {
                        blob[i] |= value instanceof byte[];
                        text[i] |= value instanceof String;
                        real[i] |= value instanceof Double;
                        width[i] = Math.max(width[i], value.toString().getBytes(charset).length);
                    }
                }
            }
        }
        if (shapeType == 0) {
            throw new Exception("Cannot tell the shape type of " + table + "." + geomColumn);
        }
        List<Field> fields = new ArrayList<Field>();
        Set<String> names = new HashSet<String>();
        int recordLength = 1;
        for (int i = 0; i < n; i++) {
            if (blob[i]) {
                continue;
            }
            Field f = new Field();
            f.column = i + 2;
            f.type = text[i] || width[i] == 0 ? 'C' : 'N';
            f.length = f.type == 'N' && real[i] ? 19 : width[i];
            for (AttributeMaxLength given : lengths == null ? new AttributeMaxLength[0] : lengths) {
                if (given.column.equalsIgnoreCase(columns.get(i))) {
                    f.type = Character.toUpperCase(given.dbfType);
                    f.length = f.type == 'D' ? 8 : given.length;
                }
            }
            f.length = Math.max(1, Math.min(254, f.length));
            f.decimals = (f.type == 'N' || f.type == 'F') && real[i] ? Math.max(0, Math.min(6, f.length - 2)) : 0;
            f.name = columns.get(i).length() > 10 ? columns.get(i).substring(0, 10) : columns.get(i);
            for (int k = 1; !names.add(f.name.toUpperCase(Locale.ROOT)); k++) {
                f.name = f.name.substring(0, Math.min(f.name.length(), 8)) + "_" + k;
            }
            recordLength += f.length;
            fields.add(f);
        }
        // Second pass: the records, after headers that are rewritten at the end.
        int records = 0;
        double[] box = newBox();
        try (FileChannel shp = new FileOutputStream(path + ".shp").getChannel();
             FileChannel shx = new FileOutputStream(path + ".shx").getChannel();
             FileChannel dbf = new FileOutputStream(path + ".dbf").getChannel();
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select.toString())) {
            shp.write(ByteBuffer.allocate(100));
            shx.write(ByteBuffer.allocate(100));
            dbf.write(dbfHeader(fields, 0, recordLength, charset));
            while (rs.next()) {
                ByteBuffer content = shape(rs.getBytes(1), shapeType, box);
                if (content != null) {
                    ByteBuffer index = ByteBuffer.allocate(8).putInt((int) (shp.position() / 2));
                    index.putInt(content.limit() / 2).flip();
                    shx.write(index);
                    ByteBuffer header = ByteBuffer.allocate(8).putInt(++records);
                    header.putInt(content.limit() / 2).flip();
                    shp.write(new ByteBuffer[] {header, content});
                    dbf.write(dbfRecord(rs, fields, recordLength, charset));
                }
            }
            dbf.write(ByteBuffer.wrap(new byte[] {0x1A}));
            dbf.write(dbfHeader(fields, records, recordLength, charset), 0);
            if (records == 0) {
                Arrays.fill(box, 0);
            }
            shp.write(shpHeader(shp.size(), shapeType, box), 0);
            shx.write(shpHeader(shx.size(), shapeType, box), 0);
        }
        Files.write(Paths.get(path + ".cpg"), charset.name().getBytes("UTF-8"));
        try (PreparedStatement ps = c.prepareStatement("SELECT PROJ_AsWKT(auth_name, auth_srid, 'ESRI', 0)"
                + " FROM spatial_ref_sys WHERE srid = ?")) {
            ps.setInt(1, srid);
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null) {
                Files.write(Paths.get(path + ".prj"), rs.getString(1).getBytes("UTF-8"));
            }
        } catch (SQLException e) {
            // no .prj
        }
        return records;
    }

    /** The shape type for a WKB type (ISO: +1000 Z, +2000 M, +3000 ZM), 0 when there is none. */
    private static int shapeType(int wkbType) {
        int base = wkbType % 1000;
        int dims = wkbType / 1000;
        base = base == 1 ? 1 : base == 4 ? 8 : base == 2 || base == 5 ? 3 : base == 3 || base == 6 ? 5 : 0;
        return base == 0 ? 0 : base + (dims % 2 == 1 ? 10 : dims == 2 ? 20 : 0);
    }

    private static ByteBuffer shpHeader(long fileLength, int shapeType, double[] box) {
        ByteBuffer b = ByteBuffer.allocate(100).putInt(9994);
        b.position(24);
        b.putInt((int) (fileLength / 2)).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
        for (int k = 0; k < 8; k++) {
            b.putDouble(k < 4 || k < 6 && shapeType / 10 == 1 || k >= 6 && shapeType > 10 ? box[k] : 0);
        }
        b.flip();
        return b;
    }

    /** xmin, ymin, xmax, ymax, zmin, zmax, mmin, mmax. */
    private static double[] newBox() {
        double max = Double.MAX_VALUE;
        return new double[] {max, max, -max, -max, max, -max, max, -max};
    }

    private static void extend(double[] box, double x, double y, double z, double m) {
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x);
        box[3] = Math.max(box[3], y);
        box[4] = Math.min(box[4], z);
        box[5] = Math.max(box[5], z);
        box[6] = Math.min(box[6], m);
        box[7] = Math.max(box[7], m);
    }

    /**
     * The content of one .shp record for the WKB (a null shape for NULL), or null when the
     * geometry is of another shape type.
     */
    private static ByteBuffer shape(byte[] wkb, int shapeType, double[] box) {
        if (wkb == null) {
            return ByteBuffer.allocate(4); // shape type 0
        }
        List<double[]> parts = new ArrayList<double[]>();
        List<Boolean> outer = new ArrayList<Boolean>();
        int type = shapeType(readGeometry(ByteBuffer.wrap(wkb), parts, outer) % 1000);
        int base = shapeType % 10;
        if (type != base && !(base == 8 && type == 1)) {
            return null;
        }
        boolean z = shapeType / 10 == 1;
        boolean m = shapeType > 10;
        int points = 0;
        double[] r = newBox();
        for (int p = 0; p < parts.size(); p++) {
            double[] part = parts.get(p);
            points += part.length / 4;
            // Outer rings go clockwise, holes counter-clockwise.
            if (base == 5 && outer.get(p) == signedArea(part) > 0) {
                for (int i = 0, j = part.length - 4; i < j; i += 4, j -= 4) {
                    for (int k = 0; k < 4; k++) {
                        double t = part[i + k];
                        part[i + k] = part[j + k];
                        part[j + k] = t;
                    }
                }
            }
            for (int i = 0; i < part.length; i += 4) {
                extend(r, part[i], part[i + 1], part[i + 2], part[i + 3]);
            }
        }
        extend(box, r[0], r[1], r[4], r[6]);
        extend(box, r[2], r[3], r[5], r[7]);
        int size = base == 1 ? 20 + (z ? 16 : m ? 8 : 0) : 40 + (base == 8 ? 0 : 4 + 4 * parts.size())
                + 16 * points + (z ? 16 + 8 * points : 0) + (m ? 16 + 8 * points : 0);
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(shapeType);
        if (base != 1) {
            b.putDouble(r[0]).putDouble(r[1]).putDouble(r[2]).putDouble(r[3]);
            if (base != 8) {
                b.putInt(parts.size());
            }
            b.putInt(points);
            for (int p = 0, start = 0; base != 8 && p < parts.size(); start += parts.get(p++).length / 4) {
                b.putInt(start);
            }
        }
        // x and y of all points, then z (range first, except for a point), then m.
        for (int k = 0; k < 4; k++) {
            if (k == 1 || k == 2 && !z || k == 3 && !m) {
                continue;
            }
            if (k >= 2 && base != 1) {
                b.putDouble(r[2 * k]).putDouble(r[2 * k + 1]);
            }
            for (double[] part : parts) {
                for (int i = 0; i < part.length; i += 4) {
                    b.putDouble(part[i + k]);
                    if (k == 0) {
                        b.putDouble(part[i + 1]);
                    }
                }
            }
        }
        b.flip();
        return b;
    }

    /** Reads ISO WKB into parts of x,y,z,m quadruples and returns its WKB type. */
    private static int readGeometry(ByteBuffer b, List<double[]> parts, List<Boolean> outer) {
        b.order(b.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int type = b.getInt();
        int base = type % 1000;
        int dims = type / 1000;
        int count = base == 1 ? 1 : b.getInt();
        for (int i = 0; i < count; i++) {
            if (base >= 4) {
                readGeometry(b, parts, outer);
                continue;
            }
            double[] part = new double[(base == 1 ? 1 : base == 2 ? count : b.getInt()) * 4];
            for (int j = 0; j < part.length; j += 4) {
                part[j] = b.getDouble();
                part[j + 1] = b.getDouble();
                part[j + 2] = dims % 2 == 1 ? b.getDouble() : 0;
                part[j + 3] = dims >= 2 ? b.getDouble() : 0;
            }
            parts.add(part);
            outer.add(i == 0);
            if (base == 2) {
                break;
            }
        }
        return type;
    }

    private static double signedArea(double[] ring) {
        double area = 0;
        for (int i = 0; i + 4 < ring.length; i += 4) {
            area += ring[i] * ring[i + 5] - ring[i + 4] * ring[i + 1];
        }
        return area;
    }

    private static ByteBuffer dbfHeader(List<Field> fields, int records, int recordLength, Charset charset) {
        ByteBuffer b = ByteBuffer.allocate(33 + 32 * fields.size()).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = Calendar.getInstance();
        b.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH));
        b.putInt(records).putShort((short) b.capacity()).putShort((short) recordLength);
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            byte[] name = f.name.getBytes(charset);
            b.position(32 + 32 * i);
            b.put(name, 0, Math.min(10, name.length)).position(32 + 32 * i + 11);
            b.put((byte) f.type).position(32 + 32 * i + 16);
            b.put((byte) f.length).put((byte) f.decimals);
        }
        b.position(b.capacity() - 1);
        b.put((byte) 0x0D).flip();
        return b;
    }

    private static ByteBuffer dbfRecord(ResultSet rs, List<Field> fields, int recordLength, Charset charset)
            throws SQLException {
        ByteBuffer b = ByteBuffer.allocate(recordLength).put((byte) ' ');
        for (Field f : fields) {
            Object value = rs.getObject(f.column);
            if (value == null) { // zero bytes, which VirtualShape reads back as NULL
                b.position(b.position() + f.length);
                continue;
            }
            String text = value.toString();
            if (f.type == 'N' || f.type == 'F') {
                try {
                    double d = Double.parseDouble(text);
                    text = f.decimals == 0 ? Long.toString(Math.round(d))
                            : String.format(Locale.ROOT, "%." + f.decimals + "f", d);
                } catch (NumberFormatException e) {
                    text = "";
                }
                text = text.length() > f.length ? new String(new char[f.length]).replace('\0', '*')
                        : String.format(Locale.ROOT, "%" + f.length + "s", text);
            } else if (f.type == 'D') {
                text = text.replaceAll("[^0-9]", "");
                text = text.length() >= 8 ? text.substring(0, 8) : "";
            }
            byte[] bytes = text.getBytes(charset);
            while (bytes.length > f.length) {
                text = text.substring(0, text.length() - 1);
                bytes = text.getBytes(charset);
            }
            b.put(bytes);
            for (int i = bytes.length; i < f.length; i++) {
                b.put((byte) ' ');
            }
        }
        b.flip();
        return b;
    }
}
