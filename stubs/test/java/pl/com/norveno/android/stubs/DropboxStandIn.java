// Stands in for the Dropbox service, which can't be had: handed to the Dropbox SDK as its transport
// (GetFromDropboxDialog.transport), it answers the SDK's list_folder and download calls from a
// local folder, which plays the account's root.
package pl.com.norveno.android.stubs;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves POST .../2/files/list_folder (body {"path", "recursive"}) and .../2/files/download
 * (header Dropbox-API-Arg {"path"}) from the folder given; a path that isn't there gets 409
 * path/not_found, another call 404.
 */
public class DropboxStandIn extends HttpRequestor {

    private final File root;
    private final ObjectMapper json = new ObjectMapper();

    public DropboxStandIn(File root) {
        this.root = root;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return answer(404, "{}", Collections.<String, List<String>>emptyMap());
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return handle(url.substring(url.indexOf("/2/") + 3), headers, body.toByteArray());
            }
        };
    }

    private Response handle(String call, Iterable<Header> headers, byte[] body) throws IOException {
        Map<String, List<String>> noHeaders = Collections.emptyMap();
        if (call.equals("files/list_folder")) {
            JsonNode arg = json.readTree(body);
            File folder = file(arg.path("path").asText());
            if (!folder.isDirectory())
                return notFound();
            ArrayNode entries = json.createArrayNode();
            list(folder, arg.path("recursive").asBoolean(), entries);
            ObjectNode result = json.createObjectNode();
            result.set("entries", entries);
            // Every listing comes back as one page with has_more false and a fixed cursor, whereas
            // the Dropbox API may split a large folder over several pages fetched through
            // list_folder/continue.
            result.put("cursor", "end").put("has_more", false);
            return answer(200, result.toString(), noHeaders);
        }
        if (call.equals("files/download")) {
            String arg = null;
            for (Header header : headers)
                if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg"))
                    arg = header.getValue();
            File file = file(json.readTree(arg).path("path").asText());
            if (!file.isFile())
                return notFound();
            return new Response(200, new FileInputStream(file), Collections.singletonMap(
                    "dropbox-api-result", Collections.singletonList(metadata(file).toString())));
        }
        return answer(404, "{}", noHeaders);
    }

    /**
     * Paths resolve against the local file system, so their case matters wherever the file
     * system's does, unlike Dropbox, whose path lookups ignore case.
     */
    private File file(String path) {
        return path.isEmpty() ? root : new File(root, path);
    }

    private void list(File folder, boolean recursive, ArrayNode entries) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            entries.add(metadata(file));
            if (recursive && file.isDirectory())
                list(file, true, entries);
        }
    }

    private ObjectNode metadata(File file) {
        String path = file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        ObjectNode entry = json.createObjectNode();
        entry.put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(path.hashCode()))
                .put("path_lower", path.toLowerCase()).put("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format("%015x", file.lastModified())).put("size", file.length());
        }
        return entry;
    }

    private Response notFound() {
        return answer(409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}",
                Collections.<String, List<String>>emptyMap());
    }

    private static Response answer(int status, String body, Map<String, List<String>> headers) {
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }
}
