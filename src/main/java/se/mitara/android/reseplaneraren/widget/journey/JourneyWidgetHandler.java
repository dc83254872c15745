/*
 * Parses the widget SOAP answer into a JourneyWidgetResult by keeping a stack of element names and
 * joining it into a slash path on each event. startElement pushes a name, clears the text buffer
 * and creates the result or its RealTimeInfo when their paths open. endElement stores the trimmed
 * text of a direct child of either path in the matching field, then pops. getResult stays null
 * until the result element has started.
 */
package se.mitara.android.reseplaneraren.widget.journey;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Reads the answer of widget.asp?ver=new:
 * <pre>
 * soap:Envelope/soap:Body/GetJourneyWidgetResponse/GetJourneyWidgetResult/
 *   Code, Message, PreviousDepDateTime, DepDateTime, NextDepDateTime, ServerDateTime,
 *   HasDeviations ("true"/"false"),
 *   RealTimeInfo/{NewDepPoint, DepTimeDeviation, DepDeviationAffect, Canceled}
 * </pre>
 * Elements are matched by their whole path, so known names elsewhere are ignored.
 */
public class JourneyWidgetHandler extends SoapHandler {

	private static final String RESULT_PATH = envelopeTag + "/" + bodyTag
			+ "/GetJourneyWidgetResponse/GetJourneyWidgetResult";
	private static final String REALTIME_PATH = RESULT_PATH + "/RealTimeInfo";

	private final List<String> path = new ArrayList<String>();
	/**
	 * Cleared on every start and end tag, so it holds only the text of the innermost element and
	 * not the whitespace between siblings.
	 */
	private StringBuilder text = new StringBuilder();
	private JourneyWidgetResult result;

	public JourneyWidgetResult getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		path.add(TravelPlannerUtils.selectForSdk(qName, localName));
		text = new StringBuilder();
		String current = join();
		if (RESULT_PATH.equals(current)) {
			result = new JourneyWidgetResult();
		} else if (REALTIME_PATH.equals(current) && result != null) {
			result.realTimeInfo = new RealTimeInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String current = join();
		// The current path without its last segment, or "" at the root; for a path a/b/Code the
		// parent is a/b.
		String parent = current.substring(0, current.lastIndexOf('/') < 0 ? 0 : current.lastIndexOf('/'));
		// Popped only after join, so current above still ends with this element's name.
		String name = path.remove(path.size() - 1);
		String content = text.toString().trim();

		if (RESULT_PATH.equals(parent)) {
			if ("Code".equals(name)) {
				// An empty or non-numeric Code throws NumberFormatException.
				result.code = Integer.parseInt(content);
			} else if ("Message".equals(name)) {
				result.message = content;
			} else if ("PreviousDepDateTime".equals(name)) {
				result.previousDepDateTime = content;
			} else if ("DepDateTime".equals(name)) {
				result.depDateTime = content;
			} else if ("NextDepDateTime".equals(name)) {
				result.nextDepDateTime = content;
			} else if ("ServerDateTime".equals(name)) {
				result.serverDateTime = content;
			} else if ("HasDeviations".equals(name)) {
				// Boolean.parseBoolean gives true only for "true" in any case; anything else is
				// false.
				result.deviations = Boolean.parseBoolean(content);
			}
		} else if (REALTIME_PATH.equals(parent) && result.realTimeInfo != null) {
			RealTimeInfo info = result.realTimeInfo;
			if ("NewDepPoint".equals(name)) {
				// An empty element becomes null rather than "".
				info.newDepPoint = content.length() == 0 ? null : content;
			} else if ("DepTimeDeviation".equals(name)) {
				// Throws NumberFormatException on empty or non-numeric text.
				info.depTimeDeviation = Integer.parseInt(content);
			} else if ("DepDeviationAffect".equals(name)) {
				info.depDeviationAffect = RealTimeInfo.convertFromStringValue(content);
			} else if ("Canceled".equals(name)) {
				// Exactly lowercase "true" counts, unlike HasDeviations, which ignores case.
				info.canceled = "true".equals(content);
			}
		}
		text = new StringBuilder();
	}

	/**
	 * Joins the stack with slashes, so ["a","b","c"] gives "a/b/c" and an empty stack gives "".
	 */
	private String join() {
		StringBuilder sb = new StringBuilder();
		for (String element : path) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(element);
		}
		return sb.toString();
	}
}
