package com.lanretro.slic.ipl;

import java.util.Set;

/**
 * Acknowledges the keys that a client received.
 */
final class AckRequest extends XmlRequestBase {
	AckRequest(Set<String> keyNumbers) {
		super(XmlTagNames.rootTag);
		addDefaultSource();
		addSet(keyNumbers);
		addDefaultLocale();
	}
}
