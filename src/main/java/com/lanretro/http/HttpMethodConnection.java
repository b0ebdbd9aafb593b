package com.lanretro.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

/** A connection to a web server over HTTP using a configurable request method.
 *
 *@see HttpURLConnection */
public class HttpMethodConnection extends HttpConnection {

	/**  Response codes from this value on are read from the error stream. */
	public static final int HTTP_BAD_REQUEST = 400;

	/**  The response code associated with server response */
	private int responseCode = 0;

	/**  The request method for this connection. */
	private String requestMethod = null;

	public HttpMethodConnection( URL url ) {

		super( url );

	}

	public HttpMethodConnection( URL url, int connectTimeout, int readTimeout, Proxy proxy ) {

		super( url, connectTimeout, readTimeout, proxy );

	}

	/** Check that the opened connection is an HTTP connection. */
	protected void verifyConnectionType() throws ProtocolException {

		if( !( connection instanceof HttpURLConnection ))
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
		if( null == requestMethod ) return;
		((HttpURLConnection)connection).setRequestMethod( requestMethod );

	}

	/**  Set the request method; when none is set the connection's default is used.
	 *
	 *@param method the request method.
	 *@see HttpURLConnection */
	public void setRequestMethod( String method ) {

		requestMethod = method;

	}

	/** The response code received by the last {@link #connect(String)}. */
	public int getResponseCode() {

		return responseCode;

	}

	/** Send the body and read the response code.
	 *
	 *@throws IOException if the connection fails
	 *@see #openConnection() */
	@Override
	public synchronized void connect( String body ) throws IOException {

		send( body );
		responseCode = ((HttpURLConnection)connection).getResponseCode();

	}

	/**  Read the contents of the connection, from the error stream for error response codes.
	 *@return a string containing the server response.
	 *@throws IOException if the input stream is not set or else reading its contents fails */
	@Override
	public synchronized String readResponse() throws IOException{

		if( HTTP_BAD_REQUEST <= responseCode ) {
			inputStream = ((HttpURLConnection)connection).getErrorStream();
		}
		else inputStream = connection.getInputStream();
		return super.readResponse();

	}

	/** Closes the connection to the requested server.
	 *
	 *@see HttpURLConnection#disconnect() */
	public synchronized void disconnect() {

		((HttpURLConnection)connection).disconnect();

	}


	private static final String[] strings;

	static {
		final String[] encoded = { "", "" };
		final String[] decoded = new String[ encoded.length ];
		for( int index = 0; index < encoded.length; index++ ) {
			final char[] chars = encoded[ index ].toCharArray();
			for( int position = 0; position < chars.length; position++ ) {
				final int key;
				switch( position % 5 ) {
					case 0: key = 61; break;
					case 1: key = 27; break;
					case 2: key = 68; break;
					case 3: key = 6; break;
					default: key = 119; break;
				}
				chars[ position ] = (char) ( chars[ position ] ^ key );
			}
			decoded[ index ] = new String( chars ).intern();
		}
		strings = decoded;
	}
}
