/*
 * Turns an SHHttpMethod into an executed SHRequest and returns it for the caller to read. execute
 * picks a client, copies headers, cookies, URL, verb, then either query parameters or a body, plus
 * credentials, onto the request and runs it. A client comes from one of three paths: a
 * host-verifying client built afresh for each call, a keystore-backed DefaultHttpClientSSL cached
 * in mSslClient, or a new plain DefaultHttpClient. setSSLKeystoreFile must be called before
 * execute for the keystore path to be used.
 */
package se.cytatia.bim.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import se.cytatia.bim.util.AnalyticsTracker;

public class SHExecutor {
	protected static final String	HEADER_CACHE_CONTROL		= "Cache-Control";
	protected static final String	HEADER_CACHE_CONTROL_VALUE	= "no-transform";

	protected static final String	HEADER_USER_AGENT			= "User-Agent";
	protected static final String	HEADER_X_CMCC				= "X-CMCC";
	protected static final String	HEADER_X_CMNC				= "X-CMNC";
	protected static final String	HEADER_X_DEVICE_MODEL		= "X-DEVICE-MODEL";
	protected static final String	HEADER_X_LC					= "X-LC";
	protected static final String	HEADER_X_MANUFACTURER		= "X-MANUFACTURER";
	protected static final String	HEADER_X_MCC				= "X-MCC";
	protected static final String	HEADER_X_MNC				= "X-MNC";
	protected static final String	HEADER_X_SDK_VER			= "X_SDK_VER";
	protected static final String	TAG							= "SHExecutor";
	private static final boolean	DEBUG						= false;
	/**
	 * Overwritten by each call to execute.
	 */
	private SHHttpMethod			httpMethod;
	/**
	 * Stream read once by DefaultHttpClientSSL, which closes it after loading, so it cannot back a
	 * second client.
	 */
	private InputStream				mKeyStore					= null;
	/**
	 * Built on first use by getClient and cleared by setSSLKeystoreFile.
	 */
	private DefaultHttpClient		mSslClient					= null;

	/**
	 * Empty hook that execute calls before the method's own headers, so a subclass can add headers
	 * sent with every request.
	 */
	protected void addCommonHeaders(SHRequest req) {
	}

