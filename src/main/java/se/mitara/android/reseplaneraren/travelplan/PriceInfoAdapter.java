/*
 * Feeds a list of PriceInfo objects to a list as read-only rows, each showing the price type and
 * the price with its currency. Every row reports itself disabled, so no row can be selected or
 * clicked. Rows are recycled: a row is inflated only when no convertView is supplied, and its two
 * texts are then found under the platform ids text1 and text2.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;

public class PriceInfoAdapter extends BaseAdapter implements ListAdapter{

	ArrayList<PriceInfo> prices;
	private LayoutInflater inflater;
	Context context;
	
	public PriceInfoAdapter(Context context, ArrayList<PriceInfo> prices){
		this.context = context;
		this.prices = prices;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return prices.size();
	}

	@Override
	public Object getItem(int position) {
		return prices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row only while the list keeps its
		// order.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PriceInfo item = (PriceInfo)getItem(position);
		TextView name;
		TextView price;
        
        if(convertView == null){
        	convertView = inflater.inflate(R.layout.simple_list_item_1, parent, false);
        }
        
        // The app's simple_list_item_1 layout must contain both text1 and text2, or findViewById
        // gives null and setText throws.
        name = (TextView)convertView.findViewById(android.R.id.text1);
        price = (TextView)convertView.findViewById(android.R.id.text2);
        
        name.setText(item.priceType);
        price.setText(item.getPriceWithCurrency());
		
        return convertView;
	}

}
