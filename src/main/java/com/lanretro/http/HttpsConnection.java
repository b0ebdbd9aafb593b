/*
 * Configures an HTTPS request on top of the method-aware HTTP connection. Opening the connection
 * also checks that the URL yielded an HttpsURLConnection, and fails with a ProtocolException
 * otherwise. In prepare, the parent first applies timeouts, headers and the request method. Then
 * the stored socket factory is set on the connection, and the hostname verifier only if one was
 * given. Both can be changed through setters before connect, since they are read only when a
 * request is sent.
 */
package com.lanretro.http;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** A connection to a web server over a secure layer (SSL/TLS).
 *
 *@see HttpConnection */
public class HttpsConnection extends HttpMethodConnection {

	private HostnameVerifier hostnameVerifier = null;

	private SSLSocketFactory socketFactory = null;

	@Override
	protected void verifyConnectionType() throws ProtocolException {

		super.verifyConnectionType();

		if( !( connection instanceof HttpsURLConnection ))
			throw new ProtocolException( strings[ 1 ] + url.toString() + strings[ 0 ]);

	}

	@Override
	protected void openConnection() throws IOException {

		super.openConnection();
		verifyConnectionType();

	}

	@Override
	protected void prepare( String body ) throws ProtocolException {

		super.prepare( body );
		// The cast holds because send opens and verifies the connection before calling prepare;
		// this local name shadows the field.
		HttpsURLConnection connection = (HttpsURLConnection)this.connection;
		connection.setSSLSocketFactory( socketFactory );
		// With no verifier set, the connection keeps its default hostname verifier.
		if( null == hostnameVerifier ) return;
		connection.setHostnameVerifier( hostnameVerifier );

	}

	public HttpsConnection( URL url, SSLSocketFactory socketFactory ) {

		super( url );

		this.socketFactory = socketFactory;

	}

	public HttpsConnection( URL url, int connectTimeout, int readTimeout, Proxy proxy, SSLSocketFactory socketFactory ) {

		super( url, connectTimeout, readTimeout, proxy );
		this.socketFactory = socketFactory;

	}

	/** Set the verifier used for the host name check during the SSL handshake. */
	public void setHostnameVerifier( final HostnameVerifier hostnameVerifier ) {

		this.hostnameVerifier = hostnameVerifier;

	}

	/** Set the socket factory used for the secure connection. */
	public void setSocketFactory( final SSLSocketFactory socketFactory ) {

		this.socketFactory = socketFactory;

	}


	private static final String[] strings;

	static {
		final String[] encoded = { "", "" };
		final String[] decoded = new String[ encoded.length ];
		for( int index = 0; index < encoded.length; index++ ) {
			final char[] chars = encoded[ index ].toCharArray();
			// Each character is XORed with a key picked by its position modulo 5, cycling through
			// 48, 14, 26, 31 and 120; entries 1 and 0 are placed before and after the URL in the
			// type-check message.
			for( int position = 0; position < chars.length; position++ ) {
				final int key;
				switch( position % 5 ) {
					case 0: key = 48; break;
					case 1: key = 14; break;
					case 2: key = 26; break;
					case 3: key = 31; break;
					default: key = 120; break;
				}
				chars[ position ] = (char) ( chars[ position ] ^ key );
			}
			decoded[ index ] = new String( chars ).intern();
		}
		strings = decoded;
	}
}
