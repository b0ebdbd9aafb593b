package com.lanretro.slic;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A visitor responsible for updating license nodes.
 * 
 */
class XmlLicenseUpdater {
	private String value = "1";
	private NodeList nodes = null;
	private Element[] templateElements = null;
	private Element[] valueElements = null;
	private Document document = null;
	private LicenseLogger logger = null;

	/**
	 * Configure the visitor.
	 * 
	 * @param nodes
	 *            nodes which will be replaced by a timestamp and an expiry
	 *            date.
	 * @param templateElements
	 *            elements whose first child will be replaced with text.
	 * @param valueElements
	 *            elements which will have their value set.
	 * @param logger
	 *            logger passed on when reading offsets.
	 * @throws SlicException
	 *             if <code>templateElements</code> is empty.
	 */
	XmlLicenseUpdater(NodeList nodes, Element templateElements[],
			Element[] valueElements, LicenseLogger logger) throws SlicException {
		this.nodes = nodes;
		this.templateElements = templateElements;
		this.valueElements = valueElements;
		if (templateElements.length <= 0) {
			throw new SlicException(-2147483627);
		}
		document = templateElements[0].getOwnerDocument();
		this.logger = logger;
	}

	/**
	 * Set value elements, expire nodes, and replace the first child of
	 * template elements with text.
	 * 
	 * @throws SlicException
	 *             if update fails.
	 */
	final void update() throws SlicException {
		setNodeValues();
		expireNodes();
		replaceWithText();
	}

	/**
	 * Set text value of specified elements to <code>value</code>.
	 */
	private final void setNodeValues() {
		for (Element e : valueElements) {
			e.getFirstChild().setNodeValue(value);
		}
	}

	/**
	 * Expire the nodes, from last to first.
	 * 
	 * @throws SlicException
	 *             if an error occurs reading the offset of a node.
	 */
	private final void expireNodes() throws SlicException {
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
			expireElement((Element) nodes.item(i));
		}
	}

	/**
	 * Append a timestamp to the specified node.
	 * 
	 * @param node
	 *            - Node to append timestamp under.
	 * @param time
	 *            - current time in milliseconds
	 */
	private final void appendTimestamp(Node node, long time) {
		String timestamp = SlicConstants.dateFormat.format(new Date(time));
		Element timeStamp = document.createElement(ElementNames.timestamp);
		timeStamp.appendChild(document.createTextNode(timestamp));
		node.appendChild(timeStamp);
	}
	
	/**
	 * Append a future date (of the specified offset from the supplied
	 * time) to the specified node.
	 * 
	 * @param node
	 *            - Node to append timestamp under.
	 * @param time
	 *            - current time in milliseconds
	 * @param offsetDays
	 *            - Offset in days from the current time.
	 */
	private final void appendFutureDate(Node node, long time, int offsetDays) {
		String futureDate = SlicConstants.dateFormat.format(new Date(time
				+ (offsetDays * (1000L * 60 * 60 * 24))));
		Element eFutureDate = document.createElement(ElementNames.expiryDate);
		eFutureDate.appendChild(document.createTextNode(futureDate));
		node.appendChild(eFutureDate);
	}

	/**
	 * Adjust expiry of specified element.
	 * 
	 * A timestamp and an expiry date, offset by the number of days read from
	 * the element, are appended to the element's parent, and the element is
	 * then removed.
	 * 
	 * @param e
	 *            - Element to expire.
	 * @throws SlicException
	 */
	private final void expireElement(Element e) throws SlicException {		
		long time = System.currentTimeMillis();
		Node parent = e.getParentNode();
		appendTimestamp(parent, time);
		int days = Integer.parseInt(XmlAttributes.getOffset(e, logger));
		appendFutureDate(parent, time, days);
		parent.removeChild(e);
	}

	/**
	 * Replace the first child of each template element with a text node.
	 */
	private final void replaceWithText() {
		for (Element element : templateElements) {
			element.replaceChild(document.createTextNode(ElementNames.replacementText),
					element.getFirstChild());
		}
	}
}
