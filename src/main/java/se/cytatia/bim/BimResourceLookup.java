package se.cytatia.bim;

/**
 * The drawable of a ticket type, by the icon id the server gives the type (2 is child).
 */
public class BimResourceLookup {

	public static int getResIdForTicketType(int iconId) {
		switch (iconId) {
		case 2:
			return R.drawable.ticket_type_icon_child;
		default:
			return R.drawable.ticket_type_icon_adult;
		}
	}

	private BimResourceLookup() {
	}

}
