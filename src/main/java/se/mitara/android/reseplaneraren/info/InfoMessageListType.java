/*
 * Gson type token for ArrayList<InfoMessage>, used by loadMessages to read the cached JSON back;
 * the fragment it holds is only stored.
 */
package se.mitara.android.reseplaneraren.info;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.info.xml.InfoMessage;

class InfoMessageListType extends TypeToken<ArrayList<InfoMessage>> {

	final UrgentInfoFragment fragment;
	
	InfoMessageListType(UrgentInfoFragment fragment) {
		super();
		this.fragment = fragment;
	}
}
