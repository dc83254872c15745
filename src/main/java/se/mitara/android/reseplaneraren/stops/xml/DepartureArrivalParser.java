/*
 * Turns a SOAP departure/arrival response into a DepartureArrivalResult by reacting to SAX events.
 * Each element's start pushes an integer state code onto stateStack, chosen from its name plus the
 * exact codes of every open ancestor. Text seen since the latest start tag collects in textBuffer.
 * At the element's end the code is popped and decides where that text goes: into a field of the
 * object being built, or, for a container, attaching the finished child object or list to its
 * parent. The per-level fields below hold the objects under construction between those events.
 * startDocument must run first because it creates the stack.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.DeviationScope;
import se.mitara.android.reseplaneraren.travelplan.xml.FootNote;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTime;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.WebLink;
import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * envelopeTag and bodyTag are neither declared nor imported here, so they come from the
 * SoapHandler hierarchy.
 */
public class DepartureArrivalParser extends SoapHandler {

    /**
     * Created only when GetDepartureArrivalResult opens, then filled at the end of Code, Message,
     * Lines and StopAreaData. On a fresh parser it stays null if that element never matches.
     */
    private DepartureArrivalResult result;
    /**
     * Created when Lines opens and handed to result when Lines closes. Each Line is appended here
     * at its own end tag, so the list is complete by then.
     */
    private ArrayList<Line> lines;
    /**
     * The Line being built. Its leaf children write straight into it, and it joins lines only when
     * its end tag arrives, after all its fields are set.
     */
    private Line currentLine;
    /**
     * Replaced at every FootNotes start, so each Line gets its own list. It is attached to
     * currentLine when FootNotes closes.
     */
    private ArrayList<FootNote> footNotes;
    private FootNote currentFootNote;
    /**
     * One RealTime per RealTime element. Each RealTimeInfo is added to it at the info's end tag,
     * and the whole object is attached to currentLine when RealTime closes.
     */
    private RealTime realTime;
    private RealTimeInfo realTimeInfo;
    /**
     * Deviation nesting runs three levels deep: deviations belongs to a Line, deviationScopes and
     * webLinks belong to currentDeviation, and each list is replaced when its container opens.
     */
    private ArrayList<Deviation> deviations;
    private Deviation currentDeviation;
    private ArrayList<DeviationScope> deviationScopes;
    private DeviationScope currentScope;
    private ArrayList<WebLink> webLinks;
    private WebLink currentWebLink;
    /**
     * Receives the StopAreaData Name, X and Y texts, in that order, as first, second and third.
     */
    private StringTriple stopAreaData;

    /**
     * Valid only after the parse has finished. Fields are not reset between documents, so a reused
     * parser keeps the previous result until a new GetDepartureArrivalResult element replaces it.
     */
    public DepartureArrivalResult getResult() {
        return result;
    }

    /**
     * Replaced on every start tag, so at an end tag it holds only the text that followed the most
     * recent start tag. For a leaf element that is exactly its content.
     */
    StringBuilder textBuffer;
    /**
     * Holds one entry per currently open element, so its size equals the nesting depth.
     * Unrecognised elements hold 999.
     */
    public Stack<Integer> stateStack;

