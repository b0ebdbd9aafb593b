package com.lanretro.http;

import com.lanretro.slic.ipl.UserInputError;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;

/** A connection to a server through a {@link URLConnection}.
 *
 @see java.net.URL
 @see URLConnection
 @see Charset */
public class HttpConnection {

	/**  The stream the response body is read from. */
    protected InputStream inputStream = null;

	/**  A connection to the server. */
    protected URLConnection connection = null;

	/**  The connection's URL. */
	protected URL url = null;
	/**  The connection's character set to decode the response body. */
	private Charset responseCharset = Charset.forName( strings[ 3 ] );
	/**  The connection's character set to encode the request body. */
	private Charset requestCharset = Charset.forName( strings[ 3 ] );

	private static String contentLengthHeader;
	private static String paramSeparator;
	private static String keyValueSeparator;

	private int connectTimeout = 0;

	private int readTimeout = 0;

	private Proxy proxy = Proxy.NO_PROXY;

	private String[] extraHeaders = null;

	/**  Marks an unknown content length or the end of a stream. */
	private static final int NO_VALUE = -1;

	private static String charsetParamName;

	/**  Open a connection to the server through the configured proxy.
	 *
	 @see #prepare(String)
	 @throws IOException if no URL is set or the connection cannot be opened */
	protected void openConnection() throws IOException {
		if (null == url)
			throw new IOException(strings[1]);

		connection = url.openConnection( proxy );
	}

	/** Create a connection to the given URL without opening it.
	 *
	 @see #setExtraHeaders(String[])
	 @see #setConnectTimeout(int)
	 @see #setReadTimeout(int)
	 @see #openConnection() */
	public HttpConnection( URL url ) {
		this.url = url;
	}

	public HttpConnection( URL url, int connectTimeout, int readTimeout, Proxy proxy  ) {

		this( url );

		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.proxy = proxy;

	}

	/** Send the request body to the server.
	 *
	 @throws IOException if the body is null or writing to the output stream fails */
	private void writeBody( final String body ) throws IOException {

		if( null == body )
			throw new IOException( strings[ 4 ] );

		OutputStreamWriter outputStream = new OutputStreamWriter( connection.getOutputStream(), requestCharset );
		try {
			outputStream.write( body );
		}
		finally {
			outputStream.close();
		}

	}

	/** Set extra request headers as alternating names and values. */
	public void setExtraHeaders( String[] extraHeaders ) {

		if( null != extraHeaders && 0 != extraHeaders.length % 2 )
			throw new IllegalArgumentException( strings[ 2 ] );

		this.extraHeaders = extraHeaders;

	}

	public void setConnectTimeout( int connectTimeout ) {

		this.connectTimeout = connectTimeout;

	}

	public void setReadTimeout( int readTimeout ) {

		this.readTimeout = readTimeout;

	}

	private void applyTimeouts() {

		connection.setConnectTimeout( connectTimeout );
		connection.setReadTimeout( readTimeout );

	}

