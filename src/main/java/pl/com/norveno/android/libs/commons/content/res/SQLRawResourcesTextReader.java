package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads SQL scripts stored as raw resources, one statement per line.
 */
public class SQLRawResourcesTextReader {

    private final Resources resources;
    private final String encoding;

    /**
     * @param resources resources holding the raw files
     * @param encoding  charset name of the raw files, e.g. "UTF-8"
     */
    public SQLRawResourcesTextReader(Resources resources, String encoding) {
        this.resources = resources;
        this.encoding = encoding;
    }

    /**
     * Reads the raw resource as text and returns its lines in order. Lines that are empty or hold
     * only whitespace are skipped, so each returned line can be executed as a statement.
     *
     * @param rawResId id of the raw resource, e.g. R.raw.create_tracklog_db
     * @throws IllegalStateException when the resource cannot be read or the encoding is not
     *                               supported (wrapping the IOException)
     * @throws Resources.NotFoundException when there is no such resource
     */
    public List<String> readLines(int rawResId) {
        List<String> lines = new ArrayList<>();
        InputStream input = resources.openRawResource(rawResId);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, encoding));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read raw resource " + rawResId, e);
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
                // nothing more can be done
            }
        }
        return lines;
    }
}
