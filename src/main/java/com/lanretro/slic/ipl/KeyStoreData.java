package com.lanretro.slic.ipl;

/**
 * The client's key store: the Base64 of a keystore of the default type that
 * holds no entry.
 */
final class KeyStoreData {
	static final String password = "changeit";

	static final String data = "MGUCAQMwEQYJKoZIhvcNAQcBoAQEAjAAME0wMTANBglghkgBZQMEAgEFAAQghYj9a3tSJmH/Jtn9zbcLzmxdfv9W3xWkZc98+lq4EPMEFNzAObTlcbxU7dnGT6pQnMaLt1AXAgInEA==";

	private KeyStoreData() {
	}
}
