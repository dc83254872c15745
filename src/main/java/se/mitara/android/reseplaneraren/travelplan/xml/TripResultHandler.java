/*
 * Reads a ResultXML document with SAX into a JourneyPathResult2 whose legs are RouteLeg parts.
 * Each part carries a from and a to Location2, a Line and a list of RT90 Coordinate points.
 * ResultXML must be the document's root; no SOAP envelope is walked, so a ResultXML nested
 * elsewhere is ignored. startElement pushes exactly one state per element and endElement pops it.
 * Each child object is built while its element is open, filled as its leaf children close, and
 * attached to the part when it closes itself. startDocument must run first to create the stack.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;

/**
 * Parse relevant parts of the result from journey search.
 * 
 * A journey consists of a number of parts:
 * 
 * <Part> 
 *   <From> <To> <Line> <Coords>
 * </Part>
 * 
 * Example:
 * 
 * <ResultXML> <Part> <From> <Name>Korsvägen</Name> <Id>79801</Id> <Poi>0</Poi>
 * <PoiAlias>0</PoiAlias> <X>50375747</X> <Y>137417382</Y> </From> <To>
 * <Name>Korsvägen</Name> <Id>79800</Id> <Poi>0</Poi> <PoiAlias>0</PoiAlias>
 * <X>50375747</X> <Y>137457817</Y> </To> <Line> <Name>Trafikplats
 * Korsvägens</Name> <No>Trafikplats</No> <LinTName>Gatubuss</LinTName>
 * </Line> <Coords> <Coord> <X>115137</X> <Y>620452</Y> </Coord> <Coord>
 * <X>115124</X> <Y>620473</Y> </Coord> </Coords> </Part> </ResultXML>
 * 
 * 
 */
public class TripResultHandler extends SoapHandler {

    /**
     * Values are compared only for equality, so they need only differ from each other and from
     * 999.
     */
    private static final int STATE_IN_RESULTXML = 1;
    private static final int STATE_IN_PART = 2;
    private static final int STATE_IN_FROM = 3;
    private static final int STATE_IN_FROM_ID = 4;
    private static final int STATE_IN_FROM_POI = 5;
    private static final int STATE_IN_FROM_POI_ALIAS = 6;
    private static final int STATE_IN_FROM_NAME = 7;
    private static final int STATE_IN_FROM_X = 8;
    private static final int STATE_IN_FROM_Y = 9;
    private static final int STATE_IN_TO = 15;
    private static final int STATE_IN_TO_ID = 16;
    private static final int STATE_IN_TO_POI = 17;
    private static final int STATE_IN_TO_POI_ALIAS = 18;
    private static final int STATE_IN_TO_NAME = 19;
    private static final int STATE_IN_TO_X = 20;
    private static final int STATE_IN_TO_Y = 21;
    private static final int STATE_IN_LINE = 22;
    private static final int STATE_IN_LINE_NAME = 23;
    private static final int STATE_IN_LINE_NO = 24;
    private static final int STATE_IN_LIN_T_NAME = 25;
    private static final int STATE_IN_COORDS = 26;
    private static final int STATE_IN_COORD = 27;
    private static final int STATE_IN_RT90_X = 28;
    private static final int STATE_IN_RT90_Y = 29;

    /**
     * Holds one entry per open element, with ResultXML at index 0. It is null until startDocument
     * runs.
     */
    public Stack<Integer> stateStack;
    /**
     * Created when ResultXML opens as the root, so getResult stays null for a document with
     * another root.
     */
    private JourneyPathResult2 result;

    /**
     * The part being built. A new RouteLeg is made at each Part start and added to result.legs
     * when that Part closes.
     */
    private RouteLeg part;
    /**
     * From, To and Line are new objects at each of their starts and are assigned to the current
     * part only when they close. A part lacking one of them keeps whatever RouteLeg holds by
     * default.
     */
    private Location2 from;
    private Location2 to;
    private Line line;
    /**
     * The point being built inside Coord. Only its RT90 fields are set here, so its latitude and
     * longitude stay 0.0 until converted.
     */
    private Coordinate coordinate;

    /**
     * Cleared at each startElement and appended to by characters, so a leaf's end sees exactly its
     * text.
     */
    StringBuilder text;

    public TripResultHandler() {

    }

