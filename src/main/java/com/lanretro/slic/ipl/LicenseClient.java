/*
 * Sends license fulfillment requests to a server over one shared HTTPS connection and turns each
 * XML reply into entitlements and fulfillment errors. A caller validates a request with
 * validateRequest, splits its serial numbers into batches with createRequestArray, and passes the
 * batches to sendRequests. Each batch is built into a SOAP body, posted by exchange under a shared
 * lock, and its reply is parsed twice: once for entitlements and once, through a DOM, for client
 * and session errors that FulfillmentCollector merges. Connection settings live in static fields,
 * and setURL must run before any send, or exchange fails with INTERNAL_ERROR.
 */
package com.lanretro.slic.ipl;

import java.io.IOException;
import java.io.StringReader;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.lanretro.http.HttpsConnection;
import com.lanretro.xml.XmlUtil;

public final class LicenseClient {
	/**
	 * Filled once by the static initializer and read by index for messages, header values and the
	 * entitlement type prefix.
	 */
	private static final String	strings[];
	/**
	 * One parser shared by all callers; DocumentBuilder is not guaranteed thread-safe, so
	 * parseResponse synchronizes on it.
	 */
	private static DocumentBuilder		documentBuilder	= XmlUtil.newDocumentBuilder();
	private static final int			CONNECT_TIMEOUT_MS	= 15000;
	private static final int			READ_TIMEOUT_MS		= 30000;
	/**
	 * Maximum serial numbers per request; createRequestArray and partition must agree on it.
	 */
	private static final int			BATCH_SIZE			= 10;
	private static final Charset		DEFAULT_CHARSET		= Charset.forName(decode(prepare("")));

	private static int									connectTimeout	= CONNECT_TIMEOUT_MS;
	private static int									readTimeout		= READ_TIMEOUT_MS;
	private static Charset								charset			= DEFAULT_CHARSET;
	/**
	 * Serializes every use of connection, so one caller's request and its response cannot
	 * interleave with another caller's.
	 */
	private static final Object							lock			= new Object();
	private static HttpsConnection						connection		= null;
	/**
	 * Rebuilt by initHeaders whenever charset changes, because one entry embeds the charset name.
	 */
	private static String								headers[]		= null;
	private static Proxy								proxy			= Proxy.NO_PROXY;

	private static void initHeaders() {
		headers = new String[] {
			strings[9],
			strings[6]	+ charset.name(),
			strings[8],
			strings[7],
			strings[10],
			""
		};
	}

	/**
	 * Cuts fragmentCount - 1 full slices of BATCH_SIZE, then puts the remainder in a last slice;
	 * 23 keys with a count of 3 give [0,10), [10,20) and [20,23). A count larger than the keys can
	 * fill makes subList throw IndexOutOfBoundsException.
	 */
	private static List<Set<String>> partition(Set<String> keys, int fragmentCount) {
		List<String> keyList = new ArrayList<String>(keys);
		List<Set<String>> fragments = new ArrayList<Set<String>>();

		int from = 0;

		for (int fragm = 0; fragm < fragmentCount - 1; ++fragm, from += BATCH_SIZE) {
			fragments.add(new HashSet<String>(keyList.subList(from, from + BATCH_SIZE)));
		}
		fragments.add(new HashSet<String>(keyList.subList(from, keys.size())));

		return fragments;
	}

	private static final EntitlementType entitlementTypeOf(String key) {
		EntitlementType type;

		// A null key throws NullPointerException here, which parseEntitlementList reports as
		// SERVER_RESPONSE_INVALID.
		if (key.startsWith(strings[5])) {
			type = EntitlementType.SYMXML;
		} else {
			type = EntitlementType.STRING_KEY;
		}

		return type;
	}

