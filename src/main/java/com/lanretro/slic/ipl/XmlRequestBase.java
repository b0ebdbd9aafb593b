/*
 * Base for request builders. Static initialization prepares a shared DocumentBuilder, a SOAP
 * MessageFactory, a default locale and source type, and two namespace and prefix pairs. Each
 * instance owns one DOM document whose root is created in the constructor. Subclasses append
 * children through the protected helpers, which all end in addTextElement, where namespaceFor
 * picks each element's namespace from its tag's prefix. wrapInSoapBody can then replace the
 * document with a SOAP envelope that holds it, and toString serializes whichever document is
 * current.
 */
package com.lanretro.slic.ipl;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lanretro.xml.XmlUtil;
import com.lanretro.xml.XmlSerializer;

abstract class XmlRequestBase {

	//The following fields are only assigned in the static init block.
	private static DocumentBuilder documentBuilder;
	private static Locale locale;
	private static RequestSourceType requestSourceType;
	private static MessageFactory messageFactory;
	/**
	 * The alt pair is used for the source element. namespaceUri and prefix are used for the root
	 * and most other elements.
	 */
	private static String altNamespaceUri;
	private static String altPrefix;
	protected static String namespaceUri;
	protected static String prefix;
	private static String xmlnsPrefix;
	private static String xmlnsUri;
	private static String version;
	
	/**
	 * Replaced by wrapInSoapBody, so helpers that write into it should be called before wrapping.
	 */
	protected Document document = null;
	protected Element rootElement = null;
	
	private static final String[] decodedStrings;
	
	static
	{
		decodedStrings = new String[] {
				xorToString(xorToChars("")),
				xorToString(xorToChars("")),
				xorToString(xorToChars(""))
		};
		documentBuilder = XmlUtil.newDocumentBuilder();
		locale = Locale.US;
		requestSourceType = RequestSourceType.MANAGER;
		messageFactory = null;
		altNamespaceUri = xorToString(xorToChars(""));
		altPrefix = xorToString(xorToChars(""));
		namespaceUri = xorToString(xorToChars(""));
		prefix = xorToString(xorToChars(""));
		xmlnsPrefix = xorToString(xorToChars(""));
		xmlnsUri = xorToString(xorToChars(""));
		version = xorToString(xorToChars(""));
		try
		{
			// If this throws a SOAPException, messageFactory stays null. Only wrapInSoapBody reads
			// it.
			messageFactory = MessageFactory.newInstance();
		}
		catch(final SOAPException ignored)
		{
		}
	}
	
	/**
	 * A tag starting with prefix maps to namespaceUri, a tag starting with altPrefix maps to
	 * altNamespaceUri, and any other tag gets a null namespace. prefix is tested first, so it wins
	 * when both match. When controlFlag is set, a tag with prefix maps to altNamespaceUri and the
	 * altPrefix test is skipped.
	 */
	private static String namespaceFor(String tag)
	{
		final boolean fastForward = MailingAddressError.controlFlag;
		boolean isAlt = tag.startsWith(prefix + "");
		if(!fastForward)
		{
			if(isAlt)
				return namespaceUri;
			isAlt = tag.startsWith(altPrefix + "");
		}
		if(!isAlt)
			return null;
		return altNamespaceUri;
	}
	
	protected void addTextElement(final String tagName, final String value, final Element parentElem)
	{
		//Substitute characters in the value with the decoded replacements.
		final String textValue = (null != value ? value : "").replace("", decodedStrings[2]).replace("",decodedStrings[1]).replace("",decodedStrings[0]);
		// The namespace is derived from tagName, so callers control the namespace only through the
		// prefix they put on the tag.
		final Element elem = document.createElementNS(namespaceFor(tagName), tagName);
		elem.appendChild(document.createTextNode(textValue));
		parentElem.appendChild(elem);
	}
	
	protected void addChildText(final String tagName, final String value)
	{
		addTextElement(tagName, value, rootElement);
	}
	
	/**
	 * Adds one element per set entry, in the Set's iteration order, and a null set adds nothing.
	 * When controlFlag is set, it stops after the first entry.
	 */
	protected void addTextElements(final String tagName, final Set<String> values, final Element parentElem)
	{
		final boolean fastForward = MailingAddressError.controlFlag;
		if(null != values)
		{
			for(final String value : values)
			{
				addTextElement(tagName, value, parentElem);
				if(fastForward)
					return;
			}
		}
	}
	
