/*
 * Builds one shared SSLSocketFactory when the class loads. Algorithm names come from Security
 * properties, with fallbacks held in decodedStrings. The truststore is loaded from Base64 data in
 * TrustStoreData, and an SSLContext for protocol is initialised with its trust managers. Any
 * exception is stored in initError instead of escaping the static initializer, and
 * getSocketFactory rethrows it on each call.
 */
package com.lanretro.slic.ipl;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class SslSocketFactoryHolder {
	
	private static final boolean[] flags;
	
	private static GeneralError initError;

	private static String keyManagerAlgorithm;
	private static String trustManagerAlgorithm;
	private static String protocol;
	private static SSLSocketFactory socketFactory;
	
	private static final String[] decodedStrings;

	/**
	 * The order matters: decodedStrings and the algorithm fields must be set before
	 * createSocketFactory runs, because createTrustManagerFactory reads them.
	 */
	static
	{
		decodedStrings = new String[] {
				xorToString(xorToChars("")),
				xorToString(xorToChars(""))
		};
		flags = null;
		initError = null;
		// Security.getProperty returns null when a property is unset, and that null selects the
		// decodedStrings fallback in the factory methods.
		keyManagerAlgorithm = Security.getProperty(xorToString(xorToChars("")));
		trustManagerAlgorithm = Security.getProperty(xorToString(xorToChars("")));
		protocol = xorToString(xorToChars(""));
		socketFactory = null;
		try
		{
			socketFactory = createSocketFactory(createTrustManagerFactory());
		}
		catch(final Exception ex)
		{
			initError = new GeneralError(GeneralError.Reason.INTERNAL_ERROR, ex);
		}
	}

	/**
	 * Loads a keystore of the default type from the decoded bytes, using the TrustStoreData
	 * password. A wrong password or malformed data makes load throw, and the static block catches
	 * that.
	 */
	private static TrustManagerFactory createTrustManagerFactory() throws Exception
	{
		final TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(null != trustManagerAlgorithm ? trustManagerAlgorithm : decodedStrings[1]);
		final KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
		final char[] password = TrustStoreData.password.toCharArray();
		truststore.load(new ByteArrayInputStream(Base64.getDecoder().decode(TrustStoreData.data)), password);
		tmFactory.init(truststore);
		return tmFactory;
	}

	/**
	 * Loads KeyStoreData the same way and uses the one password both to open the store and to
	 * recover its keys.
	 */
	private static KeyManagerFactory createKeyManagerFactory() throws Exception
	{
		final KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(null != keyManagerAlgorithm ? keyManagerAlgorithm : decodedStrings[0]);
		final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		final char[] password = KeyStoreData.password.toCharArray();
		keystore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KeyStoreData.data)), password);
		kmFactory.init(keystore, password);
		return kmFactory;
	}

	/**
	 * Only trust managers are supplied. The key-manager and SecureRandom arguments are null, which
	 * leaves them to the installed provider.
	 */
	private static SSLSocketFactory createSocketFactory(final TrustManagerFactory tmFactory) throws Exception
	{
		final SSLContext sslContext = SSLContext.getInstance(protocol);
		sslContext.init(null, tmFactory.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}

	private SslSocketFactoryHolder()
	{
	}

	/**
	 * Throws the same stored GeneralError instance on every call after a failed initialization.
	 * Otherwise it returns the one shared factory.
	 */
	static final SSLSocketFactory getSocketFactory() throws GeneralError
	{
		if(null != initError)
			throw initError;
		return socketFactory;
	}

	//Decodes an obfuscated string constant (first step).
	private static char[] xorToChars(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 0x4f;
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
					key = 0x51;
					break;
				case 1:
					key = 0x26;
					break;
				case 2:
					key = 0x0a;
					break;
				case 3:
					key = 0x5d;
					break;
				default:
					key = 0x4f;
					break;
			}
			chars[index] ^= key;
		}
		return new String(chars).intern();
	}
}
