/*
 * Parses a SOAP nearest-stop-area response with SAX into a NearestStopAreaList. startDocument
 * creates that list and an integer stack. startElement pushes one code per element, chosen from
 * the element's name and the exact codes beneath it, and endElement pops that code to decide where
 * the element's text goes. characters appends into a buffer that each startElement replaces, so
 * only text after the latest opening tag reaches endElement. getResponse returns the list once
 * parsing ends, holding the code, the message and each completed stop area.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.Stack;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class NearestStopAreaHandler extends SoapHandler {
		
	/**
	 * Filled in place during the parse and returned by getResponse; each startDocument replaces
	 * it.
	 */
	private NearestStopAreaList response;
	private NearestStopAreaResult result;
	private NearestStopArea stopArea;
	/**
	 * One code per open element, deepest on top: 0 envelope, 1 body, 2 response, 3 result, 4 code,
	 * 5 message, 6 the stop-area list, 7 one stop area, 8 to 12 its fields, 999 anything else.
	 */
	public Stack<Integer> elementStack; 
    StringBuilder text;

    public NearestStopAreaList getResponse() {
		return response;
	}
	
	@Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        String finishedText = text.toString();
        
        // Every branch of startElement pushes exactly one code, so this pop always matches the
        // element being closed, including unrecognised ones coded 999.
        switch (elementStack.pop()) {
        case 4:
        	/* code END */
        	response.code = finishedText;
        	break;
        case 5:
        	/* message END */
        	response.message = finishedText;
        	break;
        case 7:
        	/* NearestStopArea END */
        	response.addStopArea(stopArea);
        	break;
        case 8:
        	/* NearestStopArea - Id END */
        	stopArea.id = finishedText;
        	break;
        case 9:
        	/* NearestStopArea - Name END */
        	stopArea.name = finishedText;
        	break;
        case 10:
        	/* NearestStopArea - X END */
        	stopArea.x = finishedText; 
        	break;
        case 11:
        	/* NearestStopArea - Y END */
        	stopArea.y = finishedText; 
        	break;
        case 12:
        	/* NearestStopArea - Distance END */
        	stopArea.distance = Integer.parseInt(finishedText);
        	break;
        // Codes 0 to 3, 6 and 999 carry no value of their own, so their text is dropped.
        default:
        	break;
        }
    }

	/**
	 * Must run before any element callback, since startElement reads the stack created here.
	 */
	@Override
	public void startDocument() {
		this.response = new NearestStopAreaList();
		this.elementStack = new Stack<Integer>();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes attrs) {
		String rightName = TravelPlannerUtils.selectForSdk(qName, name); 
        
        // Each branch below needs an exact depth and exact codes at every level beneath, so a
        // known name matches only at its place in the tree. For example, Id under Envelope, Body,
        // response, result, NearestStopAreas and NearestStopArea finds size 6 and codes
        // 0,1,2,3,6,7, pushes 8, and its end tag stores the text as the stop area's id.
        int stack = elementStack.size();
		// A new buffer per opening tag keeps text from earlier elements out of this element's
		// value.
		text = new StringBuilder();
		
		// envelopeTag and bodyTag come from SoapHandler and are compared against the name chosen
		// by selectForSdk.
		if (envelopeTag.equals(rightName) && stack == 0) {
			/* envelope */			
			elementStack.push(0);
		} else if (bodyTag.equals(rightName) && stack == 1 && elementStack.get(0) == 0) {
			/* body */
			elementStack.push(1);
		} else if ("GetNearestStopAreaResponse".equals(rightName) && stack == 2 && elementStack.get(1) == 1 &&
				elementStack.get(0) == 0) {
			/* GetNearestStopAreaResponse */
			elementStack.push(2);
		} else if ("GetNearestStopAreaResult".equals(rightName) && stack == 3 && elementStack.get(2) == 2 &&
				elementStack.get(1) == 1 && 
				elementStack.get(0) == 0) {
			/* GetNearestStopAreaResult */
			result = new NearestStopAreaResult();
			// result is created here, but code, message and stop areas are written to response in
			// endElement.
			elementStack.push(3);
		} else if ("Code".equals(rightName)  && stack == 4 && elementStack.get(3) == 3 &&
				elementStack.get(2) == 2 && elementStack.get(1) == 1 && 
				elementStack.get(0) == 0) {
			/* code */
			elementStack.push(4);
		} else if ("Message".equals(rightName)  && stack == 4 && elementStack.get(3) == 3 &&
				elementStack.get(2) == 2 && elementStack.get(1) == 1 && 
				elementStack.get(0) == 0) {
			/* message */
			elementStack.push(5);
		} else if ("NearestStopAreas".equals(rightName)  && stack == 4 && elementStack.get(3) == 3 &&
				elementStack.get(2) == 2 && elementStack.get(1) == 1 && 
				elementStack.get(0) == 0) {
			/* NearestStopAreas */
			result.response = new NearestStopAreaList();
			// This list is attached to result; closing code 6 adds nothing of its own.
			elementStack.push(6);
		} else if ("NearestStopArea".equals(rightName)  && stack == 5 && elementStack.get(4) == 6 &&
				elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && 
				elementStack.get(0) == 0) {
			/* NearestStopArea */
			this.stopArea = new NearestStopArea();
			// A fresh object per stop area keeps one area's fields out of the next; the field
			// cases in endElement write to the one created last.
			elementStack.push(7);
		} else if ("Id".equals(rightName)  && stack == 6 && elementStack.get(5) == 7 &&
				elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 &&
				elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			/* NearestStopArea - Id */
			elementStack.push(8);
		} else if ("Name".equals(rightName)  && stack == 6 && elementStack.get(5) == 7 &&
				elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 &&
				elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			/* NearestStopArea - Name */
			elementStack.push(9);
		} else if ("X".equals(rightName)  && stack == 6 && elementStack.get(5) == 7 &&
				elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 &&
				elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			/* NearestStopArea - X */
			elementStack.push(10);
		} else if ("Y".equals(rightName)  && stack == 6 && elementStack.get(5) == 7 &&
				elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 &&
				elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			/* NearestStopArea - Y */
			elementStack.push(11);
		} else if ("Distance".equals(rightName)  && stack == 6 && elementStack.get(5) == 7 &&
				elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 &&
				elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			/* NearestStopArea - Distance */
			elementStack.push(12);
		} else {
			/* other unknown elements */
			elementStack.push(999);
		}
	}
}