	protected void addDefaultSource()
	{
		// The default source type is RequestSourceType.MANAGER.
		addSource(requestSourceType);
	}
	
	protected void addDefaultLocale()
	{
		// The default locale is Locale.US.
		addLocale(locale);
	}
	
	/**
	 * Creates the request document with its root element.
	 */
	protected XmlRequestBase(final String rootTag)
	{
		// One DocumentBuilder is shared by all instances, and DocumentBuilder is not thread-safe,
		// so creating documents is serialized on it.
		synchronized(documentBuilder)
		{
			document = documentBuilder.newDocument();
		}
		rootElement = document.createElementNS(namespaceUri, prefix + "" + rootTag);
		// Declares the prefix binding on the root so that prefixed child elements serialize with
		// their namespace.
		rootElement.setAttributeNS(xmlnsUri, xmlnsPrefix + "" + prefix, namespaceUri);
		document.appendChild(rootElement);
	}
	
	protected void addSource(final RequestSourceType requestSourceType)
	{
		// The source element declares its own binding for altPrefix, because the root declares
		// only prefix.
		final Element sourceElement = document.createElementNS(altNamespaceUri, altPrefix + "" + XmlTagNames.sourceTag);
		sourceElement.setAttributeNS(xmlnsUri, xmlnsPrefix + "" + altPrefix, altNamespaceUri);
		// These tags get no prefix here, so their namespace depends on namespaceFor's test of the
		// tag itself. Each call produces a new random request id.
		addTextElement(XmlTagNames.requestIdTag, UUID.randomUUID().toString(), sourceElement);
		final String requestSourceTypeString = MailingAddressError.controlFlag ? null : (null == requestSourceType ? null : requestSourceType.toString());
		addTextElement(XmlTagNames.sourceTypeTag, requestSourceTypeString, sourceElement);
		rootElement.appendChild(sourceElement);
	}
	
	protected void addSet(final Set<String> setValue)
	{
		final Element setElement = document.createElementNS(namespaceUri, prefix + "" + XmlTagNames.itemsTag);
		addTextElements(prefix + "" + XmlTagNames.itemTag, setValue, setElement);
		rootElement.appendChild(setElement);
	}

	/**
	 * Writes the version string fixed at class initialization.
	 */
	protected void addVersion()
	{
		addChildText(prefix + "" + XmlTagNames.versionTag, version);
	}
	
	protected void addLocale(final Locale locale)
	{
		// A null locale, or a set controlFlag, gives an element with empty text.
		final String localeString = MailingAddressError.controlFlag ? null : (null == locale ? null : locale.toString());
		addChildText(prefix + "" + XmlTagNames.localeTag, localeString);
	}

	protected void wrapInSoapBody() throws SOAPException
	{
		// Moves the document's root into a new SOAP body and then points document at the SOAP
		// part's document. After this, toString emits the whole envelope.
		final SOAPMessage message = messageFactory.createMessage();
		final SOAPEnvelope env = message.getSOAPPart().getEnvelope();
		final SOAPBody body = env.getBody();
		body.addDocument(document);
		document = body.getOwnerDocument();
	}
	
	@Override
	public String toString() 
	{
		// Serializes the current document root: the request root before wrapInSoapBody, the
		// envelope after it.
		return XmlSerializer.serialize(document.getDocumentElement());
	}
	
	//Decodes an obfuscated string constant (first step).
	private static char[] xorToChars(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 0x3a;
		return chars;
	}
	
	//Decodes an obfuscated string constant (second step).
	private static String xorToString(final char[] chars)
	{
		for(int index = 0; index < chars.length; index++)
		{
			final char key;
			switch(index % 5)
			{
				case 0:
					key = 0x17;
					break;
				case 1:
					key = 0x4a;
					break;
				case 2:
					key = 0x7a;
					break;
				case 3:
					key = 0x20;
					break;
				default:
					key = 0x3a;
					break;
			}
			chars[index] ^= key;
		}
		return new String(chars).intern();
	}
}
