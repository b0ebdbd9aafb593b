package com.lanretro.slic;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads child elements and text of licence elements.
 */
final class XmlAttributes {
	private XmlAttributes() {
	}

	/**
	 * The first child element with the given tag, or null.
	 */
	static Element getChildElement(Element element, String name) {
		// Direct children only; when a tag repeats, the first one wins.
		for (Node n = element.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (Node.ELEMENT_NODE == n.getNodeType() && name.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The trimmed text of the element.
	 * 
	 * @throws SlicException
	 *             if the element is null.
	 */
	static String getText(Element element, LicenseLogger logger) throws SlicException {
		if (null == element) {
			// -2147483644 is 0x80000004, a negative status, so isFailure holds for it.
			throw new SlicException(-2147483644);
		}
		// getTextContent joins the text of all descendants, so nested markup is flattened before
		// trimming.
		return element.getTextContent().trim();
	}

	/**
	 * The text of an offset element: its number of days.
	 */
	static String getOffset(Element element, LicenseLogger logger) throws SlicException {
		// No number check happens here; "ten" is returned as it stands.
		return getText(element, logger);
	}
}
