package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.List;

/**
 * The outcome of SurveyImporter.syncSurveyFeatures: whether the features were stored, and the
 * layers some of whose values or columns did not fit the measurement layer and were cut.
 */
public class SurveySyncResult {
	private final boolean success;
	private final List<String> layersWithTrimmedAttributes;

	public SurveySyncResult(boolean success, List<String> layersWithTrimmedAttributes) {
		this.success = success;
		this.layersWithTrimmedAttributes = layersWithTrimmedAttributes;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Null when nothing was synchronized or it failed.
	 */
	public List<String> getLayersWithTrimmedAttributes() {
		return layersWithTrimmedAttributes;
	}
}
