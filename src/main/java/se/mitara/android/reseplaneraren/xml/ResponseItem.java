package se.mitara.android.reseplaneraren.xml;

/**
 * One item of a list response, such as a traffic means: its numeric id, name and whether it is
 * chosen by default.
 */
public class ResponseItem {

	public String id;
	public String name;
	public boolean defaultChecked;

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return defaultChecked;
	}

	@Override
	public String toString() {
		return "id:" + id + " name:" + name + " defaultChecked:" + defaultChecked;
	}
}
