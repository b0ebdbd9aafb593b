package com.lanretro.slic.ipl;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * At a server response processing time object of this class serves as a collector
 * for the following two types of objects: client- and session-level errors.
 * If the same errors are located in both Session and Client errors
 * we do perform their merge into the final set during the response parsing
 * and store as a single instance.
 * Single fulfillment error object can be "related" to one up to several keys.
 */
final class FulfillmentCollector {
	/**
	 * The data collector for the {@link FulfillmentError} purposes.
	 */
	private Set<FulfillmentError>	errors				= new HashSet<FulfillmentError>();

    /**
     * Default serial numbers for errors that carry none.
     */
	private Set<String>				defaultSerials		= null;

	//
	//-------------- Static tools --------------------------
	//
	private final static String		messagePrefix		= decode("".toCharArray());

	// Restores a masked string constant with a rolling XOR key.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 55;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 19;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 35;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	private final boolean mergeInto(FulfillmentError e) {
		boolean result = false;

		if (null != e) {
			Set<String> eSerialNumbers = e.getSerialNumbers();
			for (FulfillmentError srcError : errors) {
				if (e.matches(srcError)) {
					Set<String> srcSerialNumbers = srcError.getSerialNumbers();
					srcSerialNumbers.addAll(eSerialNumbers);
					result = true;
					break;
				}
			}
		}

		return result;
	}

	private void addError(FulfillmentError e) {
		boolean errorMerged = mergeInto(e);
		if (!errorMerged) {
			errors.add(e);
		}
	}

    /**
     * Create instance of the collector without default set of serial
     * numbers
     */
    FulfillmentCollector() {
    	super();
    }

    /**
     * Create instance of the collector with default set of serial
     * numbers. Serial numbers are being set to the error Object in case
     * none are found for it in the response.
     * @param	defaultSerialNumbers	default set of serial numbers
     */
    FulfillmentCollector(Set<String> defaultSerialNumbers) {
        super();
        this.defaultSerials = defaultSerialNumbers;
    }

	/**
	 * Adds all existing errors to the list using error aggregation rules.
	 * 
	 * @param srcCollector collector whose errors are added
	 */
	void addAll(FulfillmentCollector srcCollector) {
		final Set<FulfillmentError> srcErrors = srcCollector.getErrors();
		for (FulfillmentError err : srcErrors) {
			if (null != err) {
				addError(err);
			}
		}
	}

	/**
	 * Parse the session and client nodes of Fulfillment response document
	 * and get information about any present errors.
	 */
	void addFromNodes(NodeList nodes) throws GeneralError {
		int length = nodes.getLength();

		for (int ix = 0; ix < length; ++ix) {
			DownloadError d = ErrorParser.parse((Element) nodes.item(ix));

			if (null == d) {
			} else if (d instanceof GeneralError) {
				throw (GeneralError) d;
			} else if (d instanceof FulfillmentError) {
				FulfillmentError err = (FulfillmentError) d;

				// Use default numbers set in case if numbers for the
				// error object were not specified explicitly in the server
				// response:
				Set<String> actualSerials = err.getSerialNumbers();
				if (0 == actualSerials.size()) {
					err.setSerialNumbers(defaultSerials);
				}

				addError(err);
			} else {
				StringBuffer msg = new StringBuffer(messagePrefix);
				msg.append(d.getClass().getSimpleName());
				throw new GeneralError(GeneralError.Reason.INTERNAL_ERROR, msg.toString());
			}
		}
	}

	final Set<FulfillmentError> getErrors() {
		return errors;
	}
}
