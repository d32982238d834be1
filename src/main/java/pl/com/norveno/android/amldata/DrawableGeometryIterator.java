/*
 * Turns the rows of an already prepared SQLite statement into drawable geometries. Each row
 * supplies a rule index, a WKB geometry and, optionally, a WKB centroid, a label text and a
 * rotation. next() decodes the geometry, crops it with the shared GeometryCropContext and attaches
 * a label when the centroid passes the visibility and uniqueness tests. hasNext() advances the
 * statement once per element and caches the answer, and next() clears that cache. The statement is
 * closed once the rows run out or when cleanup() is called. Failures are logged, set hasError and
 * make next() return null, so callers must expect null elements.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jsqlite.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class DrawableGeometryIterator implements Iterator<GeometryWithLabelRow> {

    private static final String TAG = DrawableGeometryIterator.class.getSimpleName();

    public static final int INVALID_COLUMN_INDEX = -1;

    /**
     * Column positions the caller's query must follow. Only the rule index and the geometry are
     * always read; the other three are read only when a centroid is present.
     */
    private static final int RULE_IDX_COLUMN_IDX = 0;
    private static final int GEOMETRY_COLUMN_IDX = 1;
    private static final int CENTROID_COLUMN_IDX = 2;
    private static final int LABEL_COLUMN_IDX = 3;
    private static final int ROTATION_COLUMN_IDX = 4;

    /**
     * When true, a label is kept only if its centroid lies inside the unbuffered view extent.
     */
    private boolean checkCentroid = true;

    /**
     * Label texts already handed out, consulted only when uniqueLabelsOnly is set; it only grows
     * while the iterator lives.
     */
    private final Set<String> uniqueLabelSet;

    /**
     * nextChecked records that step() was already called for the pending row, so repeated
     * hasNext() calls do not skip rows; hasNext holds that step's result.
     */
    protected boolean nextChecked = false;
    protected boolean hasNext = false;
    protected boolean hasError = false;

    protected Stmt stmt;
    protected WKBReader wkbReader;

    protected LayerVector.LayerVectorType layerVectorType;
    protected GeometryCropContext geometryCropContext;

    private boolean uniqueLabelsOnly;

    public DrawableGeometryIterator(Stmt stmt, LayerVector.LayerVectorType layerVectorType, GeometryCropContext geometryCropContext, boolean uniqueLabelsOnly) {
        uniqueLabelSet = new HashSet<String>();
        // The reader builds every decoded geometry with packed coordinate sequences from this
        // factory.
        GeometryFactory factory = new GeometryFactory(new PackedCoordinateSequenceFactory());
        this.wkbReader = new WKBReader(factory);
        this.stmt = stmt;
        this.layerVectorType = layerVectorType;
        // Line layers and a null layer type skip the centroid test, so their labels are kept
        // wherever the centroid lies.
        checkCentroid = layerVectorType != null
                && !layerVectorType.equals(LayerVector.LayerVectorType.LINE);
        this.geometryCropContext = geometryCropContext;
        this.uniqueLabelsOnly = uniqueLabelsOnly;
    }

    @Override
    public boolean hasNext() {
        if (!nextChecked) {
            try {
                hasNext = stmt.step();
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Error checking for next record");
                hasNext = false;
                hasError = true;
            }
            nextChecked = true;
            // After exhaustion stmt becomes null, but nextChecked stays set, so later hasNext()
            // calls return false without touching the statement.
            if (!hasNext) {
                this.cleanup();
            }
        }

        return hasNext;
    }

    @Override
    public void remove() {
    }

    /**
     * Calling this repeatedly is harmless: stmt is nulled after the first close, so hasNext(),
     * callers and finalize() together close it at most once.
     */
    public synchronized void cleanup() {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Error closing statement!");
                hasError = true;
            }

            stmt = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        this.cleanup();
        super.finalize();
    }

    public boolean hasError() {
        return hasError;
    }

    /**
     * Can return null even after hasNext() was true: when the row has no geometry, when cropping
     * removes it, or when an exception is caught. Callers should skip nulls and check hasError()
     * afterwards.
     */
    @Override
    public GeometryWithLabelRow next() {
        GeometryWithLabelRow geometryRow = null;

        if (!nextChecked) {
            hasNext();
        }

        if (!hasNext) {
            throw new IllegalStateException("Tried to access next() after last element");
        }

        // Cleared before decoding, so the next hasNext() advances past this row even if decoding
        // below fails.
        nextChecked = false;
        try {
            // filter out rows without geometry attribute
            if (stmt.column_bytes(GEOMETRY_COLUMN_IDX) != null) {

                Geometry geometry = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(GEOMETRY_COLUMN_IDX)));
                geometry = geometryCropContext.getCroppedGeometry(geometry);

                if (geometry != null) {
                    int ruleIndex = stmt.column_int(RULE_IDX_COLUMN_IDX);

                    GeometryLabel geomLabel = null;

                    // without a centroid column or value no label is created
                    if (stmt.column_count() > CENTROID_COLUMN_IDX
                            && stmt.column_bytes(CENTROID_COLUMN_IDX) != null) {

                        Point centroidPoint = (Point) wkbReader.read(new ByteArrayInStream(stmt.column_bytes(CENTROID_COLUMN_IDX)));

                        // Tested against the extent without the edge margin, so a geometry kept
                        // inside the buffer zone can still lose its label.
                        boolean labelInVisibleExtent = !checkCentroid
                                || geometryCropContext
                                    .getExtentGeomEnvelopeNoBuffer()
                                    .contains(centroidPoint.getCoordinate());

                        if (labelInVisibleExtent) {
                            String labelText = stmt.column_string(LABEL_COLUMN_IDX);

                            if (labelText != null && !labelText.isEmpty()) {
                                // Remove carriage return characters from the label text
                                labelText = labelText.replace("\r", "");

                                // Uniqueness is checked after carriage returns are removed, so
                                // texts differing only by them count as one. For labels A, A, B
                                // only the first and third rows get a label, while all three keep
                                // their geometry.
                                if (uniqueLabelsOnly) {
                                    if (!uniqueLabelSet.contains(labelText)) {
                                        uniqueLabelSet.add(labelText);
                                        geomLabel = new GeometryLabel(labelText, centroidPoint.getCoordinate(), stmt.column_int(ROTATION_COLUMN_IDX));
                                    }
                                } else {
                                    geomLabel = new GeometryLabel(labelText, centroidPoint.getCoordinate(), stmt.column_int(ROTATION_COLUMN_IDX));
                                }
                            }
                        } // else - label outside of visible extent; skipping
                    } // else - no geometry centroid; skipping label
                    geometryRow = new GeometryWithLabelRow(geometry, ruleIndex, geomLabel);
                } // if geometry null (ie. outside view extent) return null
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error accessing geometry database");
            hasError = true;
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing geometry");
            hasError = true;
        } catch (IOException e) {
            Log.e(TAG, "IO error reading geometry");
            hasError = true;
        } catch (TopologyException e) {
            Log.e(TAG, "Topology exception, ignoring geometry");
        }

        return geometryRow;
    }

    /**
     * Feeds a byte array to WKBReader. Each read() copies exactly buf.length bytes from the
     * current position and advances it, so the reader's successive reads walk through the blob in
     * order.
     */
    protected static class ByteArrayInStream implements InStream {
        byte[] buffer;
        int position;

        public ByteArrayInStream(byte[] buffer) {
            this.buffer = buffer;
        }

        @Override
        public void read(byte[] buf) throws IOException {
            int numToRead = buf.length;
            System.arraycopy(this.buffer, this.position, buf, 0, numToRead);
            position += numToRead;
        }
    }
}