	/**
	 * Cookies go into the request's Header list, which SHRequest applies after the name/value
	 * headers.
	 */
	protected void addCookiesFromMethod(SHRequest req, SHHttpMethod method) {
		if (method.getCookies() != null) {
			List<Header> cookies = method.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				req.addHeader(cookies.get(i));
			}
		}
	}

	/**
	 * Each pair becomes one header; a repeated name is added again rather than replaced.
	 */
	protected void addHeadersFromMethod(SHRequest req, SHHttpMethod method) {
		if (method.getHeaders() != null) {
			for (int i = 0; i < method.getHeaders().size(); i++) {
				NameValuePair n = method.getHeaders().get(i);
				req.addHeader(n.getName(), n.getValue());
			}

		}
	}

	/**
	 * Executes the HTTP Method
	 * 
	 * @return a response object containing the response form the remote service
	 */
	public SHRequest execute(SHHttpMethod httpMethod, boolean domainVerification) throws IOException {
		this.httpMethod = httpMethod;
		// Rejected before any client is built, so no connection work is done for a request without
		// a URL.
		if (this.httpMethod.getUrl() == null) {
			throw new IllegalArgumentException("The URL in hbHttpMethod is null!");
		}

		SHRequest req;
		// With verification, a new client restricted by BimHostVerifier is built for this call
		// alone; otherwise getClient decides.
		if (domainVerification) {
			req = new SHRequest(this.getDefaultHttpClentWithHostVerification());
		} else {
			req = new SHRequest(this.getClient());
		}
		addCommonHeaders(req); // Adds general headers.
		addHeadersFromMethod(req, this.httpMethod); // Adds specific headers to this request.
		addCookiesFromMethod(req, this.httpMethod); // Adds cookies, if any.

		log("requestUrl:" + this.httpMethod.getUrl());
		req.setUrl(this.httpMethod.getUrl());
		req.setMethod(this.httpMethod.getMethod());
		log("method: " + this.httpMethod.getMethod());

		// Params and body are exclusive: a non-null params list, even an empty one, wins, so any
		// body is dropped. SHRequest puts params into the query string only for GET and DELETE. Of
		// the bodies, the POST body wins over the PUT body.
		List<NameValuePair> reqParams = this.httpMethod.getParams();
		if (reqParams != null) {
			log("params" + reqParams);
			req.addParams(reqParams);
		} else {// Else add the post or put body
			if (this.httpMethod.getPostBody() != null) {
				req.setPostBody(this.httpMethod.getPostBody());
			}
			else if (this.httpMethod.getPutBody() != null) {
				req.setPutBody(this.httpMethod.getPutBody());
			}
		}
		// here add credentials if they are available
		req.addCredentials(this.httpMethod.getUsernamePasswordCredentials());

		// IOExceptions and runtime exceptions reach the caller unchanged. An AssertionError, such
		// as the one DefaultHttpClientSSL raises when its keystore cannot be loaded, is wrapped,
		// reported to AnalyticsTracker, and execute returns null, so callers must check for null.
		try {
			req.execute();
		} catch (Exception e) {
			throw e;
		} catch (AssertionError e) {
			Exception exception = new Exception(e);
			AnalyticsTracker.getInstance().reportException(exception);
			return null;
		}
		// The response stream is still open; the caller reads it and then calls
		// closeResponseStream.
		return req;
	}

	/**
	 * Empty hook; nothing is logged unless a subclass overrides it.
	 */
	protected void log(String message) {
	}


	/**
	 * Override if a specific type of client is required.
	 */
	protected DefaultHttpClient getClient() {

		// The keystore client is created once and reused, since its stream can be read only once.
		// Without a keystore stream, a plain DefaultHttpClient is returned.
		if (mKeyStore != null) { // if keystore file is not set, no SSL
			// Reused across calls, so all requests on this executor share one connection manager.
			if (mSslClient == null)
				mSslClient = new DefaultHttpClientSSL(mKeyStore);
			return mSslClient;
		}

		// A new client each call, so nothing is pooled between requests on this path.
		return new DefaultHttpClient();
	}


	/**
	 * Getting DefaultHttpClient that validates the url address
	 */
	public DefaultHttpClient getDefaultHttpClentWithHostVerification() {
		// Builds a new client on every call; nothing is cached.
		return getNewHttpClientWithHostVerification();
	}

	public HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loaded with nulls, the store starts empty. MySSLSocketFactory then opens its sockets
			// from a TLS context set up with the platform defaults.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// One thread-safe manager serves both schemes, with HTTP/1.1 and UTF-8 content set in
			// params.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// On any failure the error is reported and a plain DefaultHttpClient with default
			// settings is returned, so the caller always gets a client.
			AnalyticsTracker.getInstance().reportException(e);
			return new DefaultHttpClient();
		}

	}

	/**
	 * Built like getNewHttpClient, except the host name check is BimHostVerifier's allow list
	 * rather than the browser-compatible rule.
	 */
	public DefaultHttpClient getNewHttpClientWithHostVerification() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(new BimHostVerifier());

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
			return new DefaultHttpClient();
		}

	}

	/**
	 * Dropping the cached client makes the next getClient build one from this stream.
	 */
	public void setSSLKeystoreFile(InputStream keyStorePath) {
		mKeyStore = keyStorePath;
		mSslClient = null;
	}

	/**
	 * SSL socket factory that creates its sockets from its own TLS context.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Each factory instance has its own TLS context.
		 */
		SSLContext	sslContext	= SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)

		throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,

		UnrecoverableKeyException {
			// The trust store goes to the base factory; the overridden methods below create
			// sockets from sslContext instead.
			super(truststore);

			// Uses the platform's default key and trust managers.
			sslContext.init(null, null, null);

		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException {
			// Layers TLS over an already connected socket, such as a tunnel through a proxy.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket; the library connects it afterwards.
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
