package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of a label: literal texts and attribute values, joined in order.
 */
public class LabelContent {

	public static class Part {
		public final String value;
		/** True when value names an attribute, false when it is literal text. */
		public final boolean attribute;

		Part(String value, boolean attribute) {
			this.value = value;
			this.attribute = attribute;
		}
	}

	private final List<Part> parts = new ArrayList<Part>();

	void addText(String text) {
		parts.add(new Part(text, false));
	}

	void addAttribute(String attribute) {
		parts.add(new Part(attribute, true));
	}

	public List<Part> getParts() {
		return parts;
	}
}
