/*
 * Collects parsed information messages in insertion order; the getter returns the live list, not a
 * copy.
 */
package se.mitara.android.reseplaneraren.info.xml;

import java.util.ArrayList;

public class InfoMessages {

	ArrayList<InfoMessage> messages = new ArrayList<InfoMessage>();

	public void addMessage(InfoMessage im) {
		messages.add(im);
	}

	public ArrayList<InfoMessage> getMessages() {
		return messages;
	}
	
	
}
