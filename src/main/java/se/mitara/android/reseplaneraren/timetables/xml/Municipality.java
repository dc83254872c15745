package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ble.R;

/**
 * Until the setters run, an instance is the "all municipalities" entry with id -1. Two
 * municipalities are equal when their ids are.
 */
public class Municipality implements Serializable {

	private int id = -1;
	private String name;

	public Municipality(Context context) {
		name = context.getString(R.string.all_municipalities);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Municipality && ((Municipality) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
