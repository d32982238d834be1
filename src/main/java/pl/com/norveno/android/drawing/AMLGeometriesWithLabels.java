package pl.com.norveno.android.drawing;

import java.util.List;

/**
 * The labels collected while drawing one map layer, drawn after all layers.
 */
public class AMLGeometriesWithLabels {

	public final List<AMLLabelData> labelDataList;
	public final int mapLayerId;

	public AMLGeometriesWithLabels(List<AMLLabelData> labelDataList, int mapLayerId) {
		this.labelDataList = labelDataList;
		this.mapLayerId = mapLayerId;
	}
}
