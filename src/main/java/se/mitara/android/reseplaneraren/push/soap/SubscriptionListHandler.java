/*
 * Parses a SOAP subscription-list reply, read through SAX, into a SubscriptionResponse holding
 * SubscriptionInfo items. startElement pushes one integer per open element for its position:
 * Envelope 0, Body 1, Result 3, Code 4, Message 5, Items 6, Item 7, then 8 to 13 for Seq,
 * FromName, ToName, FromTime, ToTime and Weekdays, or 999 elsewhere. endElement pops the code and
 * stores the buffered text in the matching field. startDocument has to run first, because it
 * creates the stack.
 */
package se.mitara.android.reseplaneraren.push.soap;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.push.SubscriptionInfo;
import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class SubscriptionListHandler extends SoapHandler {
	/**
	 * Open-element codes: size() is the current depth, and get(i) is the code of the ancestor at
	 * depth i.
	 */
	public Stack<Integer> stack;
	/**
	 * Reset at each startElement, so at endElement it holds a leaf element's own text.
	 */
	StringBuilder text;
	/**
	 * Stays null unless Result appears directly under Body.
	 */
	private SubscriptionResponse response;
	/**
	 * Replaced at each Item start and appended to items when that Item closes.
	 */
	private SubscriptionInfo currentSubscription;

	public SubscriptionResponse getResponse() {
		return response;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String content = text.toString();
		// Codes 0, 1, 3, 6 and 999 are ignored. Seq, Code and Weekdays are parsed with
		// Integer.parseInt, which throws NumberFormatException on empty or non-numeric text.
		switch (stack.pop()) {
		case 4:
			response.code = Integer.parseInt(content);
			break;
		case 5:
			response.message = content;
			break;
		case 7:
			// items is never null here: Item only gets code 7 under an element coded 6, and that
			// Items start already created the list.
			response.items.add(currentSubscription);
			break;
		case 8:
			currentSubscription.seq = Integer.parseInt(content);
			break;
		case 9:
			currentSubscription.from = content;
			break;
		case 10:
			currentSubscription.to = content;
			break;
		case 11:
			currentSubscription.startTime = content;
			break;
		case 12:
			currentSubscription.endTime = content;
			break;
		case 13:
			currentSubscription.days = Integer.parseInt(content);
			break;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new stack per document resets the depth to 0 when the handler is reused.
		stack = new Stack<Integer>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// The tag name comes from qName or localName, as TravelPlannerUtils.selectForSdk chooses.
		String currentTag = TravelPlannerUtils.selectForSdk(qName, localName);
		int depth = stack.size();
		text = new StringBuilder();
		// Each element pushes a code for its position in the document, 999 for unknown elements
		if (envelopeTag.equals(currentTag) && depth == 0) {
			stack.push(0);
		} else if (bodyTag.equals(currentTag) && depth == 1
				&& stack.get(0) == 0) {
			stack.push(1);
		} else if ("Result".equals(currentTag) && depth == 2
				&& stack.get(1) == 1 && stack.get(0) == 0) {
			response = new SubscriptionResponse();
			stack.push(3);
		} else if ("Code".equals(currentTag) && depth == 3
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(4);
		} else if ("Message".equals(currentTag) && depth == 3
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(5);
		} else if ("Items".equals(currentTag) && depth == 3
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(6);
			// items stays null when Result has no Items child.
			response.items = new ArrayList<SubscriptionInfo>();
		} else if ("Item".equals(currentTag) && depth == 4
				&& stack.get(3) == 6 && stack.get(2) == 3
				&& stack.get(1) == 1 && stack.get(0) == 0) {
			// Each Item gets a new SubscriptionInfo, so fields missing from one item keep their
			// defaults instead of the previous item's values.
			currentSubscription = new SubscriptionInfo();
			stack.push(7);
		} else if ("Seq".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(8);
		} else if ("FromName".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(9);
		} else if ("ToName".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(10);
		} else if ("FromTime".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(11);
		} else if ("ToTime".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(12);
		} else if ("Weekdays".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			// For Envelope/Body/Result/Items/Item/Weekdays the stack is [0,1,3,6,7] at depth 5, so
			// 13 is pushed and the text becomes days.
			stack.push(13);
		} else {
			// Misplaced known names, and anything nested under a 999 element, also get 999.
			stack.push(999);
		}
	}
}