	private static FulfillmentCollector parseFulfillments(Document doc, Set<String> serialNumbers) throws GeneralError {
		FulfillmentCollector errorList = new FulfillmentCollector(serialNumbers);

		// Client errors are added before session errors, so an error present in both keeps the
		// client-level instance and gains the session copy's serial numbers.
		NodeList clientErrs = doc.getElementsByTagName(XmlTagNames.clientTag);
		NodeList sessionErrs = doc.getElementsByTagName(XmlTagNames.sessionTag);

		if (null != clientErrs) {
			errorList.addFromNodes(clientErrs);
		}
		if (null != sessionErrs) {
			errorList.addFromNodes(sessionErrs);
		}

		return errorList;
	}

	private static ContactInfoWriter buildRequestXml(
			Request request, CompanyInfo companyInfo, TechnicalContactInfo techContactInfo) throws GeneralError {
		ContactInfoWriter xml = new ContactInfoWriter();

		xml.addSource(request.getSourceType());
		xml.addSet(request.getSerialNumbers());
		xml.addLocale(request.getLocale());
		xml.addKeywords(request.getProductIDs());
		xml.addVersion();
		xml.addTechnicalContact(techContactInfo);
		xml.addCompanyInfo(companyInfo);
		try {
			// Runs after every add call, so the wrapped body holds all the parts above; a
			// SOAPException becomes INTERNAL_ERROR.
			xml.wrapInSoapBody();
		} catch (SOAPException e) {
			throw new GeneralError(GeneralError.Reason.INTERNAL_ERROR, e);
		}

		return xml;
	}

	private static String exchange(String requestXml) throws GeneralError {
		String response;

		if (null == connection) {
			throw new GeneralError(GeneralError.Reason.INTERNAL_ERROR, strings[11]);
		}

		// A connect failure is reported as SERVER_CONNECTION_FAILURE and a read failure as
		// SERVER_COMMUNICATION_FAILURE.
		synchronized (lock) {
			try {
				connection.connect(requestXml);
			} catch (IOException e) {
				throw new GeneralError(GeneralError.Reason.SERVER_CONNECTION_FAILURE, e);
			}
			try {
				response = connection.readResponse();
			} catch (IOException e) {
				throw new GeneralError(GeneralError.Reason.SERVER_COMMUNICATION_FAILURE, e);
			}
		}  // synchronized

		return response;
	}

	public static void setConnectTimeout(int timeout) {
		// The field is always stored, so a later setURL picks it up; an existing connection is
		// also updated under the lock.
		connectTimeout = timeout;

		if (null != connection) {
			synchronized (lock) {
				connection.setConnectTimeout(connectTimeout);
			}
		}
	}

	public static void setReadTimeout(int readTimeout) {
		// The parameter shadows the field, so the connection call below uses the parameter, which
		// holds the same value.
		LicenseClient.readTimeout = readTimeout;

		if (null != connection) {
			synchronized (lock) {
				connection.setReadTimeout(readTimeout);
			}
		}
	}

	public static void setURL(URL url) throws GeneralError {
		synchronized (lock) {
			// Builds a fresh connection from the current timeouts, proxy, charset and headers, so
			// setters called earlier take effect here.
			connection = new HttpsConnection(url, connectTimeout, readTimeout, proxy, SslSocketFactoryHolder.getSocketFactory());
			connection.setRequestCharset(charset);
			connection.setResponseCharset(charset);
			connection.setExtraHeaders(headers);
		}
	}

	public static URL getURL() {
		URL url = null;
		if (null != connection) {
			url = connection.getUrl();
		}
		return url;
	}

	public static void setProxy(Proxy proxy) {
		LicenseClient.proxy = proxy;

		if (null != connection) {
			synchronized (lock) {
				connection.setProxy(LicenseClient.proxy);
			}
		}
	}

