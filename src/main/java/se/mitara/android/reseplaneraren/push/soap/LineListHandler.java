/*
 * Parses a SOAP line-list reply, read through SAX, into a LinesResult. startElement pushes one
 * integer per open element that encodes where that element sits: 0 Envelope, 1 Body, 3 Result, 4
 * Code, 5 Message, 6 Items, 7 Item, 8 Id, 9 LineName, or 999 anywhere else. endElement pops that
 * code and uses it to pick the field that gets the element's text. startDocument must run before
 * any startElement, because it creates the stack. getResponse returns null when no Result element
 * sat directly under Body.
 */
package se.mitara.android.reseplaneraren.push.soap;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Builds a LinesResult of LineSubscription entries using the same path-code stack as
 * SubscriptionListHandler.
 */
public class LineListHandler extends SoapHandler {
	/**
	 * One code per currently open element: size() is the depth, and get(i) is the code of the
	 * ancestor at depth i.
	 */
	public Stack<Integer> stack;
	/**
	 * Replaced at every startElement, so at endElement it holds only the text after the latest
	 * opening tag, which for a leaf element is its own text.
	 */
	StringBuilder text;
	/**
	 * Created when Result is found at depth 2, and stays null if the document has none.
	 */
	private LinesResult response;
	/**
	 * The Item being filled in; a new instance is made at each Item start.
	 */
	private LineSubscription currentLine;

	public LinesResult getResponse() {
		return response;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String content = text.toString();
		// Container codes 0, 1, 3 and 6, and 999, match no case and are ignored. Empty or
		// non-numeric Code or Id text makes Integer.parseInt throw NumberFormatException.
		switch (stack.pop()) {
		case 4:
			response.code = Integer.parseInt(content);
			break;
		case 5:
			response.message = content;
			break;
		case 7:
			// Added when the Item closes, so its Id and LineName children have already been
			// stored.
			response.lines.add(currentLine);
			break;
		case 8:
			currentLine.id = Integer.parseInt(content);
			break;
		case 9:
			currentLine.lineName = content;
			break;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh stack per document makes a reused handler start again at depth 0.
		stack = new Stack<Integer>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// The name compared below comes from either qName or localName, as
		// TravelPlannerUtils.selectForSdk picks.
		String currentTag = TravelPlannerUtils.selectForSdk(qName, localName);
		int depth = stack.size();
		// Text is reset here so no text from a previous sibling or the parent leaks into this
		// element.
		text = new StringBuilder();
		// Each element pushes a code for its position in the document, 999 for unknown elements
		if (envelopeTag.equals(currentTag) && depth == 0) {
			stack.push(0);
		} else if (bodyTag.equals(currentTag) && depth == 1
				&& stack.get(0) == 0) {
			stack.push(1);
		} else if ("Result".equals(currentTag) && depth == 2
				&& stack.get(1) == 1 && stack.get(0) == 0) {
			response = new LinesResult();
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
			// lines stays null unless an Items element appears under Result.
			response.lines = new ArrayList<LineSubscription>();
		} else if ("Item".equals(currentTag) && depth == 4
				&& stack.get(3) == 6 && stack.get(2) == 3
				&& stack.get(1) == 1 && stack.get(0) == 0) {
			currentLine = new LineSubscription();
			stack.push(7);
		} else if ("Id".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			// For Envelope/Body/Result/Items/Item/Id the stack holds [0,1,3,6,7] at depth 5, so 8
			// is pushed and endElement parses the text as the line id.
			stack.push(8);
		} else if ("LineName".equals(currentTag) && depth == 5
				&& stack.get(4) == 7 && stack.get(3) == 6
				&& stack.get(2) == 3 && stack.get(1) == 1
				&& stack.get(0) == 0) {
			stack.push(9);
		} else {
			// A known name in the wrong place, such as Id directly under Result, also gets 999.
			// Its descendants get 999 too, because their ancestor checks then fail.
			stack.push(999);
		}
	}
}
