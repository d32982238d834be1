package pl.com.norveno.android.tileproviders.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * The labels of a layer query, by rule index; rules without an entry have no label.
 */
public class AMLRendererLabelParam {

	private final Map<Integer, AMLRendererLabelSingleParam> labelParams =
			new TreeMap<Integer, AMLRendererLabelSingleParam>();

	public void addLabelParam(int ruleIndex, AMLRendererLabelSingleParam labelParam) {
		labelParams.put(ruleIndex, labelParam);
	}

	public Map<Integer, AMLRendererLabelSingleParam> getLabelParams() {
		return labelParams;
	}
}
