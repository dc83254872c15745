/*
 * Holds one place read from a trip result, with a helper for the name to display.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class Location2 {

    public String id;
    public String poi;
    public String poiAlias;
    public double coordX;
    public double coordY;
    public String name;

    public String getDisplayName() {
        String display = "";

        // name must be set before this call. A name containing the text user defined coordinate:
        // is shown as the fixed label instead.
        if (this.name.contains("user defined coordinate:")) {
            display = "Min position";
        } else {
            display = name;
        }
        return display;
    }

}
