/*
 * Turns a SOAP journey-planning response into a JourneyResult object graph, acting as a SAX
 * handler. startElement matches each element's name together with the exact chain of its
 * ancestors. It pushes a numeric code for that position onto elementStack, and when a container
 * opens it creates a fresh object or list. characters collects the text, and endElement pops the
 * code and either stores the text in a field of the object being filled or attaches a finished
 * object or list to its owner. The objects under construction are shared fields, so child values
 * always go to the most recently opened element of each kind. Once the parse is done, buildResult
 * moves each journey flagged as an origin journey into the journey that follows it, then returns
 * the result.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Elements are identified by integer codes rather than by name. Codes 0 to 3 are the envelope,
 * body, response and GetJourneyResult wrappers, 4 to 112 are the positions matched in
 * startElement, and 999 marks anything else. A code pushed in startElement takes effect only
 * through the matching case in endElement, so supporting a new element means adding a branch there
 * and a case here with the same code.
 */
public class JourneyResponseParser extends SoapHandler {

	// construction vars
	private JourneyResult result;
	/**
	 * Journey currently being filled. It is replaced when a Journey element opens and appended to
	 * journeyList when that element closes, so every journey-level leaf value lands in the latest
	 * Journey.
	 */
	private Journey journey;
	/**
	 * Created when Journeys opens and grows by one at each closing Journey. It is handed to
	 * result.journeys when Journeys closes, and also each time an OriginJourney element closes.
	 */
	private ArrayList<Journey> journeyList;
	private PriceInfo priceInfo;
	/**
	 * A new list starts at each Prices element and is assigned to journey.prices when Prices
	 * closes, so each journey keeps the list built inside it.
	 */
	private ArrayList<PriceInfo> priceInfoList;
	/**
	 * CountyInfo in progress under a PriceInfo's Counties element. countyList is rebuilt per
	 * Counties element and attached to priceInfo.counties when that element closes.
	 */
	private CountyInfo county;
	private ArrayList<CountyInfo> countyList;
	/**
	 * RouteLink currently open. Its nested From, To, Line, RealTime, PriceZones and Deviations
	 * results are attached to it as each of those elements closes.
	 */
	private RouteLink routeLink;
	private ArrayList<RouteLink> routeLinkList;
	/**
	 * RealTime block of the current route link. Unlike the other children, it gathers its
	 * RealTimeInfo and RealTimeRoadInfo entries through its own add methods rather than through a
	 * list held in this handler.
	 */
	private RealTime realTime;
	private RealTimeInfo realTimeInfo;
	private RealTimeRoadInfo roadInfo;
	/**
	 * From place of the current route link. The matching To place is held in the field named
	 * destination, and both are attached to routeLink when their element closes.
	 */
	private From from;
	private To destination;
	/**
	 * Line of the current route link. It in turn receives the footnote and point-on-route-link
	 * lists built beneath it.
	 */
	private Line line;
	private PointOnRouteLink pointOnRouteLink;
	private ArrayList<PointOnRouteLink> pointOnRouteLinkList;
	private FootNote footNote;
	private ArrayList<FootNote> footNoteList;
	/**
	 * Deviation under a route link's Deviations element. It receives its own scope list and web
	 * link list, each rebuilt when its container element opens.
	 */
	private Deviation deviation;
	private ArrayList<Deviation> deviationList;
	private DeviationScope deviationScope;
	private ArrayList<DeviationScope> deviationScopeList;
	private WebLink webLink;
	private ArrayList<WebLink> webLinks;
	/**
	 * PriceZone entries of a route link's PriceZones element. Each entry receives only the Id
	 * text.
	 */
	private PriceZone priceZone;
	private ArrayList<PriceZone> priceZoneList;

	/**
	 * Text of the element being read. startElement replaces it with an empty builder and
	 * characters appends to it. A leaf element's value is therefore everything that arrived since
	 * its own start tag, even when the parser splits it across several characters calls.
	 */
	StringBuilder textBuffer;

