/*
 * Turns a SOAP GetLineTypes response into a LineTypesResult through SAX callbacks. startDocument
 * makes a fresh state stack and result. startElement pushes one state code per element, chosen by
 * tag name plus the exact codes of all its ancestors, and resets the text buffer. characters fills
 * that buffer, and endElement pops the code and stores the buffered text or the finished object.
 * Line types with their own municipalities go to result.lineTypes, and the AllMunicipalities list
 * goes to result.municipalities, both through the shared currentLineType and currentMunicipality
 * fields.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.SoapHandler;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class LineTypesParser extends SoapHandler {

    /**
     * One code per open element, so its size equals the current nesting depth and index i holds
     * the code of the ancestor at depth i.
     */
    public Stack<Integer> states;
    private LineTypesResult result;
    private LineType currentLineType;
    private Municipality currentMunicipality;
    private Context context;
    /**
     * Reset at every startElement, so for a leaf element it holds exactly that element's text when
     * endElement reads it.
     */
    StringBuilder text;

    public LineTypesParser(Context context){
        this.context = context;
    }

    public LineTypesResult getResult() {
        return result;
    }

    @Override
    public void characters(char ch[], int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String nsuri, String localName, String qName) {
        String value = text.toString();

        // Pops one code per end tag, pairing with the single push in startElement; 999 and the
        // container codes 0 to 3, 6, 10 and 14 fall to the default and drop the text.
        switch (states.pop()) {

            case 4:
                result.code = value;
                break;

            case 5:
                result.message = value;
                break;

            // The line type is added only when its element closes, after its key, name and
            // municipalities have been filled in.
            case 7:
                result.lineTypes.add(currentLineType);
                break;

            case 8:
                currentLineType.setLineTypeKey(value);
                break;

            case 9:
                currentLineType.setName(value);
                break;

            // A Municipality nested inside a LineType; code 15 below is the top-level
            // AllMunicipalities list, which shares the same currentMunicipality field.
            case 11:
                currentLineType.addMunicipality(currentMunicipality);
                break;

            case 12:
                // Integer.parseInt throws NumberFormatException for an empty or non-numeric Id,
                // and nothing here catches it, so it leaves the SAX callback.
                currentMunicipality.setId(Integer.parseInt(value));
                break;

            case 13:
                currentMunicipality.setName(value);
                break;

            case 15:
                result.municipalities.add(currentMunicipality);
                break;

            case 16:
                currentMunicipality.setId(Integer.parseInt(value));
                break;

            case 17:
                currentMunicipality.setName(value);
                break;

            default:
                break;
        }
    }

    @Override
    public void startDocument () throws SAXException
    {
        super.startDocument();
        // New stack and result per document, so reusing the parser for another parse starts clean.
        states = new Stack<Integer>();
        result = new LineTypesResult();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // Every tag match below compares against whichever of qName and localName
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

        else if("GetLineTypesResponse".equals(qName) && size == 2
                && states.get(1)==1
                && states.get(0)==0) {
            states.push(2);
        }

        else if("GetLineTypesResult".equals(qName) && size == 3
                && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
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

        else if("LineTypes".equals(qName) && size == 4
                && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(6);
        }

        else if("LineType".equals(qName) && size == 5
                && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            // A new LineType starts with the context's default name and key "-1", which the
            // LineTypeKey and Name children overwrite.
            currentLineType = new LineType(context);
            states.push(7);
        }

        else if("LineTypeKey".equals(qName) && size == 6
                && states.get(5)==7 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(8);
        }

        else if("Name".equals(qName) && size == 6
                && states.get(5)==7 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            // Name is the line type's name only at depth 6 under code 7; the same tag at depth 8
            // under a municipality pushes 13, and under AllMunicipalities it pushes 17.
            states.push(9);
        }

        else if("Municipalities".equals(qName) && size == 6
                && states.get(5)==7 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(10);
        }

        else if("Municipality".equals(qName) && size == 7
                && states.get(6)==10 && states.get(5)==7 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(11);
            currentMunicipality = new Municipality(context);
        }

        else if("Id".equals(qName) && size == 8
                && states.get(7)==11 && states.get(6)==10 && states.get(5)==7 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(12);
        }

        else if("Name".equals(qName) && size == 8
                && states.get(7)==11 && states.get(6)==10 && states.get(5)==7 && states.get(4)==6 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(13);
        }


        else if("AllMunicipalities".equals(qName) && size == 4
                && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            // Municipalities listed directly under the result, apart from any line type.
            states.push(14);
        }

        else if("Municipality".equals(qName) && size == 5
                && states.get(4)==14 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(15);
            currentMunicipality = new Municipality(context);
        }

        else if("Id".equals(qName) && size == 6
                && states.get(5)==15 && states.get(4)==14 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(16);
        }

        else if("Name".equals(qName) && size == 6
                && states.get(5)==15 && states.get(4)==14 && states.get(3)==3 && states.get(2)==2 && states.get(1)==1 && states.get(0)==0) {
            states.push(17);
        }

        else
        {
            // 999 matches no ancestor check, so every descendant of an unknown element also gets
            // 999 and is ignored; e.g. a Name inside an unknown wrapper under LineType has size 7
            // with 999 at index 6, so no branch matches.
            states.push(999);
        }

    }
}
