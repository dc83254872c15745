package se.cytatia.bim.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client that trusts the certificates in the keystore it is given and only accepts the
 * hosts allowed by BimHostVerifier.
 * 
 */
public class DefaultHttpClientSSL extends DefaultHttpClient {
	/**
	 * Read only when the connection manager builds the SSL socket factory, and closed right after
	 * loading.
	 */
	InputStream mKeyStore = null;

	/**
	 * mKeyStore must be set before anything asks for the connection manager, since
	 * createClientConnectionManager reads it through newSslSocketFactory.
	 */
	public DefaultHttpClientSSL(InputStream keystore) {
		this.mKeyStore = keystore;
		HttpParams httpParams = this.getParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 25000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

		this.setParams(httpParams);
	}

	/**
	 * A ThreadSafeClientConnManager requires a custom SSLSocketFactory.
	 */
	private SSLSocketFactory newSslSocketFactory() {
		try {
			// Get an instance of the Bouncy Castle KeyStore format
			KeyStore trusted = KeyStore.getInstance("BKS");
			try {
				// Initialize the keystore with the provided trusted certificates
				// Provide the password of the keystore
				trusted.load(mKeyStore, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				// The stream is closed whether or not loading succeeds, so each stream can feed
				// only one factory.
				mKeyStore.close();
			}
			SSLSocketFactory s = new SSLSocketFactory(trusted);
			s.setHostnameVerifier(new BimHostVerifier());

			return s;
		} catch (Exception e)
		{
			// Keystore or factory failures come out as an AssertionError. SHExecutor.execute
			// catches that type and returns null.
			throw new AssertionError(e);

		}

	}

	/**
	 * Create a new HttpClient with Thread safe manager . This managers mainly controls connection
	 * s per routes.
	 * 
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// Register for port 443 our SSLSocketFactory with our keystore
		// to the ConnectionManager
		registry.register(new Scheme("https", newSslSocketFactory(), 443));

		// The thread-safe manager lets one client serve requests from several threads.
		return new ThreadSafeClientConnManager(getParams(), registry);

	}

}
