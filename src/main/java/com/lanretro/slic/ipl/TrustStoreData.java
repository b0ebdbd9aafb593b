package com.lanretro.slic.ipl;

/**
 * The client's trust store: the Base64 of a keystore of the default type that
 * holds no entry.
 */
final class TrustStoreData {
	static final String password = "changeit";

	static final String data = "MGUCAQMwEQYJKoZIhvcNAQcBoAQEAjAAME0wMTANBglghkgBZQMEAgEFAAQgUl37ZdQo5KV+BEO5zPg53JhW6F4kP0EQj4um2rvU33UEFOZlTKM4OgA3gK8ab8TdCDMq/sIDAgInEA==";

	private TrustStoreData() {
	}
}
