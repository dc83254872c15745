/*
 * Reads a SOAP GetLineStops response with SAX into a LineResult holding the line's name and
 * number, the response code and message, and one TravelLeg per Stop. Each TravelLeg carries its
 * id, name, departure time, timing-point flag and realtime data. startElement pushes exactly one
 * integer state per element and endElement pops it, so the stack always mirrors the path of open
 * elements and each closing tag knows which field its text belongs to. A named state is pushed
 * only when the full path from the SOAP envelope matches; anything else pushes 999, which silences
 * its whole subtree. startDocument must run first because it creates the stack.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class LineStopsHandler extends SoapHandler {
	
	/*
	Example of result:
	
	<soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
	  <soap:Body>
	    <GetLineStopsResponse>
	      <GetLineStopsResult>
	        <Code>Successful</Code>
	        <Message>Too much data!</Message>
	        <LineName>554 Depå Alingsås-Alingsås station</LineName>
	        <LineNo>554</LineNo>
	        <Stops>
	          <Stop>
	            <Id>81002</Id>
	            <Name>Alingsås station</Name>
	            <DepDateTime>2012-04-18T06:55:00</DepDateTime>
	            <DepIsTimingPoint>True</DepIsTimingPoint>
	            <RealTime>
	              <RealTimeInfo>
	                <DepTimeDeviation>0</DepTimeDeviation>
	                <DepDeviationAffect>UNKNOWN</DepDeviationAffect>
	              </RealTimeInfo>
	            </RealTime>
	          </Stop>
	          <Stop>
	            <Id>82003</Id>
	            <Name>Bäckebol</Name>
	            <DepDateTime>2012-04-18T06:58:00</DepDateTime>
	            <DepIsTimingPoint>True</DepIsTimingPoint>
	            <RealTime>
	              <RealTimeInfo>
	                <DepTimeDeviation>0</DepTimeDeviation>
	                <DepDeviationAffect>UNKNOWN</DepDeviationAffect>
	              </RealTimeInfo>
	            </RealTime>
	          </Stop>
	          <Stop>
	            <Id>82006</Id>
	            <Name>Flyget</Name>
	            <DepDateTime>2012-04-18T07:00:00</DepDateTime>
	            <DepIsTimingPoint>True</DepIsTimingPoint>
	            <RealTime>
	              <RealTimeInfo>
	                <DepTimeDeviation>0</DepTimeDeviation>
	                <DepDeviationAffect>UNKNOWN</DepDeviationAffect>
	              </RealTimeInfo>
	            </RealTime>
	          </Stop>
	          ...
	        </Stops>
	      </GetLineStopsResult>
	    </GetLineStopsResponse>
	  </soap:Body>
	</soap:Envelope>

	 */

    private static final int STATE_IN_GETLINESTOPSRESULT = 3;
    /**
     * States 4 to 17 name the elements read below GetLineStopsResult (3). startElement pushes the
     * literals 0, 1 and 2 for the envelope, body and response, and 999 for ignored elements. Every
     * value here must differ from those so that the endElement switch picks the right field.
     */
    private static final int STATE_IN_CODE = 4;
    private static final int STATE_IN_MESSAGE = 5;
    private static final int STATE_IN_LINE_NAME = 6;
    private static final int STATE_IN_LINE_NO = 7;
    private static final int STATE_IN_STOPS = 8;
    private static final int STATE_IN_STOP = 9;
    private static final int STATE_IN_ID = 10;
    private static final int STATE_IN_NAME = 11;
    private static final int STATE_IN_DEP_DATETIME = 12;
    private static final int STATE_IN_DEP_IS_TIMING_POINT = 13;
    private static final int STATE_IN_REALTIME = 14;
    private static final int STATE_IN_REALTIMEINFO = 15;
    private static final int STATE_IN_DEP_TIME_DEVIATION = 16;
    private static final int STATE_IN_DEP_DEVIATIONAFFECT = 17;

    /**
     * Its depth equals the number of open elements, with index 0 for the document root. It is null
     * until startDocument runs.
     */
    public Stack<Integer> stateStack;
    /**
     * Created when GetLineStopsResult opens at depth 3, so getResult returns null when the
     * response lacks that exact path.
     */
    private LineResult result;

    /**
     * The stop under construction. A new TravelLeg replaces it at each Stop start, and the Id,
     * Name, DepDateTime, DepIsTimingPoint and RealTime ends write into it.
     */
    private TravelLeg currentStop;
    /**
     * Replaced at each RealTime start and attached to the current stop when RealTime closes.
     */
    private RealTime realTime;
    /**
     * Replaced at each RealTimeInfo start and appended to realTime's list when RealTimeInfo
     * closes. Nesting guarantees that its DepTimeDeviation and DepDeviationAffect children close
     * first.
     */
    private RealTimeInfo realTimeInfo;
    /**
     * Cleared at every startElement, so at a leaf's end it holds exactly that leaf's text. At a
     * parent's end it holds only what followed its last child, which no parent case reads.
     */
    StringBuilder text;

    public LineStopsHandler() {
    }

    public LineResult getResult() {
        return result;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node over several calls, so the chunks are appended rather than
        // assigned.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        String theValue = text.toString();

        // Every startElement pushes exactly one value, so this pop is the state of the element now
        // closing. The values 0, 1, 2 and 999 match no case and change nothing.
        switch (stateStack.pop()) {

        case STATE_IN_GETLINESTOPSRESULT:
            break;
        case STATE_IN_LINE_NAME:
            result.lineName = theValue;
            break;
        case STATE_IN_LINE_NO:
            result.lineNo = theValue;
            break;
        case STATE_IN_CODE:
            result.code = theValue;
            return;
        case STATE_IN_MESSAGE:
            result.message = theValue;
            return;
        case STATE_IN_STOPS:
            break;
        case STATE_IN_STOP:
            // The stop is added only when it closes, after all its children have been stored into
            // it.
            result.legs.add(currentStop);
            break;
        // Example: with Id 82003 followed by Name, name is first set to 82003 and then overwritten
        // by the Name text. A Stop without Name keeps the id as its name.
        case STATE_IN_ID:
            currentStop.id = theValue;
            // falls through: the id is also stored as the name
        case STATE_IN_NAME:
            currentStop.name = theValue;
            break;
        case STATE_IN_DEP_DATETIME:
            currentStop.timeStamp = theValue;
            break;
        case STATE_IN_DEP_IS_TIMING_POINT:
            // Boolean.parseBoolean ignores case, so the service's True yields true, while empty or
            // any other text yields false.
            currentStop.timingPoint = Boolean.parseBoolean(theValue);
            break;
        case STATE_IN_REALTIME:
            currentStop.realTime = this.realTime;
            break;
        case STATE_IN_REALTIMEINFO:
            this.realTime.realTimeInfoList.add(realTimeInfo);
            break;
        case STATE_IN_DEP_TIME_DEVIATION:
            // Integer.parseInt accepts signed whole numbers such as 0 or -2. Empty or decimal text
            // throws NumberFormatException out of endElement.
            realTimeInfo.depTimeDeviation = Integer.parseInt(theValue);
            break;
        case STATE_IN_DEP_DEVIATIONAFFECT:
            realTimeInfo.depDeviationAffect = RealTimeInfo
                    .convertFromStringValue(theValue);
            break;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A new stack per document lets one handler parse again, starting from depth 0.
        stateStack = new Stack<Integer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes atts) {

        // The element name is taken from qName or localName through
        // TravelPlannerUtils.selectForSdk, and every test below compares against that value.
        final String element = TravelPlannerUtils.selectForSdk(qName, localName);
        final int stacksize = stateStack.size();

        // Clearing here drops the text between sibling elements, such as indentation, before the
        // next leaf's content arrives.
        text = new StringBuilder();

        // Only a root element equal to the envelope tag starts the path. Any other root gets 999,
        // and nothing in the document is read.
        if (SoapHandler.envelopeTag.equals(element) && stacksize == 0) {
            stateStack.push(0);

        } else if (SoapHandler.bodyTag.equals(element) && stacksize == 1
                && stateStack.get(0) == 0) {
            stateStack.push(1);

        } else if ("GetLineStopsResponse".equals(element) && stacksize == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
            stateStack.push(2);

        } else if ("GetLineStopsResult".equals(element) && stacksize == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            // The result object exists before any of its children can be matched, since each of
            // them requires state 3 at index 3.
            result = new LineResult();
            stateStack.push(STATE_IN_GETLINESTOPSRESULT);

        } else if ("Code".equals(element) && stacksize == 4
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            // Code, Message, LineName, LineNo and Stops are accepted only as direct children of
            // GetLineStopsResult, that is at stack size 4 with the full 0, 1, 2, 3 path beneath.
            stateStack.push(STATE_IN_CODE);

        } else if ("Message".equals(element) && stacksize == 4
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_MESSAGE);

        } else if ("LineName".equals(element) && stacksize == 4
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_LINE_NAME);

        } else if ("LineNo".equals(element) && stacksize == 4
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_LINE_NO);

        } else if ("Stops".equals(element) && stacksize == 4
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_STOPS);

        } else if ("Stop".equals(element) && stacksize == 5
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_STOP);
            // A fresh TravelLeg per Stop keeps the legs added to result distinct.
            currentStop = new TravelLeg();

        } else if ("Id".equals(element) && stacksize == 6
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            // The five per-stop fields are matched only at stack size 6, directly under Stop. An
            // Id or Name elsewhere, such as under RealTime, gets 999.
            stateStack.push(STATE_IN_ID);

        } else if ("Name".equals(element) && stacksize == 6
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_NAME);

        } else if ("DepDateTime".equals(element) && stacksize == 6
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_DEP_DATETIME);

        } else if ("DepIsTimingPoint".equals(element) && stacksize == 6
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_DEP_IS_TIMING_POINT);

        } else if ("RealTime".equals(element) && stacksize == 6
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_REALTIME);
            realTime = new RealTime();

        } else if ("RealTimeInfo".equals(element) && stacksize == 7
                && stateStack.get(6) == STATE_IN_REALTIME
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_REALTIMEINFO);
            realTimeInfo = new RealTimeInfo();

        } else if ("DepTimeDeviation".equals(element) && stacksize == 8
                && stateStack.get(7) == STATE_IN_REALTIMEINFO
                && stateStack.get(6) == STATE_IN_REALTIME
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            // This is the deepest level read: stack size 8 under Envelope, Body,
            // GetLineStopsResponse, GetLineStopsResult, Stops, Stop, RealTime and RealTimeInfo, so
            // these two leaves sit at index 8.
            stateStack.push(STATE_IN_DEP_TIME_DEVIATION);

        } else if ("DepDeviationAffect".equals(element) && stacksize == 8
                && stateStack.get(7) == STATE_IN_REALTIMEINFO
                && stateStack.get(6) == STATE_IN_REALTIME
                && stateStack.get(5) == STATE_IN_STOP
                && stateStack.get(4) == STATE_IN_STOPS
                && stateStack.get(3) == STATE_IN_GETLINESTOPSRESULT
                && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            stateStack.push(STATE_IN_DEP_DEVIATIONAFFECT);

        } else {

            // If state is unknown keep track of how many levels to ignore
            stateStack.push(999);
        }
    }

}
