/*
 * SAX content handler that turns a SOAP GetStartEndPoint reply into a StartEndPointResult holding
 * a code, a message and a list of start points. startElement checks each element's name and the
 * exact chain of recognised ancestors on tagStack, then pushes a tag constant, or SKIP for
 * anything else. endElement pops that constant and stores the text gathered since the last start
 * tag, either in the result or in the Point being built. Each push is matched by one pop, so the
 * stack depth always equals the element nesting depth. startDocument must run first, because it
 * creates the stack and an initial result.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class StartEndPointHandler extends SoapHandler {

	private static final int ENVELOPE = 0;
	private static final int BODY = 1;
	private static final int GET_START_END_POINT_RESPONSE = 2;
	private static final int GET_ROUTE_RESPONSE_RESULT = 3;
	private static final int CODE = 4;
	private static final int MESSAGE = 5;
	private static final int START_POINTS = 6;
	private static final int POINT = 8;
	private static final int ID = 9;
	private static final int NAME = 10;
	private static final int TYPE = 11;
	private static final int X = 12;
	private static final int Y = 13;
	private static final int SKIP = 999;

	/**
	 * Replaced by a fresh instance when GetStartEndPointResult opens, so only values read after
	 * that element end up in the returned result.
	 */
	StartEndPointResult result = null;
	/**
	 * The Point whose child elements are being read; created when a Point opens and added to
	 * startPoints when it closes.
	 */
	Point currentPoint = null;

	public Stack<Integer> tagStack;
	/**
	 * Recreated on every start tag, so at the end of a leaf element it holds exactly that
	 * element's text.
	 */
	StringBuilder textBuffer;

	public StartEndPointResult getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one element's text in several chunks, so chunks are appended rather
		// than assigned.
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		String text = textBuffer.toString();
		// Every end tag pops exactly one entry, matching the single push in startElement; SKIP and
		// structural tags fall through the switch with no effect.
		int tag = tagStack.pop();

		switch (tag) {
		case START_POINTS:
			break;
		case POINT:
			// startPoints exists here because the Point branch in startElement only matches inside
			// a StartPoints element, and opening that element creates the list.
			result.startPoints.addPoint(currentPoint);
			break;
		case ID:
			// Example: an Id opened at stack [ENVELOPE, BODY, GET_START_END_POINT_RESPONSE,
			// GET_ROUTE_RESPONSE_RESULT, START_POINTS, POINT] had ID pushed, so its text lands in
			// currentPoint.id here.
			currentPoint.id = text;
			break;
		case NAME:
			currentPoint.name = text;
			break;
		case TYPE:
			currentPoint.type = text;
			break;
		case X:
			currentPoint.x = text;
			break;
		case Y:
			currentPoint.y = text;
			break;
		case CODE:
			result.code = text;
			break;
		case MESSAGE:
			result.message = text;
			break;

		}
	}

	@Override
	public void startDocument() {
		result = new StartEndPointResult();
		tagStack = new Stack<>();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) {

		// From here on name holds whatever selectForSdk returns for the qualified and local names.
		name = TravelPlannerUtils.selectForSdk(name, localName);
		// cnt is the current nesting depth; together with the stored ancestors it accepts each tag
		// at only one expected position.
		int cnt = tagStack.size();

		textBuffer = new StringBuilder();

		// envelopeTag and bodyTag are inherited from SoapHandler.
		if (envelopeTag.equals(name) && cnt == 0) {
			tagStack.push(ENVELOPE);
		} else if (bodyTag.equals(name) && cnt == 1
				&& tagStack.get(0) == ENVELOPE) {
			tagStack.push(BODY);
		} else if ("GetStartEndPointResponse".equals(name) && cnt == 2
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_START_END_POINT_RESPONSE);
		} else if ("GetStartEndPointResult".equals(name) && cnt == 3
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			result = new StartEndPointResult();
			tagStack.push(GET_ROUTE_RESPONSE_RESULT);
		} else if ("Code".equals(name) && cnt == 4
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(CODE);
		} else if ("Message".equals(name) && cnt == 4
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(MESSAGE);
		} else if ("StartPoints".equals(name) && cnt == 4
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			// Each StartPoints element starts a new, empty list.
			result.startPoints = new PointList();
			tagStack.push(START_POINTS);
		} else if ("Point".equals(name) && cnt == 5
				&& tagStack.get(4) == START_POINTS
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			currentPoint = new Point();
			tagStack.push(POINT);
		} else if ("Id".equals(name) && cnt == 6 && tagStack.get(5) == POINT
				&& tagStack.get(4) == START_POINTS
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(ID);
		} else if ("Name".equals(name) && cnt == 6 && tagStack.get(5) == POINT
				&& tagStack.get(4) == START_POINTS
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(NAME);
		} else if ("Type".equals(name) && cnt == 6 && tagStack.get(5) == POINT
				&& tagStack.get(4) == START_POINTS
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(TYPE);
		} else if ("X".equals(name) && cnt == 6 && tagStack.get(5) == POINT
				&& tagStack.get(4) == START_POINTS
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(X);
		} else if ("Y".equals(name) && cnt == 6 && tagStack.get(5) == POINT
				&& tagStack.get(4) == START_POINTS
				&& tagStack.get(3) == GET_ROUTE_RESPONSE_RESULT
				&& tagStack.get(2) == GET_START_END_POINT_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(Y);
		} else {
			// Unrecognised elements push SKIP. Every branch checks the whole ancestor chain, so
			// anything nested under a SKIP is skipped too.
			tagStack.push(SKIP);
		}

	}
}
