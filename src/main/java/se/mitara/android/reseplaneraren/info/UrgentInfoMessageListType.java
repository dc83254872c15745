/*
 * Gson type token for ArrayList<InfoMessage>, used by storeMessages to write the cache as JSON;
 * the fragment it holds is only stored.
 */
package se.mitara.android.reseplaneraren.info;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.info.xml.InfoMessage;

class UrgentInfoMessageListType extends TypeToken<ArrayList<InfoMessage>> {

	final UrgentInfoFragment fragment;
	
	UrgentInfoMessageListType(UrgentInfoFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
}
