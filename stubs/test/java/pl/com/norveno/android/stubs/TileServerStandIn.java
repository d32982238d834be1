// Stands in for the online map servers, which can't be had: a TMS tile server, a WMS server (the
// seeded "tCloud Open Street Map" of SevenToEightMetaDbConverter among them) and a WMTS server.
// Tests point their layer and server rows at getBaseUrl(), or the TCloud server address setting
// (under which the seeded rows lie) at getBaseUrl() + "/tcloud"; TCloudServerStandIn serves the
// same paths under its address.
package pl.com.norveno.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that draws every image it serves: a plain PNG in a colour of
 * its own per service and layer, framed, with the tile numbers (or the layer name) written on it.
 * <ul>
 * <li>TMS: GET /tms/{z}/{x}/{y}.png, 256 px, text "z/x/y".</li>
 * <li>WMS 1.1.1 at /wms: GetCapabilities lists the layers OSM, FOREST and ROADS in EPSG:2180,
 * 3857 and 4326; GetMap draws WIDTH x HEIGHT px with the first layer's name; an unknown layer
 * gets a ServiceException (XML, not an image).</li>
 * <li>WMTS: GET /wmts/{TileMatrix}/{TileRow}/{TileCol}.png, 512 px, text "z/col/row".</li>
 * </ul>
 * The same paths are served under /tcloud too. Every request path with its query is kept in order
 * (getRequests), for the tests to count.
 */
public class TileServerStandIn {

    public static final String[][] WMS_LAYERS = {{"OSM", "Open Street Map"}, {"FOREST", "Forest divisions"},
            {"ROADS", "Forest roads"}};
    public static final int[] WMS_CRS = {2180, 3857, 4326};
    public static final int TMS_COLOUR = 0xFF9CC8E8;
    public static final int WMTS_COLOUR = 0xFFE8C89C;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "");
        serve(server, "/tcloud");
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Serves the paths under root on the server. */
    public void serve(HttpServer on, String root) {
        on.createContext(root + "/tms/", exchange -> handle(exchange, this::tms));
        on.createContext(root + "/wms", exchange -> handle(exchange, this::wms));
        on.createContext(root + "/wmts/", exchange -> handle(exchange, this::wmts));
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getTmsUrlTemplate() {
        return getBaseUrl() + "/tms/{z}/{x}/{y}.png";
    }

    public String getWmsUrl() {
        return getBaseUrl() + "/wms";
    }

    public String getWmtsUrlTemplate() {
        return getBaseUrl() + "/wmts/{TileMatrix}/{TileRow}/{TileCol}.png";
    }

    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public int countRequests(String prefix) {
        int count = 0;
        for (String request : getRequests()) {
            if (request.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    /** The colour of the WMS layer's images. */
    public static int wmsColour(String layer) {
        int hash = layer.hashCode();
        return 0xFF000000 | (0x60 + (hash & 0x7F)) << 16 | (0x60 + (hash >> 8 & 0x7F)) << 8 | 0x60 + (hash >> 16 & 0x7F);
    }

    private interface Answer {
        Object[] answer(String path, Map<String, String> query);
    }

    private void handle(HttpExchange exchange, Answer answer) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        requests.add(raw == null ? path : path + "?" + raw);
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8").toUpperCase(Locale.ROOT), URLDecoder.decode(value, "UTF-8"));
            }
        }
        Object[] reply;
        try {
            reply = answer.answer(path, query);
        } catch (RuntimeException e) {
            reply = new Object[] {400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8)};
        }
        byte[] body = (byte[]) reply[2];
        exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object[] png(byte[] image) {
        return new Object[] {200, "image/png", image};
    }

    private Object[] tms(String path, Map<String, String> query) {
        String[] parts = path.substring(path.indexOf("/tms/") + "/tms/".length()).replace(".png", "").split("/");
        int z = Integer.parseInt(parts[0]);
        int x = Integer.parseInt(parts[1]);
        int y = Integer.parseInt(parts[2]);
        return png(PngPainter.paint(256, 256, TMS_COLOUR, z + "/" + x + "/" + y));
    }

    private Object[] wmts(String path, Map<String, String> query) {
        String[] parts = path.substring(path.indexOf("/wmts/") + "/wmts/".length()).replace(".png", "").split("/");
        int z = Integer.parseInt(parts[0]);
        int row = Integer.parseInt(parts[1]);
        int col = Integer.parseInt(parts[2]);
        return png(PngPainter.paint(512, 512, WMTS_COLOUR, z + "/" + col + "/" + row));
    }

    private Object[] wms(String path, Map<String, String> query) {
        String request = query.get("REQUEST");
        if ("GetCapabilities".equalsIgnoreCase(request)) {
            return new Object[] {200, "application/vnd.ogc.wms_xml", capabilities().getBytes(StandardCharsets.UTF_8)};
        }
        if (!"GetMap".equalsIgnoreCase(request)) {
            return exception("Unknown request " + request);
        }
        String layer = query.get("LAYERS").split(",")[0];
        boolean known = false;
        for (String[] l : WMS_LAYERS) {
            known |= l[0].equals(layer);
        }
        if (!known) {
            return exception("Unknown layer " + layer);
        }
        int width = Integer.parseInt(query.get("WIDTH"));
        int height = Integer.parseInt(query.get("HEIGHT"));
        return png(PngPainter.paint(width, height, wmsColour(layer), layer));
    }

    private static Object[] exception(String message) {
        return new Object[] {200, "application/vnd.ogc.se_xml", ("<?xml version=\"1.0\"?><ServiceExceptionReport"
                + " version=\"1.1.1\"><ServiceException>" + message + "</ServiceException></ServiceExceptionReport>")
                .getBytes(StandardCharsets.UTF_8)};
    }

    private String capabilities() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Name>OGC:WMS</Name><Title>Map stand-in</Title>"
                + "<Abstract>Stands in for a WMS server</Abstract></Service><Capability><Request><GetMap>"
                + "<Format>image/png</Format></GetMap></Request><Layer><Title>Stand-in layers</Title>");
        for (int crs : WMS_CRS) {
            xml.append("<SRS>EPSG:").append(crs).append("</SRS>");
        }
        for (String[] layer : WMS_LAYERS) {
            xml.append("<Layer queryable=\"0\"><Name>").append(layer[0]).append("</Name><Title>").append(layer[1])
                    .append("</Title></Layer>");
        }
        return xml.append("</Layer></Capability></WMT_MS_Capabilities>").toString();
    }
}
