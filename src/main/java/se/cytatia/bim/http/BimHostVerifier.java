package se.cytatia.bim.http;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Accepts only the host names listed in allowHost.
 * 
 */
public class BimHostVerifier extends AbstractVerifier {

	// Add the domains that we should allow here
	String[] allowHost = new String[] {"mobile.transit.example"};

	public BimHostVerifier() {
		super();
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {

		// Host names must match an entry exactly, including case. The certificate names in cns
		// and subjectAlts must also match the host.
		for (int i = 0; i < allowHost.length; i++) {
			if (host.equals(allowHost[i])) {
				verify(host, cns, subjectAlts, true);
				return;
			}
		}

		throw new SSLException(host);
	}

}