	public static Request[] createRequestArray(Request request) {
		Set<String> serialNumbers = request.getSerialNumbers();
		final int serNumbCount = serialNumbers.size();
		// Rounds up; 25 serial numbers give 24 / 10 + 1 = 3 requests of 10, 10 and 5. An empty set
		// gives -1 / 10 + 1 = 1, because Java integer division truncates toward zero.
		final int reqCount = (serNumbCount - 1) / BATCH_SIZE + 1;
		Request[] requests = new Request[reqCount];

		if (BATCH_SIZE < serNumbCount) {
			Set<String> productIDs = request.getProductIDs();
			Locale locale = request.getLocale();
			RequestSourceType sourceType = request.getSourceType();
			List<Set<String>> serialNumberFragments = partition(serialNumbers, reqCount);
			int iReq = 0;

			for (Set<String> nextSerSubset : serialNumberFragments) {
				Request req = new Request(nextSerSubset, productIDs, locale, sourceType);
				requests[iReq++] = req;
			}
		} else {
			// At most BATCH_SIZE serial numbers, so the caller's own request is reused rather than
			// copied.
			requests[0] = request;
		}

		return requests;
	}

	static String sendRequestXml(Request request, CompanyInfo companyInfo, TechnicalContactInfo techContactInfo)
			throws GeneralError {
		ContactInfoWriter xml = buildRequestXml(request, companyInfo, techContactInfo);
		return exchange(xml.toString());
	}

	public static Response sendRequests(
			Request[] requests, CompanyInfo companyInfo, TechnicalContactInfo techContactInfo) throws GeneralError {
		Set<Entitlement> entitlements = new HashSet<Entitlement>();
		FulfillmentCollector errors = new FulfillmentCollector();

		// Requests go out one after another; a GeneralError from any of them aborts the loop and
		// discards the results already gathered.
		for (Request request : requests) {
			String responseXml = sendRequestXml(request, companyInfo, techContactInfo);
			List<Entitlement> ents = parseEntitlementList(responseXml);
			entitlements.addAll(ents);

			// Errors that name no serial numbers are attributed to this request's batch of serial
			// numbers.
			FulfillmentCollector src = parseResponse(responseXml, request.getSerialNumbers());
			errors.addAll(src);

			// Checks the accumulated totals, so a reply with neither entitlements nor errors is
			// rejected only if no earlier reply produced anything.
			if (0 == entitlements.size() && 0 == errors.getErrors().size()) {
				throw new GeneralError(GeneralError.Reason.SERVER_RESPONSE_INVALID, responseXml);
			}
		}

		return new Response(entitlements, errors.getErrors());
	}

	/**
	 * Parse list of entitlements from server response.
	 * @param responseXML entitlement list in XML
	 * @throws GeneralError if there is something wrong with response
	 */
	static final List<Entitlement> parseEntitlementList(String responseXML) throws GeneralError {
		ArrayList<Entitlement> entitlements = new ArrayList<Entitlement>();
		EntitlementResponse response;

		try {
			response = new EntitlementResponse(responseXML);

			for (String keyNumber : response.getKeyNumbers()) {
				String entitlementKey = response.getKey(keyNumber);
				EntitlementType type = entitlementTypeOf(entitlementKey);
				Entitlement entitlement = new Entitlement(type, keyNumber, entitlementKey);
				entitlements.add(entitlement);
			}
		} catch (Exception e) {
			throw new GeneralError(GeneralError.Reason.SERVER_RESPONSE_INVALID, e);
		}

		return entitlements;
	}

	/**
	 * Send ACK to server
	 * @param entitlementSet set of entitlement to be acknowledged
	 */
	public static void sendAck(Set<Entitlement> entitlementSet) {
		// Best effort: it returns quietly when there is no connection or nothing to acknowledge,
		// and swallows any exception.
		if (null == connection) {
			return;
		}

		if (null == entitlementSet || 0 >= entitlementSet.size()) {
			return;
		}

		// Entitlements are acknowledged by serial number, so entitlements that share a serial
		// collapse into one entry.
		Set<String> keyNumberSet = new HashSet<String>();
		for (Entitlement entitlement : entitlementSet) {
			keyNumberSet.add(entitlement.getSerialNumber());
		}

		try {
			AckRequest ack = new AckRequest(keyNumberSet);

			synchronized (lock) {
				// Only connect is called, with no readResponse; finally makes sure disconnect runs
				// even if connect throws.
				try {
					connection.connect(ack.toString());
				} finally {
					connection.disconnect();
				}
			}
		} catch (Exception notImportant) {
			return;
		}
	}

