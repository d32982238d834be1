// Stands in for the TCloud server, which can't be had: the TCloud OpenStreetMap import asks it for
// its layers and downloads the layer package from it, and the seeded TMS and WMTS bases and WMS
// server get their images from it (TileServerStandIn's paths), when TCloudProperties.setServerUrl
// is given getServerUrl().
package pl.com.norveno.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jsqlite.Database;

/**
 * A small HTTP server on 127.0.0.1 holding three OpenStreetMap layers near Warsaw in EPSG:3857:
 * "roads" (lines, column name), "forest" (polygons, columns name and area_ha) and "pois" (points,
 * column name). It answers
 * <ul>
 * <li>GET /tcloud/osm/layers with &lt;layers downloadUrl=".../tcloud/osm/package"&gt;, one
 * &lt;layer&gt; (name, title) each;</li>
 * <li>POST /tcloud/osm/package (form: geometry WKT, srid, layers comma-separated) with the package
 * zip: map.xml (the requested layers with their attributes and a style file each),
 * resources.xml, resources/ (the SLD files and the font osm.ttf, a TrueType font with the glyph
 * 'A' it makes itself) and name.shp/.shx/.dbf of each requested layer holding the features that
 * intersect the geometry. An unknown layer name gets 404.</li>
 * <li>TileServerStandIn's TMS, WMS and WMTS paths under /tcloud.</li>
 * </ul>
 */
public class TCloudServerStandIn {

    private static final Map<String, String[]> LAYER_INFO = new LinkedHashMap<>();
    private static final Map<String, List<String[]>> FEATURES = new HashMap<>();

