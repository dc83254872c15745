/*
 * Supplies list rows for Point objects, each showing the name, a type icon and an optional map
 * button. getView reuses rows through a PointViewHolder stored as the row's tag. It also stores
 * the row's Point as the map button's tag, so ShowOnMapListener can hand that Point to showOnMap.
 * showOnMap opens Stopmap with a one-element points list, the extra that StopMapReadyCallback
 * reads to place markers.
 */
package se.mitara.android.reseplaneraren.stops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class PointAdapter extends BaseAdapter {
	ArrayList<Point> points  = new ArrayList<Point>();
	private Context context;
	private LayoutInflater inflater;
	private boolean showMapButton;
	
	public static class PointViewHolder {
		public TextView nameView;
		public ImageView mapButton;
		public ImageView typeIcon;
	}
	
	/**
	 * Replaces the list without notifying, so callers must call notifyDataSetChanged to redraw.
	 */
	public void clear() {
		this.points = new ArrayList<Point>();
	}
	
	public ArrayList<Point> getPoints() {
		return points;
	}
	
	public PointAdapter(Context context, boolean showMap) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showMapButton = showMap;
	}
	
	@Override
	public int getCount() {
		return points.size();
	}

	@Override
	public Point getItem(int position) {
		return points.get(position);
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show up here after a notify.
	 */
	public void setPoints(ArrayList<Point> newPoints) {
		points = newPoints;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are list positions, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View resultView = convertView;
		final Point item = getItem(position);
		PointViewHolder holder;
		
		if (convertView == null) {
			holder = new PointViewHolder();
			
			resultView = inflater.inflate(R.layout.refined_stop_adapter_grouprow, parent, false);
			holder.nameView = (TextView) resultView.findViewById(R.id.kalle);
			holder.mapButton = (ImageView) resultView.findViewById(R.id.glob);
			holder.typeIcon = (ImageView) resultView.findViewById(R.id.type);
			
			resultView.setTag(holder);
		} else {
			holder = (PointViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText(item.name);
		
		holder.mapButton.setTag(item);
		holder.mapButton.setOnClickListener(new ShowOnMapListener(this));
		
		// The button shows only when maps are enabled app-wide and this adapter was built with
		// showMap true.
		if (AppSettings.mapEnabled && showMapButton) {
			holder.mapButton.setVisibility(View.VISIBLE);
		} else {
			holder.mapButton.setVisibility(View.GONE);
		}
		
		holder.typeIcon.setImageResource(item.getIconResource());
		
		return resultView;
	}

	protected void showOnMap(Point item) {
		Intent intent = new Intent(this.context, Stopmap.class);
		ArrayList<Point> pointSingle = new ArrayList<Point>();
		pointSingle.add(item);
		intent.putExtra("points", pointSingle);
		// The adapter must be created with an Activity context, or this cast throws
		// ClassCastException.
		Activity myAct = (Activity)context;
		myAct.startActivityForResult(intent, 0);
	}
	
	@Override
	public boolean hasStableIds () {
		return false;
	}
	
}
