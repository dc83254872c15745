/*
 * Holds a journey path response's code, message and result XML, whose text starts empty.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class JourneyPathResult {

    public String resultXml;
    public String code;
    public String message;

    public JourneyPathResult() {
        resultXml = "";
    }

}