    static {
        LAYER_INFO.put("roads", new String[] {"Roads", "LINESTRING", "name TEXT"});
        LAYER_INFO.put("forest", new String[] {"Forest", "POLYGON", "name TEXT, area_ha INTEGER"});
        LAYER_INFO.put("pois", new String[] {"Points of interest", "POINT", "name TEXT"});
        FEATURES.put("roads", Arrays.asList(
                new String[] {"LINESTRING(2337000 6840000, 2338000 6841000)", "'Forest road'"},
                new String[] {"LINESTRING(2337000 6841000, 2338000 6840000)", "'Fire lane'"},
                new String[] {"LINESTRING(2400000 6900000, 2401000 6900000)", "'Far road'"}));
        FEATURES.put("forest", Collections.singletonList(
                new String[] {"POLYGON((2337100 6840100, 2337900 6840100, 2337900 6840900, 2337100 6840900,"
                        + " 2337100 6840100))", "'Oak stand', 64"}));
        FEATURES.put("pois", Arrays.asList(
                new String[] {"POINT(2337500 6840500)", "'Forester''s lodge'"},
                new String[] {"POINT(2400000 6900000)", "'Far point'"}));
    }

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tcloud/osm/layers", this::layers);
        server.createContext("/tcloud/osm/package", this::pack);
        new TileServerStandIn().serve(server, "/tcloud");
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The address to give TCloudProperties.setServerUrl. */
    public String getServerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tcloud";
    }

    private void layers(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<layers downloadUrl=\"")
                .append(getServerUrl()).append("/osm/package\">");
        for (Map.Entry<String, String[]> layer : LAYER_INFO.entrySet()) {
            xml.append("<layer><name>").append(layer.getKey()).append("</name><title>").append(layer.getValue()[0])
                    .append("</title></layer>");
        }
        reply(exchange, 200, "application/xml", xml.append("</layers>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void pack(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String[] layers = form.getOrDefault("layers", "").split(",");
        for (String layer : layers) {
            if (!LAYER_INFO.containsKey(layer)) {
                reply(exchange, 404, "text/plain", ("Unknown layer " + layer).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        try {
            reply(exchange, 200, "application/zip", buildPackage(layers, form.get("geometry"),
                    Integer.parseInt(form.getOrDefault("srid", "3857"))));
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] buildPackage(String[] layers, String geometryWkt, int srid) throws Exception {
        File dir = Files.createTempDirectory("tcloud-standin").toFile();
        Database db = new Database();
        db.open(new File(dir, "data.sqlite").getPath(), 6);
        db.spatialite_create();
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            StringBuilder map = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map><layers>");
            StringBuilder resources = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<resources>"
                    + "<resource><type>FONT</type><file>osm.ttf</file></resource>");
            for (String layer : layers) {
                String[] info = LAYER_INFO.get(layer);
                db.exec("CREATE TABLE " + layer + " (pk INTEGER PRIMARY KEY, " + info[2] + ")", null);
                db.exec("SELECT AddGeometryColumn('" + layer + "', 'Geometry', 3857, '" + info[1] + "', 'XY')", null);
                for (String[] feature : FEATURES.get(layer)) {
                    db.exec("INSERT INTO " + layer + " SELECT NULL, " + feature[1] + ", g FROM (SELECT GeomFromText('"
                            + feature[0] + "', 3857) AS g) WHERE Intersects(g, Transform(GeomFromText('" + geometryWkt
                            + "', " + srid + "), 3857))", null);
                }
                File shp = new File(dir, layer);
                db.dumpShp(layer, "Geometry", shp.getPath(), "UTF-8", info[1], null);
                for (String ext : new String[] {".shp", ".shx", ".dbf"}) {
                    add(zip, layer + ext, Files.readAllBytes(new File(dir, layer + ext).toPath()));
                }
                map.append("<layer><name>").append(layer).append("</name><title>").append(info[0])
                        .append("</title><srs>3857</srs><encoding>UTF-8</encoding><geometryType>").append(info[1])
                        .append("</geometryType><attribution>© OpenStreetMap contributors</attribution>")
                        .append("<editable>false</editable><isBaselayer>false</isBaselayer><styleFile>").append(layer)
                        .append(".sld</styleFile><attributes>")
                        .append(attribute("name", "Name", "String"));
                if (info[2].contains("area_ha")) {
                    map.append(attribute("area_ha", "Area [ha]", "Integer"));
                }
                map.append("</attributes></layer>");
                resources.append("<resource><type>STYLE</type><file>").append(layer).append(".sld</file></resource>");
                add(zip, "resources/" + layer + ".sld", style(layer, info[1]).getBytes(StandardCharsets.UTF_8));
            }
            add(zip, "map.xml", map.append("</layers></map>").toString().getBytes(StandardCharsets.UTF_8));
            add(zip, "resources.xml", resources.append("</resources>").toString().getBytes(StandardCharsets.UTF_8));
            add(zip, "resources/osm.ttf", font());
        } finally {
            db.close();
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
        return zipBytes.toByteArray();
    }

    private static String attribute(String key, String name, String type) {
        return "<attribute><key>" + key + "</key><value/><valueType>" + type + "</valueType><editable>false</editable>"
                + "<default>false</default><name>" + name + "</name><visible>true</visible><required>false</required>"
                + "<searchable>true</searchable><precision>0</precision><inputType>text</inputType></attribute>";
    }

    /** The SLD of the layer: a brown line, a green area or a red square, labelled in osm.ttf. */
    public static String style(String layer, String geometryType) {
        String symbolizer;
        if ("LINESTRING".equals(geometryType)) {
            symbolizer = "<LineSymbolizer><Stroke><CssParameter name=\"stroke\">#8B4513</CssParameter>"
                    + "<CssParameter name=\"stroke-width\">3</CssParameter></Stroke></LineSymbolizer>";
        } else if ("POLYGON".equals(geometryType)) {
            symbolizer = "<PolygonSymbolizer><Fill><CssParameter name=\"fill\">#228B22</CssParameter></Fill>"
                    + "</PolygonSymbolizer>";
        } else {
            symbolizer = "<PointSymbolizer><Graphic><Mark><WellKnownName>square</WellKnownName><Fill>"
                    + "<CssParameter name=\"fill\">#FF0000</CssParameter></Fill></Mark><Size>8</Size></Graphic>"
                    + "</PointSymbolizer>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><StyledLayerDescriptor version=\"1.0.0\""
                + " xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\"><NamedLayer><Name>"
                + layer + "</Name><UserStyle><FeatureTypeStyle><Rule>" + symbolizer + "<TextSymbolizer><Label>"
                + "<ogc:PropertyName>name</ogc:PropertyName></Label><Font><CssParameter name=\"font-family\">osm.ttf"
                + "</CssParameter></Font></TextSymbolizer></Rule></FeatureTypeStyle></UserStyle></NamedLayer>"
                + "</StyledLayerDescriptor>";
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A TrueType font with two glyphs: .notdef (empty) and 'A' (a square), family name "OSM".
     */
    public static byte[] font() {
        Map<String, byte[]> tables = new java.util.TreeMap<>();
        ByteBuffer glyf = ByteBuffer.allocate(36);
        glyf.putShort((short) 1).putShort((short) 100).putShort((short) 0).putShort((short) 900).putShort((short) 800);
        glyf.putShort((short) 3).putShort((short) 0);
        glyf.put(new byte[] {1, 1, 1, 1});
        glyf.putShort((short) 100).putShort((short) 800).putShort((short) 0).putShort((short) -800);
        glyf.putShort((short) 0).putShort((short) 0).putShort((short) 800).putShort((short) 0);
        tables.put("glyf", glyf.array());
        tables.put("loca", ByteBuffer.allocate(6).putShort((short) 0).putShort((short) 0).putShort((short) 18).array());
        ByteBuffer head = ByteBuffer.allocate(54);
        // The head table leaves checkSumAdjustment at 0 and the created and modified dates at 0,
        // whereas the TrueType specification sets checkSumAdjustment so that the whole font sums
        // to 0xB1B0AFBA. A reader that checks this sum would see a mismatch. The later fields set
        // a box of 0,0 to 900,800 and indexToLocFormat 0, so loca holds offsets halved.
        head.putInt(0x00010000).putInt(0x00010000).putInt(0).putInt(0x5F0F3CF5).putShort((short) 0x000B)
                .putShort((short) 1000).putLong(0).putLong(0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 900).putShort((short) 800).putShort((short) 0).putShort((short) 8)
                .putShort((short) 2).putShort((short) 0).putShort((short) 0);
        tables.put("head", head.array());
        ByteBuffer hhea = ByteBuffer.allocate(36);
        hhea.putInt(0x00010000).putShort((short) 800).putShort((short) -200).putShort((short) 0)
                .putShort((short) 1000).putShort((short) 0).putShort((short) 0).putShort((short) 900)
                .putShort((short) 1).putShort((short) 0).putShort((short) 0).putLong(0).putShort((short) 0)
                .putShort((short) 2);
        tables.put("hhea", hhea.array());
        tables.put("hmtx", ByteBuffer.allocate(8).putShort((short) 1000).putShort((short) 0).putShort((short) 1000)
                .putShort((short) 100).array());
        ByteBuffer maxp = ByteBuffer.allocate(32);
        maxp.putInt(0x00010000).putShort((short) 2).putShort((short) 4).putShort((short) 1).putShort((short) 0)
                .putShort((short) 0).putShort((short) 2);
        tables.put("maxp", maxp.array());
        ByteBuffer cmap = ByteBuffer.allocate(12 + 32);
        cmap.putShort((short) 0).putShort((short) 1).putShort((short) 3).putShort((short) 1).putInt(12);
        cmap.putShort((short) 4).putShort((short) 32).putShort((short) 0).putShort((short) 4).putShort((short) 4)
                .putShort((short) 1).putShort((short) 0);
        cmap.putShort((short) 0x41).putShort((short) 0xFFFF).putShort((short) 0);
        cmap.putShort((short) 0x41).putShort((short) 0xFFFF);
        cmap.putShort((short) (1 - 0x41)).putShort((short) 1);
        cmap.putShort((short) 0).putShort((short) 0);
        tables.put("cmap", cmap.array());
        byte[] family = "OSM".getBytes(StandardCharsets.UTF_16BE);
        ByteBuffer name = ByteBuffer.allocate(18 + family.length);
        name.putShort((short) 0).putShort((short) 1).putShort((short) 18).putShort((short) 3).putShort((short) 1)
                .putShort((short) 0x409).putShort((short) 1).putShort((short) family.length).putShort((short) 0)
                .put(family);
        tables.put("name", name.array());
        tables.put("post", ByteBuffer.allocate(32).putInt(0x00030000).putInt(0).putShort((short) -100)
                .putShort((short) 50).array());

        // The font holds only the nine tables put above and has no OS/2 table, which OpenType
        // requires of a font but the Apple TrueType format does not. The directory fields follow
        // the usual rule: for 9 tables, searchRange is 16 × 8 = 128, entrySelector is 3 and
        // rangeShift is 144 − 128 = 16.
        int count = tables.size();
        int offset = 12 + 16 * count;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer directory = ByteBuffer.allocate(offset);
        directory.putInt(0x00010000).putShort((short) count).putShort((short) 128).putShort((short) 3)
                .putShort((short) (count * 16 - 128));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> table : tables.entrySet()) {
            byte[] bytes = table.getValue();
            byte[] padded = Arrays.copyOf(bytes, (bytes.length + 3) / 4 * 4);
            long sum = 0;
            ByteBuffer words = ByteBuffer.wrap(padded);
            while (words.hasRemaining()) {
                sum += words.getInt() & 0xFFFFFFFFL;
            }
            directory.put(table.getKey().getBytes(StandardCharsets.US_ASCII)).putInt((int) sum)
                    .putInt(offset + data.size()).putInt(bytes.length);
            data.write(padded, 0, padded.length);
        }
        out.write(directory.array(), 0, offset);
        out.write(data.toByteArray(), 0, data.size());
        return out.toByteArray();
    }
}
