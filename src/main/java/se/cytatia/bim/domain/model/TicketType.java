/*
 * Price category for a ticket, holding its price and VAT plus a count of tickets reserved for
 * purchase. Reservations raise and lower that count, and the total is derived from it.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

public class TicketType implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Icon ids; Ticket maps the type names Vuxen, Barn and Duo/Familj to the first three.
	 */
	public static final int ICON_ID_ADULT = 1;
	public static final int ICON_ID_CHILD = 2;
	public static final int ICON_ID_DUO = 3;
	public static final int ICON_ID_SENIOR_CITIZEN = 4;
	private int id;
	private int iconId;
	private String priceTypeName;
	private double vat;
	private double price;
	private double totalPrice;
	private int nbr;
	private String shortDescription;

	public TicketType() {
	}

	public TicketType(String name, double price, double vat) {
		this.priceTypeName = name;
		this.price = price;
		this.vat = vat;
		this.nbr = 0;
		this.totalPrice = 0;
	}

	public int getIconId() {
		return iconId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return priceTypeName;
	}



	/**
	 * Get the number of tickets to be purchased with this TicketType.
	 * 
	 * @return Number of tickets
	 */
	public int getNumberOfTickets() {
		return nbr;
	}

	public double getPrice() {
		return price;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public double getTotalPrice() {
		// Computed on each call as count times unit price, without VAT; e.g. 3 reserved at 25.0
		// give 75.0. The totalPrice field is not read here.
		double totalPrice = nbr * price;

		return totalPrice;
	}

	public double getVat() {
		return vat;
	}

	public void removeReservedTicket() {
		nbr--;
		// Clamps at zero, so removing a reservation when none are left does nothing.
		if (nbr < 0) {
			nbr = 0;
		}
	}



	public void reservTicketForPurchase() {
		nbr++;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.priceTypeName = name;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setVat(double vat) {
		this.vat = vat;
	}
}
