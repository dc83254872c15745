/*
 * Holds one line type as the line-types parser builds it: a key, a display name and the
 * municipalities appended with addMunicipality. getMunicipalities hands out the live list, and
 * toString yields the name.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;

public class LineType implements Serializable {

	/**
	 * Stays "-1" until setLineTypeKey runs, as for an entry built only from a context.
	 */
	private String lineTypeKey = "-1";
	private String name;
	private ArrayList<Municipality> municipalities;

	public LineType(Context context) {
		name = context.getString(R.string.all_linetypes);
		municipalities = new ArrayList<Municipality>();
	}

	public void addMunicipality(Municipality municipality) {
		municipalities.add(municipality);
	}

	public String getLineTypeKey() {
		return lineTypeKey;
	}

	public ArrayList<Municipality> getMunicipalities() {
		return municipalities;
	}

	public String getName() {
		return name;
	}

	public void setLineTypeKey(String lineTypeKey) {
		this.lineTypeKey = lineTypeKey;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
