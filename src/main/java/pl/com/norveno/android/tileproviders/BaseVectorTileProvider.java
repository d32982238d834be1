package pl.com.norveno.android.tileproviders;

import android.content.res.Resources;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.StyleSet;

/**
 * Draws vector map layers in their styles through AMLTileRenderer: the geometries layer by layer,
 * then the labels of all layers on top.
 */
public class BaseVectorTileProvider implements MapLayerStyleHolder {

	/**
	 * One drawing job; cancelling it stops the drawing at the next row.
	 */
	public static class VectorWorkerTask {
		private volatile boolean cancelled = false;

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	private final List<MapLayer> mapLayers;
	private final Map<Integer, List<Rule>> rulesByMapLayer = new HashMap<Integer, List<Rule>>();
	private final AMLTileRenderer renderer = new AMLTileRenderer();

	/**
	 * @param mapLayers vector map layers with their layer data loaded, bottom layer first
	 * @param helper finds the fonts of the styles
	 */
	public BaseVectorTileProvider(List<MapLayer> mapLayers, MetaDatabaseHelper helper) {
		this.mapLayers = mapLayers;
		for (MapLayer mapLayer : mapLayers) {
			rulesByMapLayer.put(mapLayer.getId(), StyleSet.getInstance().getRules(mapLayer, helper));
		}
	}

	@Override
	public List<Rule> getStyleRulesForLayer(int mapLayerId) {
		List<Rule> rules = rulesByMapLayer.get(mapLayerId);
		return rules != null ? rules : new ArrayList<Rule>();
	}

	/**
	 * Draws on a canvas that shows the perspective's extent.
	 *
	 * @return false when the task was cancelled or a layer could not be read
	 */
	public boolean drawVectors(Canvas canvas, MapPerspective perspective, MapReferenceSystem mapReferenceSystem,
			VectorWorkerTask task) {
		MapExtent extent = perspective.getMapExtent();
		double resolution = perspective.getScaleResolution();
		int widthPx = (int) Math.round((extent.getMaxX() - extent.getMinX()) / resolution);
		int scale = (int) Math.min(Integer.MAX_VALUE, AMLTileRenderer.countScale(widthPx,
				Resources.getSystem().getDisplayMetrics().xdpi, extent, mapReferenceSystem));
		GeometryCropContext cropContext = new GeometryCropContext(extent, mapReferenceSystem);
		List<AMLGeometriesWithLabels> labels = new ArrayList<AMLGeometriesWithLabels>();
		try {
			for (MapLayer mapLayer : mapLayers) {
				LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
				List<Rule> rules = getStyleRulesForLayer(mapLayer.getId());
				DrawableGeometryIterator geometries = renderer.getGeometriesToDraw(resolution,
						mapReferenceSystem.getSRID(), perspective, rules, layerVector.getDataTableName(),
						layerVector, scale, cropContext);
				int saveCount = mapLayer.getOpacity() < MapLayer.OPACITY_OPAQUE
						? canvas.saveLayerAlpha(null, mapLayer.getOpacity() * 255 / MapLayer.OPACITY_OPAQUE)
						: canvas.save();
				try {
					renderer.drawVectorsOnBitmap(mapLayer.getId(), rules, labels, geometries, canvas,
							perspective, task);
				} finally {
					geometries.cleanup();
					canvas.restoreToCount(saveCount);
				}
			}
		} catch (AMLTileRenderer.DoNotContinueException e) {
			return false;
		}
		renderer.drawLabelsOnCanvas(canvas, perspective, labels, this);
		return true;
	}
}
