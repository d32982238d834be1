package pl.com.norveno.android.libs.mapdata.osm;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Base of the readers of a TCloud package's XML definitions.
 */
public abstract class TCloudXmlReader {

	/**
	 * @throws IOException when the file is missing or is no definition of its kind
	 */
	public Object readFile(File file) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read " + file.getName() + ": " + e.getMessage(), e);
		}
		return read(root);
	}

	protected abstract Object read(Element root) throws IOException;

	/**
	 * The child elements of the name, in document order.
	 */
	protected static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && name.equals(child.getNodeName())) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * The trimmed text of the first child of the name, null when there is none or it is empty.
	 */
	protected static String childText(Element parent, String name) {
		List<Element> children = children(parent, name);
		if (children.isEmpty()) {
			return null;
		}
		String text = children.get(0).getTextContent().trim();
		return text.isEmpty() ? null : text;
	}

	protected static boolean childBoolean(Element parent, String name, boolean defaultValue) {
		String text = childText(parent, name);
		return text == null ? defaultValue : Boolean.parseBoolean(text);
	}

	protected static int childInt(Element parent, String name, int defaultValue) throws IOException {
		String text = childText(parent, name);
		try {
			return text == null ? defaultValue : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number in <" + name + ">: " + text);
		}
	}
}