    @Override
    public void startDocument() throws SAXException {
        // The stack is rebuilt here so a reused handler starts at depth 0. The other fields are
        // left as they are.
        super.startDocument();

        stateStack = new Stack<Integer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // TravelPlannerUtils.selectForSdk chooses whether qName or localName is the name compared
        // against the tag strings below.
        String xml_unqualified_name = TravelPlannerUtils.selectForSdk(qName, localName);


        // Read before any push, so it counts only the open ancestors of this element.
        int stack_size = stateStack.size();
        // A fresh buffer per start tag keeps a parent's earlier whitespace out of a child's text.
        textBuffer = new StringBuilder();

        // 0) <Envelope>
        if (envelopeTag.equals(xml_unqualified_name) && stack_size == 0) {
            // Envelope is accepted only as the root, at depth 0.
            stateStack.push(0);

            // 1) <Body>
        } else if (bodyTag.equals(xml_unqualified_name) && stack_size == 1
                && stateStack.get(0) == 0) {
            stateStack.push(1);

            // 2) <GetDepartureArrivalResponse ...>
        } else if ("GetDepartureArrivalResponse".equals(xml_unqualified_name) && stack_size == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
            stateStack.push(2);

            // 3) <GetDepartureArrivalResult>
        } else if ("GetDepartureArrivalResult".equals(xml_unqualified_name) && stack_size == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // A new result object per GetDepartureArrivalResult element. Later Code, Message,
            // Lines and StopAreaData closes write into it.
            result = new DepartureArrivalResult();

            stateStack.push(3);

            // 4) <Code>
        } else if ("Code".equals(xml_unqualified_name) && stack_size == 4 && stateStack.get(3) == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // Code and Message share the same parent check and are told apart only by name.
            stateStack.push(4);

            // 5) <Message>
        } else if ("Message".equals(xml_unqualified_name) && stack_size == 4 && stateStack.get(3) == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
            stateStack.push(5);

            // 6) <Lines>
        } else if ("Lines".equals(xml_unqualified_name) && stack_size == 4
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            // The Line branch below depends on this list existing, since its end appends to it. A
            // second Lines element would replace the list.
            lines = new ArrayList<Line>();
            stateStack.push(6);

            // 7) <Line>
        } else if ("Line".equals(xml_unqualified_name) && stack_size == 5 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {
            // Line children are all at depth 6 with code 7 directly above them. For example, Name
            // there yields 8, while Name under StopAreaData at depth 5 yields 51.
            currentLine = new Line();
            stateStack.push(7);

            // 8) <Name>
        } else if ("Name".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(8);

            // 9) <No>
        } else if ("No".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(9);

            // 10) <JourneyDateTime>
        } else if ("JourneyDateTime".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(10);

            // 11) <IsTimingPoint>
        } else if ("IsTimingPoint".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(11);

            // 12) <StopPoint>
        } else if ("StopPoint".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(12);

            // 13) <LineTypeId>
        } else if ("LineTypeId".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(13);

            // 14) <LineTypeName>
        } else if ("LineTypeName".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(14);

            // 15) <Towards>
        } else if ("Towards".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(15);

            // 16) <FootNotes>
        } else if ("FootNotes".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // A new list for each FootNotes, so footnotes from one Line are never carried into the
            // next.
            footNotes = new ArrayList<FootNote>();
            stateStack.push(16);

            // 17) <FootNote>
        } else if ("FootNote".equals(xml_unqualified_name) && stack_size == 7 && stateStack.get(6) == 16
                && stateStack.get(5) == 7 && stateStack.get(4) == 6 && stateStack.get(3) == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // FootNote children Index and Text sit at depth 8 under codes 17 and 16.
            currentFootNote = new FootNote();
            stateStack.push(17);

            // 18) <Index>
        } else if ("Index".equals(xml_unqualified_name) && stack_size == 8 && stateStack.get(7) == 17
                && stateStack.get(6) == 16 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(18);

            // 19) <Text>
        } else if ("Text".equals(xml_unqualified_name) && stack_size == 8 && stateStack.get(7) == 17
                && stateStack.get(6) == 16 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(19);

            // 20) <RealTime>
        } else if ("RealTime".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // RealTime sits directly under a Line, at depth 6, beside the Line's leaf fields.
            realTime = new RealTime();
            stateStack.push(20);

            // 21) <RealTimeInfo>
        } else if ("RealTimeInfo".equals(xml_unqualified_name) && stack_size == 7
                && stateStack.get(6) == 20 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            // Each RealTimeInfo gets a new object, which is added to realTime only when it closes.
            realTimeInfo = new RealTimeInfo();
            stateStack.push(21);

            // 22) <NewDepPoint>
        } else if ("NewDepPoint".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // The seven RealTimeInfo children all require depth 8 with 21 then 20 above them.
            stateStack.push(22);

            // 23) <NewArrPoint>
        } else if ("NewArrPoint".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(23);

            // 24) <DepTimeDeviation>
        } else if ("DepTimeDeviation".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(24);

            // 25) <DepDeviationAffect>
        } else if ("DepDeviationAffect".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(25);

            // 26) <ArrTimeDeviation>
        } else if ("ArrTimeDeviation".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(26);

            // 27) <ArrDeviationAffect>
        } else if ("ArrDeviationAffect".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(27);

            // 28) <Canceled>
        } else if ("Canceled".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(28);

            // 29) <TrainNo>
        } else if ("TrainNo".equals(xml_unqualified_name) && stack_size == 6
                && stateStack.get(5) == 7 && stateStack.get(4) == 6 && stateStack.get(3) == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // TrainNo, RunNo and RouteLinkKey are further leaf fields of a Line, checked like
            // Name.
            stateStack.push(29);

            // 30) <Deviations>
        } else if ("Deviations".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // A new list per Deviations element, attached to currentLine at its end tag.
            deviations = new ArrayList<Deviation>();
            stateStack.push(30);

            // 31) <Deviation>
        } else if ("Deviation".equals(xml_unqualified_name) && stack_size == 7
                && stateStack.get(6) == 30 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            // Each Deviation is built here and appended to deviations at its end tag.
            currentDeviation = new Deviation();
            stateStack.push(31);

            // 32) <DeviationScopes>
        } else if ("DeviationScopes".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 31 && stateStack.get(6) == 30 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // Belongs to currentDeviation and is replaced per DeviationScopes element.
            deviationScopes = new ArrayList<DeviationScope>();
            stateStack.push(32);

            // 33) <DeviationScope>
        } else if ("DeviationScope".equals(xml_unqualified_name) && stack_size == 9
                && stateStack.get(8) == 32 && stateStack.get(7) == 31 && stateStack.get(6) == 30
                && stateStack.get(5) == 7 && stateStack.get(4) == 6 && stateStack.get(3) == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // DeviationScope is at depth 9. Its three children at depth 10 write into
            // currentScope.
            currentScope = new DeviationScope();
            stateStack.push(33);

            // 34) <ScopeAttribute>
        } else if ("ScopeAttribute".equals(xml_unqualified_name) && stack_size == 10
                && stateStack.get(9) == 33 && stateStack.get(8) == 32 && stateStack.get(7) == 31
                && stateStack.get(6) == 30 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(34);

            // 35) <FromDateTime>
        } else if ("FromDateTime".equals(xml_unqualified_name) && stack_size == 10
                && stateStack.get(9) == 33 && stateStack.get(8) == 32 && stateStack.get(7) == 31
                && stateStack.get(6) == 30 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(35);

            // 36) <ToDateTime>
        } else if ("ToDateTime".equals(xml_unqualified_name) && stack_size == 10
                && stateStack.get(9) == 33 && stateStack.get(8) == 32 && stateStack.get(7) == 31
                && stateStack.get(6) == 30 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(36);

            // 37) <PublicNote>
        } else if ("PublicNote".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 31 && stateStack.get(6) == 30 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // PublicNote through Urgency are plain text fields of currentDeviation at depth 8.
            stateStack.push(37);

            // 38) <Header>
        } else if ("Header".equals(xml_unqualified_name) && stack_size == 8 && stateStack.get(7) == 31
                && stateStack.get(6) == 30 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(38);

            // 39) <Details>
        } else if ("Details".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 31 && stateStack.get(6) == 30 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(39);

            // 40) <Summary>
        } else if ("Summary".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 31 && stateStack.get(6) == 30 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(40);

            // 41) <ShortText>
        } else if ("ShortText".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 31 && stateStack.get(6) == 30 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(41);

            // 42) <Importance>
        } else if ("Importance".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 31 && stateStack.get(6) == 30 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(42);

            // 43) <Influence>
        } else if ("Influence".equals(xml_unqualified_name) && stack_size == 8
                && stateStack.get(7) == 31 && stateStack.get(6) == 30 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(43);

            // 44) <Urgency>
        } else if ("Urgency".equals(xml_unqualified_name) && stack_size == 8 && stateStack.get(7) == 31
                && stateStack.get(6) == 30 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(44);

            // 45) <WebLinks>
        } else if ("WebLinks".equals(xml_unqualified_name) && stack_size == 8 && stateStack.get(7) == 31
                && stateStack.get(6) == 30 && stateStack.get(5) == 7 && stateStack.get(4) == 6
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            // The link list belongs to one Deviation and is attached to it when WebLinks closes.
            webLinks = new ArrayList<WebLink>();
            stateStack.push(45);

            // 46) <WebLink>
        } else if ("WebLink".equals(xml_unqualified_name) && stack_size == 9
                && stateStack.get(8) == 45 && stateStack.get(7) == 31 && stateStack.get(6) == 30
                && stateStack.get(5) == 7 && stateStack.get(4) == 6 && stateStack.get(3) == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // URL, at depth 10 under codes 46 and 45, sets this link's address.
            currentWebLink = new WebLink();
            stateStack.push(46);

            // 47) <URL>
        } else if ("URL".equals(xml_unqualified_name) && stack_size == 10 && stateStack.get(9) == 46
                && stateStack.get(8) == 45 && stateStack.get(7) == 31 && stateStack.get(6) == 30
                && stateStack.get(5) == 7 && stateStack.get(4) == 6 && stateStack.get(3) == 3
                && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(47);

            // 48) <RunNo>
        } else if ("RunNo".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(48);

            // 49) <RouteLinkKey>
        } else if ("RouteLinkKey".equals(xml_unqualified_name) && stack_size == 6 && stateStack.get(5) == 7
                && stateStack.get(4) == 6 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            stateStack.push(49);

            // 50) <StopAreaData>
        } else if ("StopAreaData".equals(xml_unqualified_name) && stack_size == 4
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            // StopAreaData is a sibling of Lines under GetDepartureArrivalResult, not part of any
            // Line.
            stopAreaData = new StringTriple();
            stateStack.push(50);

            // 51) <Name>
        } else if ("Name".equals(xml_unqualified_name) && stack_size == 5
                && stateStack.get(4) == 50 && stateStack.get(3) == 3 && stateStack.get(2) == 2
                && stateStack.get(1) == 1 && stateStack.get(0) == 0) {

            // Only reached at depth 5 under code 50, which keeps it apart from a Line's Name, code
            // 8.
            stateStack.push(51);

            // 52) <X>
        } else if ("X".equals(xml_unqualified_name) && stack_size == 5 && stateStack.get(4) == 50
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(52);

            // 53) <Y>
        } else if ("Y".equals(xml_unqualified_name) && stack_size == 5 && stateStack.get(4) == 50
                && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1
                && stateStack.get(0) == 0) {

            stateStack.push(53);

            // n) <something else>
        } else {
            // Every start tag must push exactly one entry so that each end tag's pop stays
            // aligned. Descendants of an unknown element also get 999, because the 999 in their
            // ancestry matches no branch.
            stateStack.push(999); // <-- Some neutral value that we can pop at
            // endElement without messing up the stack
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node across several calls, so pieces are appended rather than
        // assigned.
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // Read before the pop. For container elements this text is ignored.
        String s = textBuffer.toString();

        // SAX start and end events are balanced, so this pops the code pushed by the same
        // element's start.
        switch (stateStack.pop()) {
            case 4:
                result.code = s;
                break;
            case 5:
                result.message = s;
                break;
            case 6:
                // The list is the same object that each Line was already appended to, so it is
                // complete here.
                result.lines = lines;
                break;
            case 7:
                lines.add(currentLine);
                break;
            case 8:
                currentLine.name = s;
                break;
            case 9:
                currentLine.no = s;
                break;
            case 10:
                currentLine.journeyDateTime = s;
                break;
            case 11:
                currentLine.isTimingPoint = s;
                break;
            case 12:
                // StopPoint goes through the setter rather than a direct field write.
                currentLine.setStopPoint(s);
                break;
            case 13:
                // Integer.parseInt throws NumberFormatException on empty or padded text. For
                // example, "3" gives 3, while " 3" or "" aborts the parse from inside endElement.
                currentLine.lineTypeId = Integer.parseInt(s);
                break;
            case 14:
                currentLine.lineTypeName = s;
                // This runs once per Line that has a LineTypeName, so a name repeated across lines
                // is passed each time.
                TravelPlannerUtils.cacheIcon(s);
                break;
            case 15:
                currentLine.towards = s;
                break;
            case 16:
                currentLine.footNotes = footNotes;
                break;
            case 17:
                footNotes.add(currentFootNote);
                break;
            case 18:
                currentFootNote.index = s;
                break;
            case 19:
                currentFootNote.text = s;
                break;
            case 20:
                currentLine.realTime = realTime;
                break;
            case 21:
                // The info object is fully filled by its children before this add, because their
                // end tags come first.
                realTime.addRealTimeInfo(realTimeInfo);
                break;
            case 22:
                realTimeInfo.newDepPoint = s;
                break;
            case 23:
                realTimeInfo.newArrPoint = s;
                break;
            case 24:
                // Like LineTypeId, a missing or non-numeric value throws instead of defaulting.
                realTimeInfo.depTimeDeviation = Integer.parseInt(s);
                break;
            case 25:
                // The affect texts go through RealTimeInfo.convertFromStringValue, not stored raw.
                realTimeInfo.depDeviationAffect = RealTimeInfo.convertFromStringValue(s);
                break;
            case 26:
                realTimeInfo.arrTimeDeviation = Integer.parseInt(s);
                break;
            case 27:
                realTimeInfo.arrDeviationAffect = RealTimeInfo.convertFromStringValue(s);
                break;
            case 28:
                // Boolean.parseBoolean never throws. Only "true", in any case, gives true; empty
                // or other text gives false.
                realTimeInfo.canceled = Boolean.parseBoolean(s);
                break;
            case 29:
                currentLine.trainNo = s;
                break;
            case 30:
                // Attaches the deviation list only when a Deviations element occurs for this Line.
                currentLine.deviations = deviations;
                break;
            case 31:
                deviations.add(currentDeviation);
                break;
            case 32:
                // The scope list is attached to the Deviation still open, before that Deviation is
                // appended at its own end tag.
                currentDeviation.deviationScopes = deviationScopes;
                break;
            case 33:
                deviationScopes.add(currentScope);
                break;
            case 34:
                currentScope.scopeAttribute = s;
                break;
            case 35:
                currentScope.fromDateTime = s;
                break;
            case 36:
                currentScope.toDateTime = s;
                break;
            case 37:
                currentDeviation.publicNote = s;
                break;
            case 38:
                currentDeviation.header = s;
                break;
            case 39:
                currentDeviation.details = s;
                break;
            case 40:
                currentDeviation.summary = s;
                break;
            case 41:
                currentDeviation.shortText = s;
                break;
            case 42:
                currentDeviation.importance = s;
                break;
            case 43:
                currentDeviation.influence = s;
                break;
            case 44:
                currentDeviation.urgency = s;
                break;
            case 45:
                // As with scopes, links are attached before their Deviation reaches deviations.
                currentDeviation.webLinks = webLinks;
                break;
            case 46:
                webLinks.add(currentWebLink);
                break;
            case 47:
                currentWebLink.uRL = s;
                break;
            case 48:
                currentLine.runNo = s;
                break;
            case 49:
                currentLine.routeLinkKey = s;
                break;
            case 50:
                // stopAreaData is already filled, because Name, X and Y closed before their
                // parent.
                result.stopAreaData = stopAreaData;
                break;
            case 51:
                stopAreaData.first = s;
                break;
            case 52:
                stopAreaData.second = s;
                break;
            case 53:
                stopAreaData.third = s;
                break;
            // Reached for codes 0 to 3 (Envelope, Body, the response wrapper and
            // GetDepartureArrivalResult) and for 999.
            default:
                // 999 and the envelope levels carry no data
                break;
        }
    }
}
