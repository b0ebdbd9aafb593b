package com.lanretro.slic;

import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.lanretro.xml.XmlSerializer;

/**
 * One License element: its attributes, host id and feature grants.
 */
final class LicenseEntry {
	private final Element element;

	private final LicenseLogger logger;

	private final LinkedList<FeatureLicense> features = new LinkedList<FeatureLicense>();

	private final HostId hostId;

	private boolean resetVerify = false;

	private LicenseStore store = null;

	/**
	 * Host id and features are read once here; later changes to the element do not reach them.
	 */
	LicenseEntry(Element element, LicenseLogger logger) throws SlicException {
		this.element = element;
		this.logger = logger;
		Element host = XmlAttributes.getChildElement(element, ElementNames.HOST_ID);
		// A missing HostId element and a blank one both leave the entry bound to no host.
		hostId = new HostId(null == host ? null : XmlAttributes.getText(host, logger), logger);
		for (Node n = element.getFirstChild(); null != n; n = n.getNextSibling()) {
			// Only direct children count: a Feature nested deeper is not a grant of this entry.
			if (Node.ELEMENT_NODE == n.getNodeType() && ElementNames.FEATURE.equals(((Element) n).getTagName())) {
				// Each grant receives this entry as its owner.
				features.add(new FeatureLicense((Element) n, this));
			}
		}
	}

	/**
	 * @return the attribute's value, "" when it is absent.
	 */
	final String getAttribute(String name) throws SlicException {
		return element.getAttribute(name);
	}

	final LinkedList<FeatureLicense> getFeatures() {
		return this.features;
	}

	final HostId getHostId() {
		return this.hostId;
	}

	final LicenseLogger getLogger() {
		return this.logger;
	}

	/**
	 * @return the text of the child element of that name, or null.
	 */
	final String getProperty(String name) throws SlicException {
		Element child = XmlAttributes.getChildElement(element, name);
		return null == child ? null : XmlAttributes.getText(child, logger);
	}

	/**
	 * @return true if the entry has a serial id, a fulfillment id and a
	 *         feature.
	 */
	final boolean isValid() {
		// A missing or empty SerialId or FulfillmentId makes the entry invalid, even with
		// features.
		return 0 < element.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID).length()
				&& 0 < element.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID).length()
				&& !features.isEmpty();
	}

	/**
	 * @return true if every feature has expired.
	 */
	final boolean isStale() {
		// With no features the loop never runs, so an entry without grants counts as stale.
		for (FeatureLicense f : features) {
			if (!f.isExpired()) {
				return false;
			}
		}
		return true;
	}

	final boolean isDisabled() {
		// Only presence counts: <Disabled/> and <Disabled>false</Disabled> both disable the entry.
		return null != XmlAttributes.getChildElement(element, ElementNames.DISABLED);
	}

	final void setResetVerify(boolean resetVerify) {
		this.resetVerify = resetVerify;
	}

	/**
	 * @return true if the entry was loaded with resetVerify.
	 */
	final boolean isRemovable() {
		// False until setResetVerify(true) is called.
		return this.resetVerify;
	}

	final void setStore(LicenseStore store) {
		this.store = store;
	}

	/**
	 * @param escape
	 *            whether to write &amp;, &lt; and &gt; as entity references.
	 * @return the element as XML text.
	 */
	final String toXml(boolean escape) {
		String xml = XmlSerializer.serialize(element);
		if (escape) {
			// "&" is replaced first; doing it later would turn each "&lt;" just written into
			// "&amp;lt;".
			xml = xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		return xml;
	}
}