	/**
	 * Holds one code per open element, outermost first. Its size is the depth of the element about
	 * to open, and startElement reads codes at fixed indices to check the ancestor chain. It is
	 * created in startDocument, so it stays null until a parse begins.
	 */
	public Stack<Integer> elementStack;

	/**
	 * Reorders the parsed journeys and returns the result built during parsing, so it gives a
	 * complete answer only after the parse has ended. Each journey marked as an origin journey is
	 * stored on the journey right after it and dropped from the list. Example: journeys [A origin,
	 * B, C origin, D] give B.originJourney = A and D.originJourney = C, leaving [B, D]. It returns
	 * null if no GetJourneyResult element has ever been seen by this handler.
	 */
	public JourneyResult buildResult() {
		
		// Originjourneys has to be put inside the nextJourney elements.
		try {
			// Origin journeys are collected first and removed after the loop. Removing them inside
			// the indexed loop would shift later elements down, so i+1 would no longer point at
			// the companion journey.
			ArrayList<Journey> toRemove = new ArrayList<Journey>();
			for (int i = 0; i < result.journeys.size(); i++) {
				Journey j = result.journeys.get(i);
				if (j.isOriginJourney) {
					// An origin journey belongs to the journey at the next index, so the response
					// must list each origin journey directly before the journey it goes with.
					result.journeys.get(i+1).originJourney = j; // Put the origin journey in
					toRemove.add(j); // Save for removal later
				}
			}
			
			// Remove all of the originjourneys from result.journeys
			for (Journey j : toRemove) {
				// List.remove(Object) drops the first element equal to j, so one element is
				// removed for each collected journey.
				result.journeys.remove(j);
			}
			
		} catch (Exception e) {
			// Any exception here is printed and swallowed, for example one caused by a null result
			// or a null journey list. If the first loop throws, no origin journey is removed at
			// all.
			e.printStackTrace();
		}

		// Returned even when the reordering above stopped part way.
		return this.result;
	}

	/**
	 * Called by the SAX parser with chunks of character data. Several calls may arrive for one
	 * text node, which is why the chunks are appended rather than assigned.
	 */
	public void characters(char[] ch, int start, int length)
			 {
		// textBuffer is first created by startElement, so this relies on the parser reporting text
		// only after an element has opened.
		textBuffer.append(ch, start, length);
		
	}

