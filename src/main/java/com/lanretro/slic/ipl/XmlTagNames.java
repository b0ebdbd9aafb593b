/*
 * Holds the element names the request writers use as static strings, each produced by decode once
 * when the class initializes. Writers such as ContactInfoWriter and XmlRequestBase join them to a
 * namespace prefix before creating elements. The fields are package-private and not final, so any
 * class in the package can reassign a name. The private constructor prevents instances.
 */
package com.lanretro.slic.ipl;

final class XmlTagNames {
	
	static String authorityTag;
	
	static String firstLineTag;
	
	static String secondLineTag;
	
	static String thirdLineTag;
	
	static String sourceTag;
	
	static String cityTag;
	
	static String headerTag;
	
	static String companyTag;
	
	static String companyNameTag;
	
	static String countryTag;
	
	static String emailTag;
	
	static String sessionTag;
	
	static String clientTag;
	
	static String firstNameTag;
	
	static String lastNameTag;
	
	static String middleNameTag;
	
	static String titleTag;
	
	static String localeTag;
	
	static String phoneTag;
	
	static String postalCodeTag;
	
	static String keywordTag;
	
	static String keywordsTag;
	
	static String rootTag;
	
	static String itemTag;
	
	static String itemsTag;
	
	static String batchTag;
	
	static String sourceTypeTag;
	
	static String stateTag;
	
	static String countyTag;
	
	static String technicalContactTag;
	
	static String languageTag;
	
	static String requestIdTag;
	
	static String timestampTag;
	
	static String versionTag;
	
	static String technicalPhoneTag;

	private XmlTagNames(){}
	
	static {
		authorityTag = decode("");
		firstLineTag = decode("");
		secondLineTag = decode("");
		thirdLineTag = decode("");
		sourceTag = decode("");
		cityTag = decode("");
		headerTag = decode("");
		companyTag = decode("");
		companyNameTag = decode("");
		countryTag = decode("");
		emailTag = decode("");
		sessionTag = decode("");
		clientTag = decode("");
		firstNameTag = decode("");
		lastNameTag = decode("");
		middleNameTag = decode("");
		titleTag = decode("");
		localeTag = decode("");
		phoneTag = decode("");
		postalCodeTag = decode("");
		keywordTag = decode("");
		keywordsTag = decode("");
		rootTag = decode("");
		itemTag = decode("");
		itemsTag = decode("");
		batchTag = decode("");
		sourceTypeTag = decode("");
		stateTag = decode("");
		countyTag = decode("");
		technicalContactTag = decode("");
		languageTag = decode("");
		requestIdTag = decode("");
		timestampTag = decode("");
		versionTag = decode("");
		technicalPhoneTag = decode("");
	}
	
	//Decodes an obfuscated string constant.
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for(int index = 0; index < chars.length; index++)
		{
			final char key;
			switch(index % 5)
			{
				case 0:
					key = 0x6e;
					break;
				case 1:
					key = 0x39;
					break;
				case 2:
					key = 0x7e;
					break;
				case 3:
					key = 0x44;
					break;
				default:
					key = 0x03;
					break;
			}
			chars[index] ^= key;
		}
		return new String(chars).intern();
	}
}