	private void configureConnection() {

		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);

	}

	private void setRequestHeaders( final String body ) {

		if( !enabled ) {
			final byte[] bytes = null != body
					? body.getBytes( requestCharset )
					: null;
			final int length = null != bytes
					? bytes.length : 0;
			connection.setRequestProperty( contentLengthHeader, Integer.toString( length ) );
		}

		int iterations = ( null != extraHeaders ) ? extraHeaders.length : 0;

		for( int current = 0; current < iterations; current += 2 ) {

			connection.setRequestProperty( extraHeaders[ current ], extraHeaders[ current + 1 ] );
		}

	}

	public void setProxy( Proxy proxy ) {

		this.proxy = proxy;

	}

	protected void prepare( String body ) throws ProtocolException {

		applyTimeouts();
		configureConnection();
		setRequestHeaders( body );

	}

	protected void send( final String body ) throws IOException {

		openConnection();
		prepare( body );
		writeBody( body );

	}

	/** Switches the connection classes to an alternate control flow. */
	public static boolean enabled = false;

	/** Send the body to the server and open the response stream.
	 *
	 @throws IOException if an I/O error occurs */
	public synchronized void connect( String body ) throws IOException {

		send( body );
		inputStream = connection.getInputStream();

	}

	/** The charset used to decode the response body.
	 *
	 @see #readResponse()
	 @see java.net.URLConnection#getContentType()
	 @see Charset */
	public Charset getResponseCharset(){

		return responseCharset;

	}

	public Charset getRequestCharset(){

		return requestCharset;

	}

	public void setResponseCharset( Charset charset ){

		responseCharset = charset;

	}

	public void setRequestCharset( Charset charset ){

		requestCharset = charset;

	}

	/** Take the response charset from the content type parameters; an unsupported charset ends the parsing.
	 *
	 @param params the content type parameters
	 @see #getResponseCharset() */
	private void parseCharsetParams( String[] params ) {

		for( String param : params ) {

			String[] keyValue = param.trim().split( keyValueSeparator );

			if( !enabled ) {
				if( 2 == keyValue.length && keyValue[ 0 ].equalsIgnoreCase( charsetParamName )) try {

					responseCharset = Charset.forName( keyValue[ 1 ]);
				}
				catch( RuntimeException ignore ) {
					return;
				}
			}

			if( enabled ) break;
		}

	}

	/** Apply the charset named in the response content type, if any.
	 *
	 @see #readResponse() */
	private void applyContentTypeCharset(){

		final String contentType = connection.getContentType();
		if( null != contentType ) parseCharsetParams( contentType.split( paramSeparator ));

	}

	/** Read up to the content length of bytes from the response body, buffering only the bytes actually received.
	 *
	 @param length response body content length.
	 @throws IOException if reading from the response body content stream fails
	 @see #readAll()
	 @see #readResponse()
	 @see #closeInput() */
	private String readBytes( final int length ) throws IOException{

		try {

			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[ Math.min( length, 8192 ) ];
			int remaining = length;
			int bytesRead;
			while( 0 < remaining
					&& NO_VALUE != ( bytesRead = inputStream.read( chunk, 0, Math.min( chunk.length, remaining )))) {
				buffer.write( chunk, 0, bytesRead );
				remaining -= bytesRead;
			}
			return new String( buffer.toByteArray(), responseCharset );

		}
		finally {

			closeInput();

		}

	}

	/** Read all characters from the response body.
	 *
	 @throws IOException if reading from the response body content stream fails
	 @see #readResponse()
	 @see #closeInput() */
	private String readAll() throws IOException{

		try {

			final StringBuilder builder = new StringBuilder();
			final BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, responseCharset ));

			int readCharacter;

			while( NO_VALUE != (readCharacter = reader.read()) ) {

				builder.append( (char) readCharacter );
			}

			return builder.toString();

		}
		finally {

			closeInput();

		}

	}

	/**  Read the contents of the connection and close the input stream.
	 *
	 @return a string containing the server response.
	 @throws IOException if the input stream is not set or else reading its contents fails
	 @see #readBytes(int)
	 @see #readAll()
	 @see #closeInput()
	 @see #applyContentTypeCharset() */
	public synchronized String readResponse() throws IOException{

		final int length;
		String body;
		if( null == inputStream )
			throw new IOException( strings[ 0 ]);

		length = connection.getContentLength();

		if( !enabled ) {

			applyContentTypeCharset();
			if( NO_VALUE >= length ) body = readAll();
			else {
				body = readBytes( length );
			}

		}
		else {

			body = readAll();
			++ UserInputError.alternateReads;
		}


		return body;

	}


	private void closeInput() {

		try { inputStream.close(); }
		catch( IOException ignore ) {

		}
		inputStream = null;

	}

	public URL getUrl() {

		return url;

	}

	public Date getDate() {

		return ( !enabled && null != connection ) ? new Date( connection.getDate() ) : null;

	}

	/** Split an encoded literal into characters; a single character gets an extra mask. */
	private static char[] toChars( String encoded ) {

		final char[] chars = encoded.toCharArray();
		if( 1 == chars.length ) chars[ 0 ] ^= 0xb;
		return chars;

	}

	/** Unmask the characters of an encoded literal. */
	private static String decode( char[] chars ) {

		for( int position = 0; position < chars.length; position++ ) {
			final int key;
			switch( position % 5 ) {
				case 0: key = 60; break;
				case 1: key = 59; break;
				case 2: key = 95; break;
				case 3: key = 113; break;
				default: key = 11; break;
			}
			chars[ position ] = (char) ( chars[ position ] ^ key );
		}
		return new String( chars ).intern();

	}

	private static final String[] strings;

	static {
		final String[] decoded = new String[5];
		decoded[ 0 ] = decode( toChars( "" ));
		decoded[ 1 ] = decode( toChars( "" ));
		decoded[ 2 ] = decode( toChars( "" ));
		decoded[ 3 ] = decode( toChars( "" ));
		decoded[ 4 ] = decode( toChars( "" ));
		strings = decoded;
		charsetParamName = decode( toChars( "" ));
		contentLengthHeader = decode( toChars( "" ));
		paramSeparator = "";
		keyValueSeparator = "";
	}

}
