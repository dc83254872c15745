/*
 * Reads a SOAP journey path response with SAX into a JourneyPathResult, keeping its Code and
 * Message. startElement pushes one integer state per element and endElement pops it, so the stack
 * mirrors the path of open elements. startDocument must run first because it creates the stack.
 * States are pushed only along the exact path Envelope, Body, GetJourneyPathResponse,
 * GetJourneyPathResult. Any element off that path pushes 999, so everything below it is ignored.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class JourneyPathHandler extends SoapHandler {
	
	private static final int STATE_IN_CODE = 4;
	private static final int STATE_IN_MESSAGE = 5;
	private static final int STATE_IN_RESULTXML = 6;
	
	/**
	 * Holds one entry per open element: 0 to 3 mark the four wrapper levels, 4 to 6 the leaf
	 * children, and 999 an ignored element.
	 */
	public Stack<Integer> stateStack;
	/**
	 * Stays null until GetJourneyPathResult opens, so getResult returns null for a response
	 * without that path.
	 */
	private JourneyPathResult result;
	
	StringBuilder text;
	
	public JourneyPathHandler() {
		
	}
	
	public JourneyPathResult getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so the chunks are appended.
		text.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		
		// The text was reset at the last startElement, so for a leaf such as Code it is exactly
		// the leaf's content.
		String theValue = text.toString();
		
		// Every startElement pushes exactly once, so this pop always matches the element now
		// closing.
		switch(stateStack.pop()) {
		
		case STATE_IN_CODE:
			result.code = theValue;
			break;
		case STATE_IN_MESSAGE:
			result.message = theValue;
			break;
		case STATE_IN_RESULTXML:
			break;
		default:
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		stateStack = new Stack<Integer>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) {
		
		final String element = TravelPlannerUtils.selectForSdk(qName, localName);
		final int stacksize = stateStack.size();
		text = new StringBuilder();
		
		// Walk down from the SOAP envelope to the GetJourneyPathResult element
		if (SoapHandler.envelopeTag.equals(element) && stacksize == 0) {
			stateStack.push(0);
    
        } else if (SoapHandler.bodyTag.equals(element) && stacksize == 1
                && stateStack.get(0) == 0) {
            stateStack.push(1);
		
		} else if ("GetJourneyPathResponse".equals(element) && stacksize == 2
				&& stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(2);
		
		} else if ("GetJourneyPathResult".equals(element) && stacksize == 3
				&& stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			result = new JourneyPathResult();
			stateStack.push(3);

		} else if ("Code".equals(element) && stacksize == 4
				&& stateStack.get(3) == 3 && stateStack.get(2) == 2 
				&& stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(STATE_IN_CODE);

		} else if ("Message".equals(element) && stacksize == 4
				&& stateStack.get(3) == 3 && stateStack.get(2) == 2 
				&& stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(STATE_IN_MESSAGE);

		} else if ("ResultXML".equals(element) && stacksize == 4
				&& stateStack.get(3) == 3 && stateStack.get(2) == 2 
				&& stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(STATE_IN_RESULTXML);

			
		// If state is unknown keep track of how many levels to ignore
		} else {
			stateStack.push(999);
		}
	}
	
}