	/**
	 * Pops the code of the closing element and dispatches on it. Leaf codes copy the buffered text
	 * into a field of the current object. Container codes either add the finished object to its
	 * list or attach the finished list or object to its owner. Codes with no case, such as 0 to 3,
	 * 87 and 999, only pop.
	 */
	public void endElement(String uri, String localName, String name)
			 {
		// For a leaf this is exactly its content. For a container it holds only what arrived after
		// the most recent start tag inside it, which the container cases do not use.
		String text = textBuffer.toString();

		// The pop keeps the stack in step with the document. Every startElement pushes exactly one
		// code, including 999 for unknown elements, so each endElement removes the code of the
		// element it closes.
		switch (elementStack.pop()) {
		case 4:
			// Codes 4 to 6 are the leaf children of GetJourneyResult and write straight into
			// result.
			result.errorCode = text;
			break;
		case 5:
			result.message = text;
			break;
		case 6:
			result.journeyResultKey = text;
			break;
		case 112:
			// Only the text true, in any letter case, sets isOriginJourney, and buildResult reads
			// that flag later.
			journey.isOriginJourney = Boolean.parseBoolean(text);
			// falls through to case 7
		case 7:
			// Reached when Journeys closes and also after every OriginJourney element, so
			// result.journeys points at the same list object that is still being filled.
			result.journeys = journeyList;
			break;
		case 8:
			// Each Journey is appended only when it closes, so list order is document order.
			// buildResult depends on that order when pairing origin journeys.
			journeyList.add(journey);
			break;
		case 9:
			// The key copied below is whatever result.journeyResultKey holds when SequenceNo
			// closes. For a journey to get the key, JourneyResultKey must close earlier in the
			// document.
			journey.sequenceNo = text;
			// the journey takes the result key of its parent result
			journey.journeyResultKey = result.journeyResultKey;
			break;
		case 10:
			journey.depDateTime = text;
			break;
		case 11:
			journey.arrDateTime = text;
			break;
		case 12:
			journey.depWalkDist = text;
			break;
		case 13:
			journey.arrWalkDist = text;
			break;
		case 14:
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text. Nothing
			// here catches it, so the exception propagates out of endElement to the parser.
			journey.noOfChanges = Integer.parseInt(text);
			break;
		case 15:
			// Boolean.parseBoolean yields false for anything other than true in any letter case,
			// including empty text.
			journey.guaranteed = Boolean.parseBoolean(text);
			break;
		case 16:
			journey.cO2factor = text;
			break;
		case 17:
			journey.noOfZones = text;
			break;
		case 18:
			journey.priceZoneList = text;
			break;
		case 19:
			journey.fareType = text;
			break;
		case 20:
			// Lists are attached when their container closes, and the same list object was filled
			// item by item while the container was open.
			journey.prices = priceInfoList;
			break;
		case 21:
			// Needs the PriceInfo created at this element's start tag; each one joins the list of
			// the enclosing Prices element.
			priceInfoList.add(priceInfo);
			break;
		case 22:
			priceInfo.priceType = text;
			break;
		case 23:
			// The price text goes through setPrice rather than a direct field assignment like the
			// sibling values.
			priceInfo.setPrice(text);;
			break;
		case 24:
			priceInfo.vAT = text;
			break;
		case 25:
			priceInfo.journeyTicketKey = text;
			break;
		case 26:
			// Attaches the county list to the PriceInfo that is still open around it.
			priceInfo.counties = countyList;
			break;
		case 27:
			countyList.add(county);
			break;
		case 28:
			county.countyCode = text;
			break;
		case 29:
			county.price = text;
			break;
		case 30:
			journey.journeyKey = text;
			break;
		case 31:
			// Route links of the current journey. routeLinkList is replaced at the next RouteLinks
			// element, so each journey keeps the list it closed with.
			journey.routeLinks = routeLinkList;
			break;
		case 32:
			routeLinkList.add(routeLink);
			break;
		case 33:
			routeLink.routeLinkKey = text;
			break;
		case 34:
			routeLink.depDateTime = text;
			break;
		case 35:
			routeLink.depIsTimingPoint = text;
			break;
		case 36:
			routeLink.arrDateTime = text;
			break;
		case 37:
			routeLink.arrIsTimingPoint = text;
			break;
		case 38:
			routeLink.callTrip = Boolean.parseBoolean(text);
			break;
		case 39:
			// Price zones belong to the route link; the journey's PriceZoneList at code 18 is a
			// separate text field.
			routeLink.priceZones = priceZoneList;
			break;
		case 40:
			priceZoneList.add(priceZone);
			break;
		case 41:
			priceZone.id = text;
			break;
		case 42:
			// The RealTime object is attached once complete; its entries were added under codes 43
			// and 51 while it was open.
			routeLink.realTime = realTime;
			break;
		case 43:
			// Each RealTimeInfo is handed to realTime as it closes, which requires the RealTime
			// created by the enclosing start tag.
			realTime.addRealTimeInfo(realTimeInfo);
			break;
		case 44:
			realTimeInfo.newDepPoint = text;
			break;
		case 45:
			realTimeInfo.newArrPoint = text;
			break;
		case 46:
			// Parsed like NoOfChanges, so non-numeric text throws out of endElement.
			realTimeInfo.depTimeDeviation = Integer.parseInt(text);
			break;
		case 47:
			// The affect text is converted by RealTimeInfo.convertFromStringValue instead of being
			// stored as text.
			realTimeInfo.depDeviationAffect = RealTimeInfo.convertFromStringValue(text);
			break;
		case 48:
			realTimeInfo.arrTimeDeviation = Integer.parseInt(text);
			break;
		case 49:
			realTimeInfo.arrDeviationAffect = RealTimeInfo.convertFromStringValue(text);
			break;
		case 50:
			realTimeInfo.canceled = Boolean.parseBoolean(text);
			break;
		case 51:
			// Road information goes into the same RealTime object as the RealTimeInfo entries,
			// through its separate add method.
			realTime.addRealTimeRoadInfo(roadInfo);
			break;
		case 52:
			roadInfo.road = text;
			break;
		case 53:
			roadInfo.reason = text;
			break;
		case 54:
			roadInfo.info = text;
			break;
		case 55:
			// From and To reuse the Id, Name and StopPoint element names. startElement tells them
			// apart by the parent code, 55 or 59, giving each its own cases here.
			routeLink.from = from;
			break;
		case 56:
			from.id = text;
			break;
		case 57:
			from.name = text;
			break;
		case 58:
			from.stopPoint = text;
			break;
		case 59:
			// The To place was built in the field named destination.
			routeLink.to = destination;
			break;
		case 60:
			destination.id = text;
			break;
		case 61:
			destination.name = text;
			break;
		case 62:
			destination.stopPoint = text;
			break;
		case 63:
			// Attaches the Line after all of its own children, including footnotes and points,
			// have been filled.
			routeLink.line = line;
			break;
		case 64:
			line.name = text;
			break;
		case 65:
			line.no = text;
			break;
		case 66:
			line.runNo = text;
			break;
		case 67:
			line.lineTypeId = Integer.parseInt(text);
			break;
		case 68:
			line.lineTypeName = text;
			// Besides being stored, the line type name is passed to TravelPlannerUtils.cacheIcon
			// during parsing, once for each Line element that has one.
			TravelPlannerUtils.cacheIcon(text);
			break;
		case 69:
			line.transportModeId = text;
			break;
		case 70:
			line.transportModeName = text;
			break;
		case 71:
			line.trainNo = text;
			break;
		case 72:
			line.towards = text;
			break;
		case 73:
			line.operatorId = text;
			break;
		case 74:
			line.operatorName = text;
			break;
		case 75:
			// Footnotes and points on the route link are attached to the Line, not to the route
			// link.
			line.footNotes = footNoteList;
			break;
		case 76:
			footNoteList.add(footNote);
			break;
		case 77:
			footNote.index = text;
			break;
		case 78:
			footNote.text = text;
			break;
		case 79:
			// Each Line gets the list created when its own PointsOnRouteLink element opened.
			line.pointsOnRouteLink = pointOnRouteLinkList;
			break;
		case 80:
			pointOnRouteLinkList.add(pointOnRouteLink);
			break;
		case 81:
			pointOnRouteLink.id =text;
			break;
		case 82:
			pointOnRouteLink.name = text;
			break;
		case 83:
			pointOnRouteLink.stopPoint = text;
			break;
		case 84:
			pointOnRouteLink.arrDateTime = text;
			break;
		case 85:
			pointOnRouteLink.arrIsTimingPoint = text;
			break;
		case 86:
			pointOnRouteLink.distance = text;
			break;
		case 88:
			// Deviations are attached to the route link after all of them have closed.
			routeLink.deviations = deviationList;
			break;
		case 89:
			deviationList.add(deviation);
			break;
		case 90:
			// Scopes and web links are stored on the deviation they were nested in, which is still
			// the current deviation when its child containers close.
			deviation.deviationScopes = deviationScopeList;
			break;
		case 91:
			deviationScopeList.add(deviationScope);
			break;
		case 92:
			deviationScope.scopeAttribute = text;
			break;
		case 93:
			deviationScope.fromDateTime = text;
			break;
		case 94:
			deviationScope.toDateTime = text;
			break;
		case 95:
			deviation.publicNote = text;
			break;
		case 96:
			deviation.header = text;
			break;
		case 97:
			deviation.details = text;
			break;
		case 98:
			deviation.summary = text;
			break;
		case 99:
			// ShortText is written to the Logger before it is stored.
			Logger.log("Deviation shortText: " + text);
			deviation.shortText = text;
			break;
		case 100:
			deviation.importance = text;
			break;
		case 101:
			deviation.influence = text;
			break;
		case 102:
			deviation.urgency = text;
			break;
		case 103:
			// Web links are attached to the current deviation, after each WebLink was added at its
			// own closing tag.
			deviation.webLinks = webLinks;
			break;
		case 104:
			webLinks.add(webLink);
			break;
		case 105:
			webLink.uRL = text;
			break;
		case 106:
			// Accessibility is a direct text child of the route link, at the same depth as From
			// and To.
			routeLink.accessibility = text;
			break;
		case 107:
			// Distance directly under Journey; the Distance inside a point on the route link has
			// code 86 instead.
			journey.distance = text;
			break;
		case 108:
			journey.cO2value = text;
			break;
		case 109:
			// Parsed the same way as Guaranteed, so anything but true gives false.
			journey.recalculated = Boolean.parseBoolean(text);
			break;
		case 110:
			journey.originalTime = text;
			break;
		case 111:
			journey.salesRestriction = text;
			break;
		// The wrapper codes 0 to 3, the Provider code 87 and 999 for unknown elements end up here
		// and change nothing.
		default:
			break;
		}
	}

	
	/**
	 * Runs at the start of each parse. It gives a fresh empty stack but leaves result and the
	 * other construction fields from any earlier parse in place until the matching start tags
	 * replace them.
	 */
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new stack for each document means codes left over from an interrupted parse cannot
		// shift the depth checks.
		elementStack = new Stack<Integer>();
	}

	/**
	 * Classifies the opening element by its name and the full chain of ancestor codes beneath it,
	 * then pushes exactly one code for it. Containers also create their object or list here, so
	 * the children's cases in endElement have something to write into.
	 */
	public void startElement(String uri, String localName, String name,
			Attributes attributes)  {
		
		// Get the correct node name
		final String ns = TravelPlannerUtils.selectForSdk(name, localName);

		// used to determine current context
		int stackIndex = elementStack.size();
		// The buffer is reset at every start tag, so text from a preceding sibling or from the
		// parent's opening cannot leak into this element's value.
		textBuffer = new StringBuilder();

		if (envelopeTag.equals(ns) && stackIndex == 0) {
			// Each branch checks the depth and every code below it, so an element name counts only
			// at one exact path. Integers read from the stack compare with int literals by
			// unboxing, so == compares values. envelopeTag and bodyTag come from SoapHandler.
			elementStack.push(0);
		} else if (bodyTag.equals(ns) && stackIndex == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(1);
		} else if (("GetJourneyResponse".equals(ns) || "GetOriginJourneyResponse".equals(ns)) && stackIndex == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Both response names lead to code 2, so origin-journey responses are parsed with the
			// same rules, provided their result element is named GetJourneyResult.
			elementStack.push(2);
		} else if ("GetJourneyResult".equals(ns) && stackIndex == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// result is created only here, so a response without this element leaves result as it
			// was before.
			result = new JourneyResult();
			elementStack.push(3);
		} else if ("Code".equals(ns) && stackIndex == 4
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Code, Message and JourneyResultKey are accepted only at depth 4, directly under
			// GetJourneyResult.
			elementStack.push(4);
		} else if ("Message".equals(ns) && stackIndex == 4
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(5);
		} else if ("JourneyResultKey".equals(ns) && stackIndex == 4
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(6);
		} else if ("Journeys".equals(ns) && stackIndex == 4
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// A new list for each Journeys element; journeys are added to it at their closing
			// tags.
			journeyList = new ArrayList<Journey>();
			elementStack.push(7);
		} else if ("Journey".equals(ns) && stackIndex == 5
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Every Journey gets a fresh object, so fields whose elements are absent keep the
			// values a new Journey starts with.
			journey = new Journey();
			elementStack.push(8);
		} else if ("SequenceNo".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0){
			// Journey-level leaves sit at depth 6, and each needs Journey (8) and Journeys (7)
			// directly beneath it on the stack.
			elementStack.push(9);
		} else if ("DepDateTime".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(10);
		} else if ("ArrDateTime".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(11);
		} else if ("DepWalkDist".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(12);
		} else if ("ArrWalkDist".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(13);
		} else if ("NoOfChanges".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(14);
		} else if ("Guaranteed".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(15);
		} else if ("CO2factor".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(16);
		} else if ("NoOfZones".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(17);
		} else if ("PriceZoneList".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(18);
		} else if ("FareType".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(19);
		} else if ("Prices".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Opens the price list of the current journey; PriceInfo entries are accepted only
			// directly below it, at depth 7.
			priceInfoList = new ArrayList<PriceInfo>();
			elementStack.push(20);
		} else if ("PriceInfo".equals(ns) && stackIndex == 7
				&& elementStack.get(6) == 20 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// A fresh PriceInfo per entry; its type, price, VAT, ticket key and counties are read
			// at depth 8.
			priceInfo = new PriceInfo();
			elementStack.push(21);
		} else if ("PriceType".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 21 && elementStack.get(6) == 20
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(22);
		} else if ("Price".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 21 && elementStack.get(6) == 20
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(23);
		} else if ("VAT".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 21 && elementStack.get(6) == 20
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(24);
		} else if ("JourneyTicketKey".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 21 && elementStack.get(6) == 20
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(25);
		} else if ("Counties".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 21 && elementStack.get(6) == 20
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Counties nest inside a PriceInfo, so the county list is rebuilt for every price
			// entry.
			countyList = new ArrayList<CountyInfo>();
			elementStack.push(26);
		} else if ("CountyInfo".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 26 && elementStack.get(7) == 21
				&& elementStack.get(6) == 20 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			county = new CountyInfo();
			elementStack.push(27);
		} else if ("CountyCode".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 27 && elementStack.get(8) == 26
				&& elementStack.get(7) == 21 && elementStack.get(6) == 20
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Price appears twice: at depth 8 under PriceInfo (code 23) and at depth 10 under
			// CountyInfo (code 29). The parent code decides which object receives the text.
			elementStack.push(28);
		} else if ("Price".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 27 && elementStack.get(8) == 26
				&& elementStack.get(7) == 21 && elementStack.get(6) == 20
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(29);
		} else if ("JourneyKey".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(30);
		} else if ("RouteLinks".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Starts the route link list of the current journey; RouteLink entries are accepted at
			// depth 7.
			routeLinkList = new ArrayList<RouteLink>();
			elementStack.push(31);
		} else if ("RouteLink".equals(ns) && stackIndex == 7
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// A fresh RouteLink per entry. Its leaves and child containers are matched at depth 8,
			// with 32 and 31 below them.
			routeLink = new RouteLink();
			elementStack.push(32);
		} else if ("RouteLinkKey".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(33);
		} else if ("DepDateTime".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// DepDateTime here belongs to the route link; the same name directly under Journey
			// gets code 10.
			elementStack.push(34);
		} else if ("DepIsTimingPoint".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(35);
		} else if ("ArrDateTime".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(36);
		} else if ("ArrIsTimingPoint".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(37);
		} else if ("CallTrip".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(38);
		} else if ("PriceZones".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Price zones nest under the route link, separately from the journey's PriceZoneList
			// text.
			priceZoneList = new ArrayList<PriceZone>();
			elementStack.push(39);
		} else if ("PriceZone".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 39 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			priceZone = new PriceZone();
			elementStack.push(40);
		} else if ("Id".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 40 && elementStack.get(8) == 39
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// This Id is the price zone's; the same name under From, To and PointOnRouteLink gets
			// codes 56, 60 and 81.
			elementStack.push(41);
		} else if ("RealTime".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// realTime is replaced for each RealTime element. RealTimeInfo and RealTimeRoadInfo
			// are accepted only directly beneath it, at depth 9.
			realTime = new RealTime();
			elementStack.push(42);
		} else if ("RealTimeInfo".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 42 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Each RealTimeInfo gets a new object whose deviation fields are read at depth 10.
			realTimeInfo = new RealTimeInfo();
			elementStack.push(43);
		} else if ("NewDepPoint".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 43 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(44);
		} else if ("NewArrPoint".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 43 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(45);
		} else if ("DepTimeDeviation".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 43 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(46);
		} else if ("DepDeviationAffect".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 43 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(47);
		} else if ("ArrTimeDeviation".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 43 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(48);
		} else if ("ArrDeviationAffect".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 43 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(49);
		} else if ("Canceled".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 43 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(50);
		} else if ("RealTimeRoadInfo".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 42 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Road, Reason and Info are accepted only under RealTimeRoadInfo (code 51), at depth
			// 10.
			roadInfo = new RealTimeRoadInfo();
			elementStack.push(51);
		} else if ("Road".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 51 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(52);
		} else if ("Reason".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 51 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(53);
		} else if ("Info".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 51 && elementStack.get(8) == 42
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(54);
		} else if ("From".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// A new From object per route link, filled by the Id, Name and StopPoint children at
			// depth 9.
			from = new From();
			elementStack.push(55);
		} else if ("Id".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 55 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(56);
		} else if ("Name".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 55 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(57);
		} else if ("StopPoint".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 55 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(58);
		} else if ("To".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// The To element is built in destination and filled by the same child names as From,
			// told apart by parent code 59.
			destination = new To();
			elementStack.push(59);
		} else if ("Id".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 59 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(60);
		} else if ("Name".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 59 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(61);
		} else if ("StopPoint".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 59 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(62);
		} else if ("Line".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// A new Line per route link. Its text children are matched at depth 9 with 63 directly
			// below.
			line = new Line();
			elementStack.push(63);
		} else if ("Name".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(64);
		} else if ("No".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(65);
		} else if ("RunNo".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(66);
		} else if ("LineTypeId".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(67);
		} else if ("LineTypeName".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(68);
		} else if ("TransportModeId".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(69);
		} else if ("TransportModeName".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(70);
		} else if ("TrainNo".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(71);
		} else if ("Towards".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(72);
		} else if ("OperatorId".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(73);
		} else if ("OperatorName".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(74);
		} else if ("FootNotes".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Footnotes sit one level below Line at depth 9, each FootNote at depth 10, and its
			// Index and Text at depth 11.
			footNoteList = new ArrayList<FootNote>();
			elementStack.push(75);
		} else if ("FootNote".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 75 && elementStack.get(8) == 63
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			footNote = new FootNote();
			elementStack.push(76);
		} else if ("Index".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 76 && elementStack.get(9) == 75
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(77);
		} else if ("Text".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 76 && elementStack.get(9) == 75
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(78);
		} else if ("PointsOnRouteLink".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Points on the route link also sit under Line, not under the route link.
			pointOnRouteLinkList = new ArrayList<PointOnRouteLink>();
			elementStack.push(79);
		} else if ("PointOnRouteLink".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 79 && elementStack.get(8) == 63
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Each point's Id, Name, StopPoint, ArrDateTime, ArrIsTimingPoint and Distance are
			// matched at depth 11.
			pointOnRouteLink = new PointOnRouteLink();
			elementStack.push(80);
		} else if ("Id".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 80 && elementStack.get(9) == 79
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(81);
		} else if ("Name".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 80 && elementStack.get(9) == 79
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(82);
		} else if ("StopPoint".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 80 && elementStack.get(9) == 79
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(83);
		} else if ("ArrDateTime".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 80 && elementStack.get(9) == 79
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(84);
		} else if ("ArrIsTimingPoint".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 80 && elementStack.get(9) == 79
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(85);
		} else if ("Distance".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 80 && elementStack.get(9) == 79
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Distance of a point on the route link gets code 86; Distance directly under Journey
			// gets code 107.
			elementStack.push(86);
		} else if ("Provider".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 63 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Provider gets its own code so its position is recognised, but endElement has no case
			// for 87 and drops its text. No branch accepts 87 as a parent, so every child of
			// Provider gets 999.
			elementStack.push(87);
		} else if ("Deviations".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// A new deviation list for each route link's Deviations element.
			deviationList = new ArrayList<Deviation>();
			elementStack.push(88);
		} else if ("Deviation".equals(ns) && stackIndex == 9
				&& elementStack.get(8) == 88 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// Each Deviation gets a new object. Its text fields and its DeviationScopes and
			// WebLinks containers are matched at depth 10.
			deviation = new Deviation();
			elementStack.push(89);
		} else if ("DeviationScopes".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Scopes belong to the current deviation, and the list is rebuilt for each deviation.
			deviationScopeList = new ArrayList<DeviationScope>();
			elementStack.push(90);
		} else if ("DeviationScope".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 90 && elementStack.get(9) == 89
				&& elementStack.get(8) == 88 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// ScopeAttribute, FromDateTime and ToDateTime are read at depth 12, the deepest level
			// any branch accepts.
			deviationScope = new DeviationScope();
			elementStack.push(91);
		} else if ("ScopeAttribute".equals(ns) && stackIndex == 12
				&& elementStack.get(11) == 91 && elementStack.get(10) == 90
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(92);
		} else if ("FromDateTime".equals(ns) && stackIndex == 12
				&& elementStack.get(11) == 91 && elementStack.get(10) == 90
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(93);
		} else if ("ToDateTime".equals(ns) && stackIndex == 12
				&& elementStack.get(11) == 91 && elementStack.get(10) == 90
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(94);
		} else if ("PublicNote".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(95);
		} else if ("Header".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(96);
		} else if ("Details".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(97);
		} else if ("Summary".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(98);
		} else if ("ShortText".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(99);
		} else if ("Importance".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(100);
		} else if ("Influence".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(101);
		} else if ("Urgency".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(102);
		} else if ("WebLinks".equals(ns) && stackIndex == 10
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Web links are collected per deviation, and each WebLink is accepted at depth 11.
			webLinks = new ArrayList<WebLink>();
			elementStack.push(103);
		} else if ("WebLink".equals(ns) && stackIndex == 11
				&& elementStack.get(10) == 103 && elementStack.get(9) == 89
				&& elementStack.get(8) == 88 && elementStack.get(7) == 32
				&& elementStack.get(6) == 31 && elementStack.get(5) == 8
				&& elementStack.get(4) == 7 && elementStack.get(3) == 3
				&& elementStack.get(2) == 2 && elementStack.get(1) == 1
				&& elementStack.get(0) == 0) {
			// A fresh WebLink whose only field read here is URL.
			webLink = new WebLink();
			elementStack.push(104);
		} else if ("URL".equals(ns) && stackIndex == 12
				&& elementStack.get(11) == 104 && elementStack.get(10) == 103
				&& elementStack.get(9) == 89 && elementStack.get(8) == 88
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// URL is matched three levels below Deviation, at depth 12.
			elementStack.push(105);
		} else if ("Accessibility".equals(ns) && stackIndex == 8
				&& elementStack.get(7) == 32 && elementStack.get(6) == 31
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Route-link text field, matched at depth 8 like the other direct children of
			// RouteLink.
			elementStack.push(106);
		} else if ("Distance".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// Codes 107 to 112 are further direct children of Journey, checked after the route
			// link branches but at depth 6.
			elementStack.push(107);
		} else if ("CO2value".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(108);
		} else if ("Recalculated".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(109);
		} else if ("OriginalTime".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(110);
		} else if ("SalesRestriction".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			elementStack.push(111);
		} else if ("OriginJourney".equals(ns) && stackIndex == 6
				&& elementStack.get(5) == 8 && elementStack.get(4) == 7
				&& elementStack.get(3) == 3 && elementStack.get(2) == 2
				&& elementStack.get(1) == 1 && elementStack.get(0) == 0) {
			// OriginJourney is a direct child of Journey. Its closing case sets isOriginJourney
			// and re-assigns the journey list to result.
			elementStack.push(112);
		} else {
			// Any element not matched above gets 999, and so does every element beneath it, since
			// no branch expects 999 as a parent. This push keeps pushes and pops balanced for
			// endElement.
			elementStack.push(999);
		}
	}

}
