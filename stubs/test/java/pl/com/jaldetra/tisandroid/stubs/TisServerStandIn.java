// Stands in for the TIS server, which can't be had: the app's synchronization talks to this
// instead when the "server_address" preference is set to getAddress().
package pl.com.jaldetra.tisandroid.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that answers the TIS API under /tisapi from the data it holds:
 * blocks 1-3 (B-01..B-03, WKT polygons), species 1-3 (Oak, Pine, Spruce) and the active batches
 * 10 (block 1, woods 100 and 101), 11 (block 2, wood 110) and 12 (block 3, wood 120). It keeps
 * what the app sends, so a later download reflects it: invent trees become woods of an active
 * batch of their block (a new batch when the block has none), cut woods are marked felled with
 * their new measurements, and finished batches get their end date and leave the active list.
 * answer() replaces the answer of one path, for the error cases.
 */
public class TisServerStandIn {
    private static final String BASE = "/tisapi";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Map<String, Object>> blocks = new ArrayList<>();
    private final List<Map<String, Object>> species = new ArrayList<>();
    // batch_id to batch; a batch whose end_date is null is active.
    private final Map<Integer, Map<String, Object>> batches = new LinkedHashMap<>();
    private final Map<Integer, List<Map<String, Object>>> woods = new HashMap<>();
    private final Map<String, Object[]> answers = new HashMap<>();
    private int nextWoodId = 1000;
    private HttpServer server;

    public TisServerStandIn() {
        for (int id = 1; id <= 3; id++) {
            String square = String.format(
                    "POLYGON((21.0%1$d 52, 21.0%2$d 52, 21.0%2$d 52.01, 21.0%1$d 52.01, 21.0%1$d 52))", id, id + 1);
            blocks.add(map("block_id", id, "total_volume_by_woods", 100.0 * id, "total_volume_by_sat",
                    110.0 * id, "total_volume_by_sat_date", "2024-05-01", "block_identify", "B-0" + id,
                    "size", 10.0 + id, "geom", square, "extent", square));
        }
        species.add(map("species_id", 1, "la_name", "Quercus robur", "en_name", "Oak", "fr_name", "Chêne"));
        species.add(map("species_id", 2, "la_name", "Pinus sylvestris", "en_name", "Pine", "fr_name", "Pin"));
        species.add(map("species_id", 3, "la_name", "Picea abies", "en_name", "Spruce", "fr_name", "Épicéa"));
        addBatch(10, 1);
        addBatch(11, 2);
        addBatch(12, 3);
        woods.get(10).add(wood(100, 1, 1, 40, 25, 0, "W-100", "POINT(21.015 52.005)"));
        woods.get(10).add(wood(101, 1, 2, 32, 22, 0, "W-101", "POINT(21.016 52.006)"));
        woods.get(11).add(wood(110, 2, 1, 45, 27, 0, "W-110", "POINT(21.025 52.005)"));
        woods.get(12).add(wood(120, 3, 3, 28, 20, 0, "W-120", "POINT(21.035 52.005)"));
    }

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server address for the app's "server_address" preference. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    /** From now on the path (e.g. "/blocks") answers this status and body; a null body is empty. */
    public synchronized void answer(String path, int status, String body) {
        answers.put(path, new Object[]{status, body});
    }

