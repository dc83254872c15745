/*
 * Reads a GetColorsResult answer with SAX into a ColorsResult holding the response code, the
 * message and a list of LineColor entries. Each LineType start creates a new LineColor. Its Id,
 * Name, RGB and Transparency children fill it as they close, and the LineType end appends it to
 * result.colors. Leaf values come from text, which startElement clears and characters appends to.
 * startDocument must run first to create stateStack.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * From GetColorsResult down, each startElement pushes exactly one state and each endElement pops
 * one, so the stack depth equals the depth below GetColorsResult. The elements around it, such as
 * the SOAP Envelope and Body, push nothing, so GetColorsResult is read at any depth.
 */
public class LineColorsHandler extends SoapHandler {
	
	/**
	 * State 3 sits at the bottom of the stack while inside GetColorsResult, 4 to 11 name its known
	 * descendants, and 999 marks any other element. Each value must stay distinct so the
	 * endElement switch maps one state to one field.
	 */
	private static final int STATE_IN_GETCOLORSRESULT = 3;
	private static final int STATE_IN_CODE = 4;
	private static final int STATE_IN_MESSAGE = 5;
	private static final int STATE_IN_LINETYPES = 6;
	private static final int STATE_IN_LINETYPE = 7;
	private static final int STATE_IN_ID = 8;
	private static final int STATE_IN_NAME = 9;
	private static final int STATE_IN_RGB = 10;
	private static final int STATE_IN_TRANSPARENCY = 11;
	
	public Stack<Integer> stateStack;
	/**
	 * Created when GetColorsResult opens on an empty stack. A second GetColorsResult at that level
	 * would replace it.
	 */
	private ColorsResult result;
	
	/**
	 * The entry being filled. It is replaced at each LineType start, so the children's values land
	 * in the most recent one.
	 */
	private LineColor lineColor;
	
	StringBuilder text;
	
	public LineColorsHandler() {
	}
	
	public ColorsResult getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Chunks of one text node are joined here.
		text.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		
		String theValue = text.toString();
		
		// An element around GetColorsResult has no state to pop.
		if (stateStack.isEmpty()) {
			return;
		}
		// States 3 and 999 have no case, so popping them changes nothing.
		switch(stateStack.pop()) {
		
		case STATE_IN_LINETYPES:
			break;
		case STATE_IN_LINETYPE:
			result.colors.add(lineColor);
			break;
		case STATE_IN_ID:
			lineColor.id = theValue;
			break;
		case STATE_IN_NAME:
			lineColor.name = theValue;
			break;
		case STATE_IN_RGB:
			lineColor.rgb = theValue;
			break;
		case STATE_IN_TRANSPARENCY:
			// Integer.parseInt needs plain integer text: "50" gives 50, while empty or decimal
			// text throws NumberFormatException out of endElement.
			lineColor.transparency = Integer.parseInt(theValue);
			break;
		case STATE_IN_CODE:
			result.code = theValue;
			break;
		case STATE_IN_MESSAGE:
			result.message = theValue;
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
		
		// Elements around GetColorsResult are skipped without a state.
		if (!"GetColorsResult".equals(element) && stacksize == 0) {
			return;
		}
		// Start parsing with the GetColorsResult element
		if ("GetColorsResult".equals(element) && stacksize == 0) {
			stateStack.push(STATE_IN_GETCOLORSRESULT);
			result = new ColorsResult();

		} else if ("Code".equals(element) && stacksize == 1
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			// Each check compares stack entries from the bottom, so Code is accepted at size 1
			// only as a direct child of GetColorsResult.
			stateStack.push(STATE_IN_CODE);

		} else if ("Message".equals(element) && stacksize == 1
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			stateStack.push(STATE_IN_MESSAGE);
		} else if ("LineTypes".equals(element) && stacksize == 1
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			stateStack.push(STATE_IN_LINETYPES);

		} else if ("LineType".equals(element) && stacksize == 2
				&& stateStack.get(1) == STATE_IN_LINETYPES
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			stateStack.push(STATE_IN_LINETYPE);
			// A fresh object per LineType keeps the entries added to the list distinct.
			lineColor = new LineColor();

		} else if ("Id".equals(element) && stacksize == 3
				&& stateStack.get(2) == STATE_IN_LINETYPE
				&& stateStack.get(1) == STATE_IN_LINETYPES
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			stateStack.push(STATE_IN_ID);

		} else if ("Name".equals(element) && stacksize == 3
				&& stateStack.get(2) == STATE_IN_LINETYPE
				&& stateStack.get(1) == STATE_IN_LINETYPES
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			stateStack.push(STATE_IN_NAME);

		} else if ("RGB".equals(element) && stacksize == 3
				&& stateStack.get(2) == STATE_IN_LINETYPE
				&& stateStack.get(1) == STATE_IN_LINETYPES
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			stateStack.push(STATE_IN_RGB);

		} else if ("Transparency".equals(element) && stacksize == 3
				&& stateStack.get(2) == STATE_IN_LINETYPE
				&& stateStack.get(1) == STATE_IN_LINETYPES
				&& stateStack.get(0) == STATE_IN_GETCOLORSRESULT) {
			stateStack.push(STATE_IN_TRANSPARENCY);

		} else {
			// Unknown elements inside GetColorsResult, and known names at the wrong depth, still
			// push a state so that the matching endElement pop stays balanced.
			stateStack.push(999);
		}
	}
	
}
