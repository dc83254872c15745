/*
 * Holds one price entry of a journey. The price is kept as raw text and formatted only when read,
 * and a "0" price is shown as a dash with no currency added.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;

public class PriceInfo implements Serializable {
	
	public String priceType;
	
	/**
	 * Must be set through setPrice before any getter, since every getter reads it directly.
	 */
	private String price;
	
	public String vAT;
	public String journeyTicketKey;
	
	public ArrayList<CountyInfo> counties;
	
	/**
	 * Numeric text is formatted with two decimals using the default locale's symbols, so "25"
	 * gives "25.00" where a point is the separator. Text that does not parse is returned as
	 * stored.
	 */
	public String getPrice() {
		if(price.equals("0")){
			return "-";
		}
		
		String priceToDisplay = price;

		try {
			DecimalFormat df = new DecimalFormat("#0.00");
			priceToDisplay = df.format(Double.parseDouble(price));
		} catch (Exception e) {
			// not a number: shown as given
		}

		return priceToDisplay;
	}
	
	/**
	 * Decimal text such as "25.5" throws NumberFormatException here.
	 */
	public int getPriceInt(){
		return Integer.parseInt(price);
	}
	
	/**
	 * Appends a space and the kr string resource unless the price is shown as "-".
	 */
	public String getPriceWithCurrency(){
		String result = getPrice();
		
		if(getPrice().equals("-")){
			return result;
		}
		
		result = result + " " + ReseplanerarenApplication.getAppContext().getString(R.string.kr);
		
		return result;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