    @SuppressWarnings("unchecked")
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        int status = 200;
        Object body;
        if (answers.containsKey(path)) {
            status = (Integer) answers.get(path)[0];
            body = answers.get(path)[1];
        } else if (exchange.getRequestMethod().equals("POST")) {
            List<Map<String, Object>> received = mapper.readValue(exchange.getRequestBody(), List.class);
            body = receive(path, received) ? "{\"status\":\"ok\"}" : null;
            status = body != null ? 200 : 404;
        } else if (path.equals("/blocks")) {
            body = blocks;
        } else if (path.equals("/species")) {
            body = species;
        } else if (path.equals("/batch/list/active")) {
            List<Map<String, Object>> active = new ArrayList<>();
            for (Map<String, Object> batch : batches.values()) {
                if (batch.get("end_date") == null) {
                    active.add(batch);
                }
            }
            body = map("data", active);
        } else if (path.matches("/batch/\\d+") && batches.containsKey(batchId(path))) {
            body = map("batch_id", batchId(path), "woods", woods.get(batchId(path)));
        } else {
            status = 404;
            body = null;
        }
        byte[] bytes = body == null ? new byte[0]
                : (body instanceof String ? (String) body : mapper.writeValueAsString(body))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean receive(String path, List<Map<String, Object>> received) {
        if (path.equals("/blockwoods")) {
            for (Map<String, Object> tree : received) {
                int blockId = (Integer) tree.get("block_id");
                woods.get(activeBatchOf(blockId)).add(wood(nextWoodId++, blockId, (Integer) tree.get("species_id"),
                        (Integer) tree.get("diameter"), (Integer) tree.get("height"), (Integer) tree.get("weight"),
                        (String) tree.get("wood_identify_id"), (String) tree.get("geom")));
            }
        } else if (path.equals("/batch/checkbatch")) {
            for (Map<String, Object> batch : received) {
                for (Map<String, Object> cut : (List<Map<String, Object>>) batch.get("woods")) {
                    for (Map<String, Object> wood : woods.getOrDefault(batch.get("batch_id"),
                            Collections.<Map<String, Object>>emptyList())) {
                        if (wood.get("wood_id").equals(cut.get("wood_id"))) {
                            wood.put("diameter", cut.get("diameter"));
                            wood.put("height", cut.get("height"));
                            wood.put("weight", cut.get("weight"));
                            wood.put("felled", true);
                        }
                    }
                }
            }
        } else if (path.equals("/batch/enddate")) {
            for (Map<String, Object> finished : received) {
                Map<String, Object> batch = batches.get(finished.get("batch_id"));
                if (batch != null) {
                    batch.put("end_date", finished.get("end_date"));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private int activeBatchOf(int blockId) {
        for (Map<String, Object> batch : batches.values()) {
            if (batch.get("block_id").equals(blockId) && batch.get("end_date") == null) {
                return (Integer) batch.get("batch_id");
            }
        }
        int batchId = Collections.max(batches.keySet()) + 1;
        addBatch(batchId, blockId);
        return batchId;
    }

    private void addBatch(int batchId, int blockId) {
        batches.put(batchId, map("batch_id", batchId, "block_id", blockId, "company_id", 7,
                "company_name", "Stand-in Timber", "start_date", "2024-06-01", "end_date", null,
                "description", "Batch " + batchId, "status_id", 1, "block_identify", blockIdentify(blockId)));
        woods.put(batchId, new ArrayList<Map<String, Object>>());
    }

    private String blockIdentify(int blockId) {
        for (Map<String, Object> block : blocks) {
            if (block.get("block_id").equals(blockId)) {
                return (String) block.get("block_identify");
            }
        }
        return null;
    }

    private static Map<String, Object> wood(int woodId, int blockId, int speciesId, int diameter, int height,
                                            int weight, String identifier, String geom) {
        return map("wood_id", woodId, "block_id", blockId, "species_id", speciesId, "diameter", diameter,
                "height", height, "weight", weight, "wood_identify_id", identifier, "tracking_number",
                "TN-" + woodId, "origin_woods_id", null, "origin_order", "1", "scraped", false, "geom", geom,
                "specie", null, "wood_class", "A", "felled", false);
    }

    private static int batchId(String path) {
        return Integer.parseInt(path.substring("/batch/".length()));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the stand-in on the port given as the first argument (default: a free one). */
    public static void main(String[] args) throws IOException {
        TisServerStandIn standIn = new TisServerStandIn();
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(standIn.getAddress());
    }
}
