package pl.com.norveno.android.tileproviders.data;

import java.util.List;

import pl.com.norveno.android.sld.LabelContent;

/**
 * What the label of one rule is made of and how it is rotated: by an attribute when one is
 * named, otherwise by the fixed angle.
 */
public class AMLRendererLabelSingleParam {

	private final List<LabelContent> labelContents;
	private final float maxFixedRotation;
	private final String rotationAttribute;

	public AMLRendererLabelSingleParam(List<LabelContent> labelContents, float maxFixedRotation,
			String rotationAttribute) {
		this.labelContents = labelContents;
		this.maxFixedRotation = maxFixedRotation;
		this.rotationAttribute = rotationAttribute;
	}

	public List<LabelContent> getLabelContents() {
		return labelContents;
	}

	public float getMaxFixedRotation() {
		return maxFixedRotation;
	}

	/**
	 * Null when the rotation is fixed.
	 */
	public String getRotationAttribute() {
		return rotationAttribute;
	}
}
