/*
 * Holds one feature entry of a license, read from an XML element, and checks a requesting License
 * against it. The constructor walks the element's child elements once, filling fields from the
 * tags it recognises and throwing SlicException on malformed numbers or dates. The host id,
 * properties and logger fall back to or come from the owning LicenseEntry. validate applies the
 * checks chosen by a bit mask in LicenseOptions and returns 0, or the negative code of the first
 * check that fails. The host match is worked out at most once and then cached.
 */
package com.lanretro.slic;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class FeatureLicense extends LicenseBase {
    /**
     * Kept after construction so getProperty can look up child elements by name later.
     */
    private Element element = null;

    private LicenseEntry entry = null;

    private LicenseLogger logger = null;

    /**
     * hostChecked and hostMatched cache the outcome of verifyHost, so the host comparison runs at
     * most once per instance.
     */
    private boolean hostChecked = false;

    private boolean hostMatched = false;

    private boolean flagged = false;

    /**
     * NaN means no version element was given; in validate both NaN comparisons are false, so the
     * version check passes.
     */
    private double version = Double.NaN;

    /**
     * Zero means unset, because parsing rejects any value of zero or below. validate checks it
     * only when there is no end date.
     */
    private int duration = 0;

    /**
     * Long.MAX_VALUE stands for the unlimited keyword, and negative parsed values are clamped to
     * zero.
     */
    private long meterCount = 0L;

    private Date startDate = null;

    private Date endDate = null;

    private HostId hostId = null;

    private VersionInfo secondaryValue = null;

    private VersionInfo primaryValue = null;

    private String featureName = null;

    private String label = null;

    /**
     * Decoded message texts, indexed by fixed positions in the log calls and exception messages
     * below.
     */
    private static final String[] strings;

    // Message texts are stored XOR-encoded and decoded once at class load.
    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Position pos is XORed with key[pos % 5], so the five-character key repeats along longer
        // strings.
        final char[] key = { 43, 101, 35, 33, 58 };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            // Interned so that equal decoded texts share one String instance.
            strings[index] = new String(chars).intern();
        }
    }

    /**
     * Returns the cached result after the first call. hostChecked is set before matching, so a
     * later call never repeats the match. A HostId whose inner value is null counts as matching
     * any host.
     */
    private final boolean verifyHost() {
        if (!this.hostChecked) {
            this.hostChecked = true;
            if (null == this.hostId) hostId = this.entry.getHostId();
            if (null == hostId.getHostId()) {
                this.hostMatched = true;
                return true;
            }
            this.hostMatched = HostMatcher.matchesHost(this.hostId, this.logger);
        }
        return this.hostMatched;
    }
    /**
     * A child element with the given tag name takes precedence; only when the feature element has
     * none is the owning entry asked.
     */
    final String getProperty(String name) throws SlicException {
        final Element optionElement = XmlAttributes.getChildElement(element, name);
        if (null != optionElement) return XmlAttributes.getText(optionElement, logger);
        return entry.getProperty(name);
    }
    final boolean isFlagged() {
        return this.flagged;
    }
    /**
     * Tags are compared in a fixed order, and each recognised tag breaks out of the switch.
     * Unknown tags are ignored, and non-element nodes such as text fall outside the switch. If a
     * tag repeats, the last occurrence overwrites the earlier value.
     */
    FeatureLicense(Element element, LicenseEntry entry) throws SlicException {
        this.element = element;
        this.entry = entry;
        logger = entry.getLogger();
        final NodeList nl = element.getChildNodes();
        final int nListLength = nl.getLength();
        for (int i = 0; i < nListLength; i++) {
            Node node = nl.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if (nodeElement.getTagName().equals(ElementNames.FEATURE_NAME)) {
                        featureName = XmlAttributes.getText(nodeElement, logger);
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.HOST_ID)) {
                        hostId = new HostId(XmlAttributes.getText(nodeElement, logger), logger);
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.SECONDARY_VALUE)) {
                        secondaryValue = new VersionInfo(XmlAttributes.getText(nodeElement, logger), logger);
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.PRIMARY_VALUE)) {
                        primaryValue = new VersionInfo(XmlAttributes.getText(nodeElement, logger), logger);
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.VERSION)) {
                        String tmpString = XmlAttributes.getText(nodeElement, logger);
                        boolean gotError = false;
                        try {
                            // For example "2.5" gives 2.5, while "abc" sets gotError and the
                            // constructor throws.
                            version = Double.parseDouble(tmpString);
                        } catch (final NumberFormatException e) {
                            gotError = true;
                        }
                        if (gotError) {
                            logger.logp(Level.INFO, this.toString(), strings[18], strings[15] + tmpString
                                    + strings[21]);
                            throw new SlicException(
                                    -2147483627,
                                    strings[15] + tmpString + strings[17]
                                            + strings[22]);
                        }
                        break;
                    }
                    if (nodeElement.getTagName().equals(TemporaryLicenseManager.SLIC_METER_COUNT)) {
                        String tmpString = XmlAttributes.getText(nodeElement, logger);
                        // Blank or null text is reduced to "", which parseLong then rejects unless
                        // it equals the unlimited keyword.
                        if (null == tmpString || 0 == tmpString.trim().length()) tmpString = ""; // (This is a special case for
                                                                                                 // an empty element)
                        boolean gotError = false;
                        if (ElementNames.UNLIMITED.equals(tmpString)) {
                            meterCount = Long.MAX_VALUE;
                        } else {
                            try {
                                meterCount = Long.parseLong(tmpString);
                            } catch (final NumberFormatException e) {
                                gotError = true;
                            }
                            // Long.parseLong("-5") gives -5, which is stored as 0. A failed parse
                            // leaves the earlier value unchanged, and the throw below follows.
                            if (meterCount < 0) meterCount = 0;
                        }
                        if (gotError) {
                            logger.logp(Level.WARNING, this.toString(), strings[18], strings[19] + tmpString);
                            throw new SlicException(-2147483627, strings[19] + tmpString);
                        }
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.DURATION)) {
                        String tmpString = XmlAttributes.getText(nodeElement, logger);
                        boolean gotError = false;
                        try {
                            duration = Integer.parseInt(tmpString);
                            // Only a positive integer is accepted, so "0" and "-3" both fail just
                            // like non-numeric text.
                            if (duration <= 0) gotError = true;
                        } catch (final NumberFormatException e) {
                            gotError = true;
                        }
                        if (gotError) {
                            logger.logp(Level.WARNING, this.toString(), strings[18], strings[23] + tmpString);
                            throw new SlicException(-2147483627, strings[23] + tmpString);
                        }
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.START_DATE)) {
                        try {
                            // A fixed suffix from the table is appended to the element text before
                            // it is parsed with the shared format; the end date below uses a
                            // different suffix.
                            startDate = SlicConstants.dateTimeFormat.parse(XmlAttributes.getText(nodeElement, logger) + strings[14]);
                        } catch (final ParseException e) {
                            logger.logp(Level.WARNING, this.toString(), strings[18], strings[20]
                                    + XmlAttributes.getText(nodeElement, logger));
                            throw new SlicException(-2147483627, strings[20]
                                    + XmlAttributes.getText(nodeElement, logger));
                        }
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.END_DATE)) {
                        try {
                            endDate = SlicConstants.dateTimeFormat.parse(XmlAttributes.getText(nodeElement, logger) + strings[13]);
                        } catch (final ParseException e) {
                            logger.logp(Level.WARNING, this.toString(), strings[18], strings[16]
                                    + XmlAttributes.getText(nodeElement, logger));
                            throw new SlicException(-2147483627, strings[16]
                                    + XmlAttributes.getText(nodeElement, logger));
                        }
                        break;
                    }
                    if (nodeElement.getTagName().equals(ElementNames.FLAG)) {
                        flagged = true;
                    }
                    break;
            } // switch
        }
    }
    /**
     * Checks run in a fixed order: feature name (0x20), end date (0x1), start date (0x2), host
     * (0x4), version (0x8), entry validity (0x10). The first failing check returns its code. Any
     * option outside 0 to 63 is rejected before any check runs.
     */
    int validate(License license, LicenseOptions options) {
        final int option = options.getOption();
        if (option < 0 || (option > 63)) {
            logger.logp(Level.SEVERE, this.toString(), strings[3], strings[4] + option);
            return -2147483644;
        }
        if ((0x20 & option) != 0) {
            if (!license.getFeatureName().equals(featureName)) {
                logger.logp(Level.INFO, this.toString(), strings[3], strings[2] + license.getFeatureName()
                        + strings[1] + featureName);
                return -2147483629;
            }
        }
        if ((0x1 & option) != 0) {
            if (null != endDate) {
                // The comparison is against the current clock, so the same license can pass now
                // and fail later.
                if (endDate.before(new Date(System.currentTimeMillis()))) {
                    logger.logp(Level.INFO, this.toString(), strings[3], strings[7] + endDate.toString());
                    return -2147483626;
                }
            } else {
                // A duration with no end date fails the expiry check.
                if (duration > 0) {
                    logger.logp(Level.WARNING, this.toString(), strings[3], strings[5]);
                    return -2147483628;
                }
            }
        }
        if ((0x2 & option) != 0) {
            if (null != startDate) {
                if (startDate.after(new Date(System.currentTimeMillis()))) {
                    logger.logp(Level.INFO, this.toString(), strings[3], strings[8] + startDate.toString());
                    return -2147483628;
                }
            }
        }
        if ((0x4 & option) != 0) {
            // This fills hostId from the entry as well, so later getHostId calls return it. If the
            // entry also has none, the host check is skipped.
            if (null == hostId) hostId = entry.getHostId();
            if (null != hostId) {
                if (!verifyHost()) {
                    logger.logp(Level.INFO, this.toString(), strings[3], strings[11] + hostId.toString()
                            + strings[9]);
                    return -2147483630;
                }
            }
        }
        if ((0x8 & option) != 0) {
            if (version > 0) {
                // The requested version is parsed as a double. For example, a request for "3.0"
                // against a feature version of 2.5 fails.
                if (Double.parseDouble(license.getVersion()) > version) {
                    logger.logp(Level.INFO, this.toString(), strings[3], strings[12] + license.getVersion() + "\n"
                            + strings[6] + version);
                    return -2147483625;
                }
            } else if (version < 0) {
                logger.logp(Level.INFO, this.toString(), strings[3], strings[0] + version);
                return -2147483625;
            }
        }
        if ((0x10 & option) != 0) {
            if (!entry.isValid()) {
                logger.logp(Level.INFO, this.toString(), strings[3], strings[10]);
                return -2147483627;
            }
        }
        return 0;
    }
    /**
     * With no end date the feature never expires; a duration alone does not count here.
     */
    final boolean isExpired() {
        if (null == endDate) return false;
        return endDate.before(new Date(System.currentTimeMillis()));
    }

    final void setLabel(String s) {
        this.label = s;
    }

    final String getLabel() {
        return this.label;
    }

    final long getMeterCount() {
        return this.meterCount;
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored date.
     */
    final Date getEndDate() {
        if (null != this.endDate) {
            return new Date(this.endDate.getTime());
        }
        return null;
    }

    /**
     * Returns a copy as well, so the stored start date cannot be changed through the result.
     */
    final Date getStartDate() {
        if (null != this.startDate) {
            return new Date(this.startDate.getTime());
        }
        return null;
    }

    final VersionInfo getPrimaryValue() {
        return this.primaryValue;
    }

    final VersionInfo getSecondaryValue() {
        return this.secondaryValue;
    }

    final String getFeatureName() {
        return this.featureName;
    }

    final double getVersion() {
        return this.version;
    }

    final HostId getHostId() {
        return this.hostId;
    }

}
