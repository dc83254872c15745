/*
 * Binds PushEntry objects to two-line rows that each have a delete icon and an arrow. Rows are
 * reused through a ViewHolder stored as the view tag. Each entry is set as the icon's tag so the
 * listener from attachClickListener can read it back. Subclasses override attachClickListener and
 * isEnabled to change what the icon removes and whether the arrow shows.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;

public class PushListAdapter extends BaseAdapter {

	Context context;
	private ArrayList<? extends PushEntry> items;
	private LayoutInflater inflater;

	public PushListAdapter(Context context, ArrayList<? extends PushEntry> entries) {
		// The context must be an Activity because the inflater is taken from it; any other Context
		// throws ClassCastException here.
		this.inflater = ((Activity)context).getLayoutInflater();
		this.context = context;
		this.items = entries;
	}
	
	protected void attachClickListener(View view) {
		View.OnClickListener listener = new RemoveSubscriptionClickListener(this);
		view.setOnClickListener(listener);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PushEntry getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id changes when entries before it are
		// added or removed.
		return position;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends PushEntry> ArrayList<T> getItems() {
		// Unchecked cast: the caller picks T, and a wrong element type fails only when an element
		// is later read as T.
		return (ArrayList<T>) items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.push_two_line_list_item, parent, false);
			
			holder = new ViewHolder();
			holder.fromText = (TextView) convertView.findViewById(R.id.from_text);
			holder.toText = (TextView) convertView.findViewById(R.id.to_text);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.refreshIcon = (ImageView) convertView.findViewById(R.id.refresh);
			holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		PushEntry item = getItem(position);
		// When both route ends are null, the title fills the first line and the second line is
		// hidden.
		if (item.getFrom(context) == null && item.getTo(context) == null) {
			holder.fromText.setText(item.getTitle());
			holder.toText.setVisibility(View.GONE);
		} else {
			holder.fromText.setText(item.getFrom(context));
			holder.toText.setText(item.getTo(context));
			holder.toText.setVisibility(View.VISIBLE);
		}
		
		if (item.getSubtitle(context) == null) {
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(item.getSubtitle(context));
		}

		holder.refreshIcon.setImageResource(R.drawable.ic_delete);
		// Remove listeners cast getTag() back to the entry type, so the tag must be set on every
		// bind of a reused row.
		holder.refreshIcon.setTag(item);
		attachClickListener(holder.refreshIcon);
		
		holder.arrowIcon.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
		
		return convertView;
	}
	static class ViewHolder {
		TextView fromText, toText, subtitle;
		ImageView refreshIcon, arrowIcon;
	}
}
