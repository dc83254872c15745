package se.mitara.android.reseplaneraren.info.xml;

import java.io.Serializable;

/**
 * One traffic information message of infomessage.asp. Passed in an intent and stored with Gson.
 */
public class InfoMessage implements Serializable {
	public String caseNo;
	public String text;
	public boolean urgent;
}
