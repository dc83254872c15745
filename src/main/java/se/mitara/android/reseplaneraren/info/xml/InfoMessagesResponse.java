package se.mitara.android.reseplaneraren.info.xml;

/**
 * The result of infomessage.asp. messages stays null until the InfoMessages element.
 */
public class InfoMessagesResponse {
	public String code;
	public String message;
	public InfoMessages messages;
}