    public JourneyPathResult2 getResult() {
        return result;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        String theValue = text.toString();

        // Every start pushes one value, so this pop names the closing element; 999 falls to the
        // empty default.
        switch (stateStack.pop()) {

        case STATE_IN_RESULTXML:
            break;
        case STATE_IN_PART:
            // Parts appear in result.legs in document order, each added after its From, To, Line
            // and Coords have closed.
            result.legs.add(part);
            break;
        case STATE_IN_FROM:
            part.from = from;
            break;
        case STATE_IN_FROM_ID:
            from.id = theValue;
            break;
        case STATE_IN_FROM_NAME:
            from.name = theValue;
            break;
        case STATE_IN_FROM_POI:
            from.poi = theValue;
            break;
        case STATE_IN_FROM_POI_ALIAS:
            from.poiAlias = theValue;
            break;
        case STATE_IN_FROM_X:
            // Double.parseDouble reads the raw value, so 50375747 becomes 5.0375747E7 with no
            // scaling. Empty text throws NumberFormatException.
            from.coordX = Double.parseDouble(theValue);
            break;
        case STATE_IN_FROM_Y:
            from.coordY = Double.parseDouble(theValue);
            break;
        case STATE_IN_TO:
            part.to = to;
            break;
        case STATE_IN_TO_ID:
            to.id = theValue;
            break;
        case STATE_IN_TO_NAME:
            to.name = theValue;
            break;
        case STATE_IN_TO_POI:
            to.poi = theValue;
            break;
        case STATE_IN_TO_POI_ALIAS:
            to.poiAlias = theValue;
            break;
        case STATE_IN_TO_X:
            to.coordX = Double.parseDouble(theValue);
            break;
        case STATE_IN_TO_Y:
            to.coordY = Double.parseDouble(theValue);
            break;
        case STATE_IN_LINE:
            part.line = line;
            break;
        case STATE_IN_LINE_NAME:
            line.name = theValue;
            break;
        case STATE_IN_LINE_NO:
            line.no = theValue;
            break;
        case STATE_IN_LIN_T_NAME:
            line.lineTypeName = theValue;
            break;
        case STATE_IN_COORDS:
            break;
        case STATE_IN_COORD:
            // Coordinates keep their document order within the part.
            part.coordinates.add(coordinate);
            break;
        case STATE_IN_RT90_X:
            coordinate.rt90X = Double.parseDouble(theValue);
            break;
        case STATE_IN_RT90_Y:
            coordinate.rt90Y = Double.parseDouble(theValue);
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

        // The element name comes from qName or localName through TravelPlannerUtils.selectForSdk.
        final String element = se.mitara.android.reseplaneraren.util.TravelPlannerUtils.selectForSdk(
                qName, localName);
        final int stacksize = stateStack.size();
        // Clearing here discards the indentation text between siblings before the next leaf's
        // content arrives.
        text = new StringBuilder();

        // Start parsing with the ResultXML element
        if ("ResultXML".equals(element) && stacksize == 0) {

            // A root other than ResultXML pushes 999 at size 0, so nothing in that document is
            // read.
            result = new JourneyPathResult2();
            stateStack.push(STATE_IN_RESULTXML);

        } else if ("Part".equals(element) && stacksize == 1
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            // Parts are matched only directly under ResultXML, at stack size 1.
            part = new RouteLeg();
            stateStack.push(STATE_IN_PART);

        } else if ("From".equals(element) && stacksize == 2
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            from = new Location2();
            stateStack.push(STATE_IN_FROM);

        } else if ("Id".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_FROM
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            // Id, Name, Poi, PoiAlias, X and Y are shared tag names, and the parent state at the
            // top of the stack decides which object they fill. Example: X at size 3 under From
            // pushes STATE_IN_FROM_X and sets from.coordX, while X at size 4 under Coord pushes
            // STATE_IN_RT90_X and sets coordinate.rt90X.
            stateStack.push(STATE_IN_FROM_ID);

        } else if ("Name".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_FROM
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_FROM_NAME);

        } else if ("Poi".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_FROM
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_FROM_POI);

        } else if ("PoiAlias".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_FROM
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_FROM_POI_ALIAS);

        } else if ("X".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_FROM
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_FROM_X);

        } else if ("Y".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_FROM
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_FROM_Y);

        } else if ("To".equals(element) && stacksize == 2
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            // The same six leaves as From are written into this separate Location2.
            to = new Location2();
            stateStack.push(STATE_IN_TO);

        } else if ("Id".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_TO
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_TO_ID);

        } else if ("Name".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_TO
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_TO_NAME);

        } else if ("Poi".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_TO
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_TO_POI);

        } else if ("PoiAlias".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_TO
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_TO_POI_ALIAS);

        } else if ("X".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_TO
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_TO_X);

        } else if ("Y".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_TO
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_TO_Y);

        } else if ("Line".equals(element) && stacksize == 2
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            // Line reads only Name, No and LinTName; its other children get 999.
            line = new Line();
            stateStack.push(STATE_IN_LINE);

        } else if ("Name".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_LINE
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_LINE_NAME);

        } else if ("No".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_LINE
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_LINE_NO);

        } else if ("LinTName".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_LINE
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_LIN_T_NAME);

        } else if ("Coords".equals(element) && stacksize == 2
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            // Coords itself builds nothing; each Coord below it makes one point.
            stateStack.push(STATE_IN_COORDS);

        } else if ("Coord".equals(element) && stacksize == 3
                && stateStack.get(2) == STATE_IN_COORDS
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_COORD);
            // A new Coordinate per Coord keeps the points added to the part distinct.
            coordinate = new Coordinate();

        } else if ("X".equals(element) && stacksize == 4
                && stateStack.get(3) == STATE_IN_COORD
                && stateStack.get(2) == STATE_IN_COORDS
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            stateStack.push(STATE_IN_RT90_X);

        } else if ("Y".equals(element) && stacksize == 4
                && stateStack.get(3) == STATE_IN_COORD
                && stateStack.get(2) == STATE_IN_COORDS
                && stateStack.get(1) == STATE_IN_PART
                && stateStack.get(0) == STATE_IN_RESULTXML) {
            // This is the deepest level read: size 4 under ResultXML, Part, Coords and Coord. Any
            // element that is deeper or unmatched falls to the 999 branch.
            stateStack.push(STATE_IN_RT90_Y);

        } else {
            // If the element is unknown keep track of how many levels to ignore
            stateStack.push(999);
        }
    }

}
