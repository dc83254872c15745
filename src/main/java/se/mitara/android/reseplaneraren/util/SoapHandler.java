/*
 * Base SAX handler that gives subclasses the qualified names of the SOAP envelope and body
 * elements.
 */
package se.mitara.android.reseplaneraren.util;

import org.xml.sax.helpers.DefaultHandler;

public class SoapHandler extends DefaultHandler {

	protected static String envelopeTag = "soap:Envelope";
	protected static String bodyTag = "soap:Body";
	
	
}
