/*
 * SAX content handler that reads a SOAP GetVersionInfo reply into a VersionInfo holding a code, a
 * message and two database validity date strings. startElement pushes a tag constant only when the
 * element name and the full chain of ancestors on tagStack match, and pushes SKIP otherwise.
 * endElement pops that constant and copies the element's text into result. getResult stays null
 * until a GetVersionInfoResult element is seen at depth 3.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class VersionInfoHandler extends SoapHandler {

	private static final int ENVELOPE = 0;
	private static final int BODY = 1;
	private static final int GET_VERSION_INFO_RESPONSE = 2;
	private static final int GET_VERSION_RESPONSE_RESULT = 3;
	private static final int CODE = 4;
	private static final int MESSAGE = 5;
	private static final int DATABASE_VALID_FROM_DATE = 6;
	private static final int DATABASE_VALID_TO_DATE = 7;
	private static final int SKIP = 999;
	
	private VersionInfo result;
	
	public Stack<Integer> tagStack;
	/**
	 * Reset at every start tag, so at an end tag it holds only the text read since the most recent
	 * start tag.
	 */
	StringBuilder textBuffer;
		
	public VersionInfo getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Appends because a parser may split one text node across several calls.
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		String text = textBuffer.toString();
		// Pops exactly once per end tag to mirror the one push per start tag; structural and SKIP
		// tags fall through the switch.
		int tag = tagStack.pop();

		switch (tag) {
		case CODE:
			result.code = text;
			break;
		case MESSAGE:
			result.message = text;
			break;
		case DATABASE_VALID_TO_DATE:
			result.validToDate = text;
			break;
		case DATABASE_VALID_FROM_DATE:
			result.validFromDate = text;
			break;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		// tagStack is created here, so a parse must begin with startDocument before any element
		// callback.
		super.startDocument();
		
		tagStack = new Stack<>();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) {
		
		name = TravelPlannerUtils.selectForSdk(name, localName);
		int cnt = tagStack.size();

		textBuffer = new StringBuilder();
		
		if (envelopeTag.equals(name) && cnt == 0) {
			tagStack.push(ENVELOPE);
		} else if (bodyTag.equals(name) && cnt == 1
				&& tagStack.get(0) == ENVELOPE) {
			tagStack.push(BODY);
		} else if ("GetVersionInfoResponse".equals(name) && cnt == 2
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_VERSION_INFO_RESPONSE);
		} else if ("GetVersionInfoResult".equals(name) && cnt == 3
				&& tagStack.get(2) == GET_VERSION_INFO_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			// The result object exists only from this point, which is why the leaf fields are
			// accepted only beneath this element.
			result = new VersionInfo();
			tagStack.push(GET_VERSION_RESPONSE_RESULT);
		} else if ("Code".equals(name) && cnt == 4
				&& tagStack.get(3) == GET_VERSION_RESPONSE_RESULT
				&& tagStack.get(2) == GET_VERSION_INFO_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(CODE);
		} else if ("Message".equals(name) && cnt == 4
				&& tagStack.get(3) == GET_VERSION_RESPONSE_RESULT
				&& tagStack.get(2) == GET_VERSION_INFO_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(MESSAGE);
		} else if ("DatabaseValidFromDate".equals(name) && cnt == 4
				&& tagStack.get(3) == GET_VERSION_RESPONSE_RESULT
				&& tagStack.get(2) == GET_VERSION_INFO_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(DATABASE_VALID_FROM_DATE);
		} else if ("DatabaseValidToDate".equals(name) && cnt == 4
				&& tagStack.get(3) == GET_VERSION_RESPONSE_RESULT
				&& tagStack.get(2) == GET_VERSION_INFO_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(DATABASE_VALID_TO_DATE);
		} else {
			// Any unmatched element is marked SKIP and ignored. Each branch checks every ancestor,
			// so anything inside that element is ignored as well.
			tagStack.push(SKIP);
		}

	}
}