	//
	//----- Server response processing -----------------------------------------------------------
	//
	static final FulfillmentCollector parseResponse(String xml, Set<String> defaultSerialNumbers) throws GeneralError {

		Document doc;
		synchronized (documentBuilder) {
			try {
				doc = documentBuilder.parse(new InputSource(new StringReader(xml)));
			} catch (SAXException e) {
				throw new GeneralError(GeneralError.Reason.SERVER_RESPONSE_INVALID, e);
			} catch (IOException e) {
				// The input is read from an in-memory string, so an IOException is treated as
				// internal rather than as a bad reply.
				throw new GeneralError(GeneralError.Reason.INTERNAL_ERROR, e);
			}
		}

		return parseFulfillments(doc, defaultSerialNumbers);
	}

	//
	//----- Request validation -------------------------------------------------------------------
	//

	public static void validateRequest(Request request) throws GeneralError {
		// Checks run in this order, and the first failure is thrown with its own message from
		// strings.
		if (null == request) {
			throw new GeneralError(GeneralError.Reason.INVALID_REQUEST, strings[1]);
		}

		Set<String> serialNumbers = request.getSerialNumbers();
		if (null == serialNumbers || 0 == serialNumbers.size()) {
			throw new GeneralError(GeneralError.Reason.INVALID_REQUEST, strings[0]);
		}

		Set<String> productIDs = request.getProductIDs();
		if (null == productIDs || 0 == productIDs.size()) {
			throw new GeneralError(GeneralError.Reason.INVALID_REQUEST, strings[2]);
		}

		if (null == request.getLocale()) {
			throw new GeneralError(GeneralError.Reason.INVALID_REQUEST, strings[3]);
		}

		if (null == request.getSourceType()) {
			throw new GeneralError(GeneralError.Reason.INVALID_REQUEST, strings[4]);
		}
	}

	public void setCharacterSet(Charset charset) {
		// A null charset falls back to the platform default; the headers are rebuilt and pushed to
		// any existing connection.
		LicenseClient.charset = null == charset ? Charset.defaultCharset() : charset;
		initHeaders();
		if (null != connection) {
			connection.setRequestCharset(LicenseClient.charset);
			connection.setResponseCharset(LicenseClient.charset);
			connection.setExtraHeaders(headers);
		}
	}


	/**
	 * Prevents construction from outside, so the static members are the usual way in.
	 */
	private LicenseClient() {
	}

	// First step of restoring a masked string constant: single characters get an extra mask.
	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		// Single-character input gets this extra mask; the returned array is changed in place by
		// decode.
		if (cs.length < 2) {
			cs[0] ^= 2;
		}
		return cs;
	}

	// Restores a masked string constant with a rolling XOR key.
	private static String decode(char[] cs) {
		// The key cycles every five characters; the character at index 7 uses the key for 7 % 5 =
		// 2.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 15;
					break;
				default:
					key = 2;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		// Interned, so equal constants share one String instance.
		return new String(cs).intern();
	}

	static {
		// Runs after the field initializers above, so charset is already set when initHeaders
		// reads it.
		String s[] = new String[12];
		s[0] = decode(prepare(""));
		s[1] = decode(prepare(""));
		s[2] = decode(prepare(""));
		s[3] = decode(prepare(""));
		s[4] = decode(prepare(""));
		s[5] = decode(prepare(""));
		s[6] = decode(prepare(""));
		s[7] = decode(prepare(""));
		s[8] = decode(prepare(""));
		s[9] = decode(prepare(""));
		s[10] = decode(prepare(""));
		s[11] = decode(prepare(""));
		strings = s;
		// Must follow the assignment to strings, because the header entries read strings[6]
		// through strings[10].
		initHeaders();
	}



}
