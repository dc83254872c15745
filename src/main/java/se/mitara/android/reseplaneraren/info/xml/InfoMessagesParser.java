/*
 * Builds an InfoMessagesResponse from a SOAP GetInfoMessage reply as SAX events arrive.
 * startElement pushes exactly one state per opened element, and endElement pops one, so the stack
 * mirrors the path of open elements. Each state is chosen from the element name and the full chain
 * of states beneath it. Text is gathered in a buffer that each startElement replaces, and
 * endElement stores it into the response or into the InfoMessage being built. startDocument must
 * run first because it creates the stack, and getResult stays null unless a GetInfoMessageResult
 * element was opened.
 */
package se.mitara.android.reseplaneraren.info.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class InfoMessagesParser extends SoapHandler {

	// Parser states, one per nesting level of the known elements
	private static final int STATE_ENVELOPE = 0;
	private static final int STATE_BODY = 1;
	private static final int STATE_GETINFOMESSAGERESPONSE = 2;
	private static final int STATE_GETINFOMESSAGERESULT = 3;
	private static final int STATE_CODE = 4;
	private static final int STATE_MESSAGE = 5;
	private static final int STATE_MESSAGES = 6;
	private static final int STATE_MESSAGE_ITEM = 7;
	private static final int STATE_MESSAGE_ITEM_CASENO = 8;
	private static final int STATE_MESSAGE_ITEM_TEXT = 9;
	private static final int STATE_MESSAGE_ITEM_URGENT = 10;
	/**
	 * Pushed for any element off the known path, so the pop in endElement always has a matching
	 * push.
	 */
	private static final int STATE_UNKNOWN = 999;

	/**
	 * Index 0 is the outermost open element; the size is the current nesting depth.
	 */
	public Stack<Integer> states;
	
	InfoMessagesResponse result;

	public InfoMessagesResponse getResult() {
		return result;
	}
	
	/**
	 * Filled by the CaseNo, Text and Urgent children, and appended to the list when its
	 * InfoMessage element closes.
	 */
	private InfoMessage currentMessage;

	StringBuilder textBuffer;

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so the chunks are appended rather than
		// assigned.
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		// The buffer was reset by the latest startElement, so for a leaf element this is its whole
		// text.
		String text = textBuffer.toString();

		switch (states.pop()) {

		// Result -> code and message
		case STATE_CODE:
			result.code = text;
			break;
		case STATE_MESSAGE:
			result.message = text;
			break;
			
		case STATE_MESSAGE_ITEM:
			result.messages.addMessage(currentMessage);
			break;
		case STATE_MESSAGE_ITEM_CASENO:
			currentMessage.caseNo = text;
			break;
		case STATE_MESSAGE_ITEM_TEXT:
			currentMessage.text = text;
			break;
		case STATE_MESSAGE_ITEM_URGENT:
			// parseBoolean gives true only for "true" in any letter case; "1" or empty text gives
			// false.
			currentMessage.urgent = Boolean.parseBoolean(text);
			break;
			
		case STATE_ENVELOPE:
		case STATE_BODY:
		case STATE_GETINFOMESSAGERESPONSE:
		case STATE_GETINFOMESSAGERESULT:
		case STATE_UNKNOWN:
		case STATE_MESSAGES:
			break;

		default:
			break;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		states = new Stack<Integer>();
	}

	@Override
	public void startElement(String uri, String localName, String element,
			Attributes attrs) {

		element = TravelPlannerUtils.selectForSdk(element, localName);

		// Names match only at their exact depth and under the expected ancestor states: a Code
		// inside an InfoMessage sits at depth 6, not 4, so it becomes STATE_UNKNOWN.
		int depth = states.size();
		textBuffer = new StringBuilder();

		if (envelopeTag.equals(element) && depth == 0) { // ENVELOPE
			states.push(STATE_ENVELOPE);

		} else if (bodyTag.equals(element) && depth == 1
				&& states.get(0) == STATE_ENVELOPE) { // BODY
			states.push(STATE_BODY);

		} else if ("GetInfoMessageResponse".equals(element) && depth == 2
				&& states.get(1) == STATE_BODY && states.get(0) == STATE_ENVELOPE) { // GETINFOMESSAGERESPONSE
			states.push(STATE_GETINFOMESSAGERESPONSE);

		} else if ("GetInfoMessageResult".equals(element) && depth == 3
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // GETINFOMESSAGERESULT
			// The response exists only from here on, and the path checks below make sure Code,
			// Message and InfoMessages open after it.
			result = new InfoMessagesResponse();
			states.push(STATE_GETINFOMESSAGERESULT);

		} else if ("Code".equals(element) && depth == 4
				&& states.get(3) == STATE_GETINFOMESSAGERESULT
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // CODE
			states.push(STATE_CODE);

		} else if ("Message".equals(element) && depth == 4
				&& states.get(3) == STATE_GETINFOMESSAGERESULT
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // MESSAGE
			states.push(STATE_MESSAGE); 

		} else if ("InfoMessages".equals(element) && depth == 4
				&& states.get(3) == STATE_GETINFOMESSAGERESULT
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // INFOMESSAGES
			// Created when the container opens, before any item can be added to it.
			result.messages = new InfoMessages();
			states.push(STATE_MESSAGES); 
			
		} else if ("InfoMessage".equals(element) && depth == 5
				&& states.get(4) == STATE_MESSAGES
				&& states.get(3) == STATE_GETINFOMESSAGERESULT
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // MESSAGEITEM
			// A new object per item, so no field carries over from the previous item.
			currentMessage = new InfoMessage();
			states.push(STATE_MESSAGE_ITEM); 

		} else if ("CaseNo".equals(element) && depth == 6
				&& states.get(5) == STATE_MESSAGE_ITEM
				&& states.get(4) == STATE_MESSAGES
				&& states.get(3) == STATE_GETINFOMESSAGERESULT
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // CASENO
			states.push(STATE_MESSAGE_ITEM_CASENO); 

		} else if ("Text".equals(element) && depth == 6
				&& states.get(5) == STATE_MESSAGE_ITEM
				&& states.get(4) == STATE_MESSAGES
				&& states.get(3) == STATE_GETINFOMESSAGERESULT
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // TEXT
			states.push(STATE_MESSAGE_ITEM_TEXT); 

		} else if ("Urgent".equals(element) && depth == 6
				&& states.get(5) == STATE_MESSAGE_ITEM
				&& states.get(4) == STATE_MESSAGES
				&& states.get(3) == STATE_GETINFOMESSAGERESULT
				&& states.get(2) == STATE_GETINFOMESSAGERESPONSE
				&& states.get(1) == STATE_BODY
				&& states.get(0) == STATE_ENVELOPE) { // URGENT
			states.push(STATE_MESSAGE_ITEM_URGENT); 

		} else {
			// Ignore, unknown elements are unimportant
			states.push(STATE_UNKNOWN);
		}
	}
}
