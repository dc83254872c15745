/*
 * Turns a SOAP TimetableQuery or TimetableUpdates response into a TimetableQueryResult using SAX
 * callbacks. startElement pushes one state code per element, accepted only when its tag and every
 * ancestor code match a known path, and clears the text buffer. characters fills the buffer, and
 * endElement pops the code and copies the text into the result or into the TimetableInfo being
 * built. Each TimetableInfo element is appended to result.timetables when it closes.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class TimetableResponseParser extends SoapHandler {

    /**
     * One code per open element; its size is the nesting depth and index i holds the ancestor at
     * depth i.
     */
    public Stack<Integer> states;
    /**
     * Created only when a TimetableQueryResult element opens, and startDocument does not reset it,
     * so getResult returns null if the first parsed document has none.
     */
    private TimetableQueryResult result;
    /**
     * Cleared at each startElement, so a leaf element's end tag sees just that element's text.
     */
    StringBuilder text;

    private TimetableInfo currentInfo;

    public TimetableQueryResult getResult() {
        return result;
    }

    @Override
    public void characters(char ch[], int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String nsuri, String localName, String qName) {
        String value = text.toString();

        // The pop pairs with the one push in startElement; codes with no case, including 999 and
        // the containers 0 to 3 and 6, discard the text.
        switch (states.pop()) {

            case 4:
                result.code = value;
                break;

            case 5:
                result.message = value;
                break;

            case 8:
                // Appended when its element closes, after all child fields have been set.
                result.timetables.add(currentInfo);
                break;

            case 9:
                currentInfo.setLineTypeKey(value);
                break;

            case 10:
                currentInfo.setName(value);
                break;

            case 11:
                currentInfo.setHeader(value);
                break;

            case 12:
                // The text must be yyyy-MM-dd; otherwise TimetableInfo prints the parse error and
                // keeps its previous date.
                currentInfo.setValidFromDate(value);
                break;

            case 13:
                currentInfo.setValidToDate(value);
                break;

            case 14:
                currentInfo.setTimetableRef(value);
                break;

            case 15:
                currentInfo.setTimetableName(value);
                break;

            case 16:
                currentInfo.setUrl(value);
                break;

            default:
                break;
        }
    }

    @Override
    public void startDocument () throws SAXException
    {
        super.startDocument();
        // Only the stack is renewed here.
        states = new Stack<Integer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // Tags are matched against whichever of qName and localName
        // TravelPlannerUtils.selectForSdk returns.
        qName = TravelPlannerUtils.selectForSdk(qName, localName);

        int size = states.size();
        text = new StringBuilder();

        // Each known element path pushes its own state; anything else pushes 999
        if(envelopeTag.equals(qName) && size == 0){
            states.push(0);
        }

        else if(bodyTag.equals(qName) && size == 1
                && states.get(0)==0) {
            states.push(1);
        }

        // Either response type wraps the query result
        else if(("TimetableQueryResponse".equals(qName)
                || "TimetableUpdatesResponse".equals(qName))
                && size == 2
                && states.get(1)==1
                && states.get(0)==0) {
            states.push(2);
        }

        else if("TimetableQueryResult".equals(qName) && size == 3
                && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            result = new TimetableQueryResult();
            states.push(3);
        }

        else if("Code".equals(qName) && size == 4
                && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(4);
        }

        else if("Message".equals(qName) && size == 4
                && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(5);
        }

        else if("Timetables".equals(qName) && size == 4
                && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(6);
        }

        else if("TimetableInfo".equals(qName) && size == 5
                && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            // Code 7 is never pushed; a TimetableInfo element takes code 8, and its children check
            // for 8 at index 5.
            currentInfo = new TimetableInfo();
            states.push(8);
        }

        else if("LineTypeKey".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(9);
        }

        else if("Name".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(10);
        }

        else if("Header".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(11);
        }

        else if("ValidFromDate".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(12);
        }

        else if("ValidToDate".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(13);
        }

        else if("TimetableRef".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(14);
        }

        else if("TimetableName".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(15);
        }

        else if("URL".equals(qName) && size == 6
                && states.get(5)==8 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(16);
        }

            else
        {
            // 999 fails every ancestor check, so all descendants of an unrecognised element are
            // ignored too.
            states.push(999);
        }

    }
}
