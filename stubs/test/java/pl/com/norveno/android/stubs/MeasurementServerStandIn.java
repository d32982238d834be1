// Stands in for the measurement server, which can't be had: the map program's measurement upload
// (ExportMeasurementActivity) sends its zip here when the "measurement_server_address" setting is
// getAddress().
package pl.com.norveno.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small HTTP server on 127.0.0.1 that takes measurement zips: POST /mlas/measurements with the
 * zip as the body (Content-Type application/zip), the project in X-Project and the file name in
 * X-File-Name. It keeps each upload and answers 201 with {"id": n}; anything else gets 400, or 404
 * for another path. refuse() makes it answer 503 instead.
 */
public class MeasurementServerStandIn {
    private static final String BASE = "/mlas";

    /** One zip the server took. */
    public static class Upload {
        public final String project;
        public final String fileName;
        public final byte[] zip;

        Upload(String project, String fileName, byte[] zip) {
            this.project = project;
            this.fileName = fileName;
            this.zip = zip;
        }
    }

    private final List<Upload> uploads = new ArrayList<>();
    private boolean refusing;
    private HttpServer server;

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address for the app's "measurement_server_address" setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public synchronized List<Upload> getUploads() {
        return Collections.unmodifiableList(new ArrayList<>(uploads));
    }

    /** From now on every upload is answered 503. */
    public synchronized void refuse() {
        refusing = true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (!(BASE + "/measurements").equals(path)) {
                answer(exchange, 404, "{\"error\": \"no such path\"}");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.startsWith("application/zip")
                    || body.length < 4 || body[0] != 'P' || body[1] != 'K') {
                answer(exchange, 400, "{\"error\": \"a zip is expected\"}");
                return;
            }
            int id;
            synchronized (this) {
                if (refusing) {
                    answer(exchange, 503, "{\"error\": \"unavailable\"}");
                    return;
                }
                uploads.add(new Upload(exchange.getRequestHeaders().getFirst("X-Project"),
                        exchange.getRequestHeaders().getFirst("X-File-Name"), body));
                id = uploads.size();
            }
            answer(exchange, 201, "{\"id\": " + id + "}");
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
