/*
 * Turns each row of a jsqlite statement into a drawable geometry without labels. Column 0 holds
 * WKB, which is decoded with JTS and cropped by the GeometryCropContext. An optional column 1
 * gives a style rule id. A row whose geometry is null, is cropped away, or fails to read still
 * counts as an element, and next() returns null for it, so callers must handle null.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import jsqlite.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class SimpleDrawableGeometryIterator extends DrawableGeometryIterator {

	private static final String TAG = SimpleDrawableGeometryIterator.class.getSimpleName();

	public SimpleDrawableGeometryIterator(Stmt stmt, LayerVector.LayerVectorType layerVectorType, GeometryCropContext geometryCropContext) {
		super(stmt, layerVectorType, geometryCropContext, false);
	}

	@Override
	public GeometryWithLabelRow next() {
		// Calls hasNext() if the caller has not done so since the previous next(), so the hasNext
		// field reflects the current row. Clearing nextChecked afterwards makes the following call
		// check again.
		if(!nextChecked) {
			hasNext();
		}
		if(!hasNext) {
			throw new IllegalStateException("Tried to access next() after last element");
		}
		nextChecked = false;
		try {
			// column 0: geometry, column 1 (optional): style rule id
			if (stmt.column_bytes(0) != null) {
				Geometry geometry = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(0)));
				geometry = geometryCropContext.getCroppedGeometry(geometry);
				if(geometry != null) {
					// Stays 0 when the query selects only the geometry column.
					int styleRuleId = 0;
					if (stmt.column_count() > 1) {
						styleRuleId = stmt.column_int(1);
					}

					return new GeometryWithLabelRow(geometry, styleRuleId, null);
				}
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error accessing geometry database");
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing geometry");
		} catch (IOException e) {
			Log.e(TAG, "IO error reading geometry");
		} catch (TopologyException e) {
			// throws in case of errors in geometries
			// vectors will be drawn without these geometries
			Log.e(TAG, "Topology exception, ignoring geometry");
		}
		return null;
	}
}
