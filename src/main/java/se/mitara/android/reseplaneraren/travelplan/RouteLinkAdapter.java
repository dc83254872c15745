/*
 * Turns a list of route legs into list rows, with date-delimiter text rows mixed in. Each row is
 * one of two view types: a RouteLink leg row or a String date row, picked by whether its position
 * is in dateDelimiterPositions. getView inflates a layout for the row's type, keeps its child
 * views in a RouteRowViews holder stored as the view's tag, and on reuse resets every real-time
 * field before applying the link. The real-time loop sets the departure and arrival labels, new
 * times and deviation icons, and demo mode changes which labels appear and how the scheduled times
 * are struck through.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Specialized RouteLink adapter
 */
public class RouteLinkAdapter extends BaseAdapter {
	/**
	 * Holds RouteLink objects for leg rows and Strings for date-delimiter rows; getView casts by
	 * view type, so each entry's class must match its position.
	 */
	List<Object> items = new ArrayList<Object>();
	private final String fromLabel;
	private final String toLabel;
	/**
	 * Positions stored here are drawn as date-delimiter rows, and the item at each of them must be
	 * a String.
	 */
	private TreeSet<Object> dateDelimiterPositions;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Cached child views of one row, so findViewById runs only when a row is first inflated. Only
	 * the fields for that row's layout are filled; date rows set just dateDelimiter.
	 */
	public static class RouteRowViews {
		public TextView depTime;
		public TextView fromName;
		public TextView toName;
		public TextView lineTypeName;
		public TextView arrTime;
		public TextView arrNewTime;
		public TextView lineNo;
		public TextView depNewTime;
		public TextView depInfo;
		public TextView arrInfo;
		public TextView footNotesLabel;
		public TextView recalculated;
		public TextView depStopPoint;
		public TextView arrStopPoint;
		public TextView footNote;
		public TextView towards;
		public TextView dateDelimiter;
		public ImageView detailsArrow;
		public ImageView lineTypeIcon;
		public ImageView depTriangle;
		public ImageView arrTriangle;
		public RelativeLayout towardsWrapper;
		public LinearLayout deviationsLayout;
	}
	
	
	public RouteLinkAdapter(Context context, String fromLabel, String toLabel) {
		this.context = context;
		this.dateDelimiterPositions = new TreeSet<Object>();
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fromLabel = fromLabel;
		this.toLabel = toLabel;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public void addLink(RouteLink link) {
		items.add(link);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The int is autoboxed to an Integer, so contains finds positions stored as Integer
		// objects.
		return dateDelimiterPositions.contains(position) ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		// Has to cover every value getItemViewType returns (0 and 1), or recycled views could be
		// handed to a row of the wrong type.
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RouteRowViews holder;
		// The list recycles a view only into a row of the same type, so a reused tag holds the
		// fields this type needs.
		int type = getItemViewType(position);
		View view = convertView;
		if (view == null) {
			holder = new RouteRowViews();
			switch (type) {
			case 0:
				view = inflater.inflate(R.layout.route_row, parent, false);
		        holder.lineTypeIcon = (ImageView) view.findViewById(R.id.route_row_line_type_img);
		        holder.lineTypeName = (TextView) view.findViewById(R.id.route_row_line_type_name);
		        holder.lineNo = (TextView) view.findViewById(R.id.route_row_no);
		        holder.fromName = (TextView) view.findViewById(R.id.route_row_name_from);
		        holder.depTime = (TextView) view.findViewById(R.id.route_row_dep_date_time);
		        holder.depTriangle = (ImageView) view.findViewById(R.id.route_row_trianglefrom);
		        holder.depInfo = (TextView) view.findViewById(R.id.route_row_info_from_text);
		        holder.depNewTime = (TextView) view.findViewById(R.id.route_row_dep_is_timing_point);
		        holder.toName = (TextView) view.findViewById(R.id.route_row_name_to);
		        holder.arrTime = (TextView) view.findViewById(R.id.route_row_arr_date_time);
		        holder.arrTriangle = (ImageView) view.findViewById(R.id.route_row_triangleto);
		        holder.arrInfo = (TextView) view.findViewById(R.id.route_row_info_to_text);
		        holder.arrNewTime = (TextView) view.findViewById(R.id.route_row_arr_is_timing_point);
		        holder.depStopPoint = (TextView) view.findViewById(R.id.route_row_stoppoint_dep);
		        holder.arrStopPoint = (TextView) view.findViewById(R.id.route_row_stoppoint_arr);
		        holder.towards = (TextView) view.findViewById(R.id.route_row_towards);
		        holder.towardsWrapper = (RelativeLayout) view.findViewById(R.id.route_row_towards_wrapper);
		        holder.footNotesLabel = (TextView) view.findViewById(R.id.route_row_foot_notes);
		        holder.footNote = (TextView) view.findViewById(R.id.route_row_text_foot_note);
		        holder.deviationsLayout = (LinearLayout) view.findViewById(R.id.route_row_deviations);
		        holder.recalculated = (TextView) view.findViewById(R.id.route_recalculated);
		        holder.detailsArrow = (ImageView) view.findViewById(R.id.arrow);
		        break;
			case 1:
		        view = inflater.inflate(R.layout.travel_alternatives_row_datedelimiter, parent, false);
		        holder.dateDelimiter = (TextView) view.findViewById(R.id.travel_alternatives_row_datedelimiter_field);
		        break;
			}
	        view.setTag(holder);
		} else {
			holder = (RouteRowViews) convertView.getTag();
		}
		
		switch (type) {
		case 1:
			holder.dateDelimiter.setText((String) items.get(position));
			break;
		case 0:
			RouteLink link = (RouteLink) items.get(position);
			final String depDateTime = link.depDateTime;
			final String arrDateTime = link.arrDateTime;

			// A recycled row keeps the last link's state, so labels, new times and strikethrough
			// are reset first. The placeholder "00:00" is checked later in demo mode to tell
			// whether a new time was set.
			holder.depInfo.setText("");
			holder.arrInfo.setText("");
			holder.depNewTime.setText("00:00");
			holder.depNewTime.setVisibility(View.INVISIBLE);
			holder.arrNewTime.setText("00:00");
			holder.arrNewTime.setVisibility(View.INVISIBLE);
			holder.depTime.setPaintFlags(holder.depTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			holder.arrTime.setPaintFlags(holder.arrTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

			if (!AppSettings.demoMode) {
				holder.depInfo.setVisibility(View.VISIBLE);
			}

			boolean isDepDelayed = false;
			boolean isArrDelayed = false;
			if (link.realTime != null) {
				// Both icons start from the (-1, -1) value, and each real-time entry below then
				// replaces it.
				holder.depTriangle.setImageResource(TravelPlannerUtils.getDeviationIcon(-1, -1));
				holder.arrTriangle.setImageResource(TravelPlannerUtils.getDeviationIcon(-1, -1));

				// Each entry overwrites the same fields, so when several entries touch a field the
				// last one wins. An entry with affect NONE_ID and a non-zero deviation changes only
				// the icons.
				for (RealTimeInfo rtInfo : link.realTime.realTimeInfoList) {
					if (RealTimeInfo.PASSED_ID == rtInfo.depDeviationAffect) {
						if (!AppSettings.demoMode) {
							holder.depInfo.setText(R.string.dep);
						}
						holder.depNewTime.setText(TravelPlannerUtils.formatTimeWithOffset(link.depDateTime, rtInfo.depTimeDeviation + ""));
						holder.depNewTime.setTypeface(null, Typeface.NORMAL);
						holder.depNewTime.setVisibility(View.VISIBLE);
						isDepDelayed = true;
					}
					// An on-time report still sets the flag, so the flag marks any real-time
					// status worth showing rather than only a delay; the triangle then becomes
					// visible.
					if (RealTimeInfo.NONE_ID == rtInfo.depDeviationAffect && rtInfo.depTimeDeviation == 0) {
						if (!AppSettings.demoMode) {
							holder.depInfo.setText(TravelPlannerUtils.makeBold(context.getString(R.string.on_time)));
						}
						isDepDelayed = true;
					}
					if (RealTimeInfo.NON_CRITICAL_ID == rtInfo.depDeviationAffect) {
						if (!AppSettings.demoMode) {
							holder.depInfo.setText(R.string.new_time);
						}
						// The offset is passed as a string. With affect NON_CRITICAL_ID and a
						// deviation of 3, the new time is the scheduled departure plus that
						// offset, shown in bold.
						holder.depNewTime.setText(TravelPlannerUtils.makeBold(TravelPlannerUtils.formatTimeWithOffset(link.depDateTime, rtInfo.depTimeDeviation + "")));
						holder.depNewTime.setVisibility(View.VISIBLE);
						isDepDelayed = true;
					}
					if (rtInfo.depDeviationAffect == RealTimeInfo.CRITICAL_ID) {
						// The canceled flag is checked only when the affect value is CRITICAL_ID.
						if (rtInfo.canceled) {
							holder.depInfo.setText(R.string.canceled);
							holder.depNewTime.setVisibility(View.INVISIBLE);
						} else {
							holder.depInfo.setText(R.string.new_time);
							holder.depNewTime.setText(TravelPlannerUtils.makeBold(TravelPlannerUtils.formatTimeWithOffset(link.depDateTime, rtInfo.depTimeDeviation + "")));
							holder.depNewTime.setVisibility(View.VISIBLE);
						}
						isDepDelayed = true;
					}

					// The icon is replaced on every entry, so with several entries the last one
					// decides it.
					holder.depTriangle.setImageResource(TravelPlannerUtils.getDeviationIcon(rtInfo.depDeviationAffect, rtInfo.depTimeDeviation));
					if (AppSettings.demoMode) {
						// In demo mode the new time shows, and the scheduled time is struck
						// through, only when the deviation is non-zero and the text has changed
						// from the "00:00" placeholder. A deviation of 3 with affect
						// NON_CRITICAL_ID meets both tests; a deviation of 3 with affect NONE_ID
						// leaves the placeholder and hides the new time.
						if (rtInfo.depTimeDeviation != 0 && !holder.depNewTime.getText().toString().equals("00:00")) {
							holder.depNewTime.setVisibility(View.VISIBLE);
							holder.depTime.setPaintFlags(holder.depTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							holder.depNewTime.setVisibility(View.GONE);
							holder.depTime.setPaintFlags(holder.depTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
						}
					}

					// The arrival side repeats the departure rules, using the arrival affect
					// value, deviation and scheduled time.
					if (RealTimeInfo.PASSED_ID == rtInfo.arrDeviationAffect) {
						if (!AppSettings.demoMode) {
							holder.arrInfo.setText(R.string.arr);
						}
						holder.arrNewTime.setText(TravelPlannerUtils.formatTimeWithOffset(link.arrDateTime, rtInfo.arrTimeDeviation + ""));
						holder.arrNewTime.setTypeface(null, Typeface.NORMAL);
						holder.arrNewTime.setVisibility(View.VISIBLE);
						isArrDelayed = true;
					}
					if (RealTimeInfo.NONE_ID == rtInfo.arrDeviationAffect && rtInfo.arrTimeDeviation == 0) {
						if (!AppSettings.demoMode) {
							holder.arrInfo.setText(TravelPlannerUtils.makeBold(context.getString(R.string.on_time)));
						}
						isArrDelayed = true;
					}
					if (RealTimeInfo.NON_CRITICAL_ID == rtInfo.arrDeviationAffect) {
						if (!AppSettings.demoMode) {
							holder.arrInfo.setText(R.string.new_time);
						}
						holder.arrNewTime.setText(TravelPlannerUtils.makeBold(TravelPlannerUtils.formatTimeWithOffset(link.arrDateTime, rtInfo.arrTimeDeviation + "")));
						holder.arrNewTime.setVisibility(View.VISIBLE);
						isArrDelayed = true;
					}
					if (rtInfo.arrDeviationAffect == RealTimeInfo.CRITICAL_ID) {
						if (rtInfo.canceled) {
							holder.arrInfo.setText(R.string.canceled);
							holder.arrNewTime.setVisibility(View.INVISIBLE);
						} else {
							if (!AppSettings.demoMode) {
								holder.arrInfo.setText(R.string.new_time);
							}
							holder.arrNewTime.setText(TravelPlannerUtils.makeBold(TravelPlannerUtils.formatTimeWithOffset(link.arrDateTime, rtInfo.arrTimeDeviation + "")));
							holder.arrNewTime.setVisibility(View.VISIBLE);
						}
						isArrDelayed = true;
					}
					holder.arrTriangle.setImageResource(TravelPlannerUtils.getDeviationIcon(rtInfo.arrDeviationAffect, rtInfo.arrTimeDeviation));
					if (AppSettings.demoMode) {

						if (rtInfo.arrTimeDeviation != 0 && !holder.arrNewTime.getText().toString().equals("00:00")) {
							holder.arrNewTime.setVisibility(View.VISIBLE);
							holder.arrTime.setPaintFlags(holder.arrTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							holder.arrNewTime.setVisibility(View.GONE);
							holder.arrTime.setPaintFlags(holder.arrTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
						}
					}

				}
			}
			
			// The line-type icon is looked up by line type name in a cache, so rows of the same
			// type share the drawable.
			Drawable icon = TravelPlannerUtils.getCachedIcon(link.line.lineTypeName);
			holder.lineTypeIcon.setImageDrawable(icon);
			
			holder.lineTypeName.setText(link.line.getLineDescription());
			
			// Names with the coordinate marker are shown as the label passed to the constructor,
			// not as their raw text.
			if (link.from.name != null && link.from.name.contains("user defined coordinate:")) {
				holder.fromName.setText(fromLabel);
			} else {
				holder.fromName.setText(link.from.name);
			}

			if (link.to.name != null && link.to.name.contains("user defined coordinate:")) {
				holder.toName.setText(toLabel);
			} else {
				holder.toName.setText(link.to.name);
			}
	        
	        // The wrapper's visibility follows hasTowards, and the text is set either way.
	        if (!link.hasTowards()) {
				holder.towardsWrapper.setVisibility(View.GONE);
			} else {
				holder.towardsWrapper.setVisibility(View.VISIBLE);
			}
			holder.towards.setText(link.line.towards);

			// If formatting throws, the exception is printed and the time fields keep whatever
			// text they already had.
			try {
				holder.depTime.setText(TravelPlannerUtils.formatTime(link.depDateTime));
				holder.arrTime.setText(TravelPlannerUtils.formatTime(link.arrDateTime));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// makeBold wraps the text already set above, so this has to come after the times are
			// formatted. Times that are not timing points are bolded, and timing points get the
			// normal typeface.
			if (!link.isDepartureTimingPoint()) {
				holder.depTime.setText(TravelPlannerUtils.makeBold(holder.depTime.getText()));
			} else {
				holder.depTime.setTypeface(null, Typeface.NORMAL);
			}
			if (!link.isArrivalTimingPoint()) {
				holder.arrTime.setText(TravelPlannerUtils.makeBold(holder.arrTime.getText()));
			} else {
				holder.arrTime.setTypeface(null, Typeface.NORMAL);
			}

			// Outside demo mode the triangles follow the real-time flags; in demo mode they are
			// hidden only on walking or driving legs.
			if (!AppSettings.demoMode) {
				if (!isDepDelayed) {
					holder.depTriangle.setVisibility(View.INVISIBLE);
				} else {
					holder.depTriangle.setVisibility(View.VISIBLE);
				}

				if (!isArrDelayed) {
					holder.arrTriangle.setVisibility(View.INVISIBLE);
				} else {
					holder.arrTriangle.setVisibility(View.VISIBLE);
				}
			} else {
				if (link.isWalking() || link.isDriving()) {
					holder.depTriangle.setVisibility(View.INVISIBLE);
					holder.arrTriangle.setVisibility(View.INVISIBLE);
				} else {
					holder.depTriangle.setVisibility(View.VISIBLE);
					holder.arrTriangle.setVisibility(View.VISIBLE);
				}
			}
			
			holder.depStopPoint.setText(link.getDepartureStopPointString());
			holder.arrStopPoint.setText(link.getArrivalStopPointString());
			
			if (link.hasFootNotes()) {
				holder.footNotesLabel.setVisibility(View.VISIBLE);
				holder.footNote.setVisibility(View.VISIBLE);
				holder.footNote.setText(link.getFootNotesString());
			} else {
				holder.footNotesLabel.setVisibility(View.GONE);
				holder.footNote.setVisibility(View.GONE);
			}

			// Recycled rows still hold the previous link's deviation views, so they are removed
			// before this link's deviations are added.
			holder.deviationsLayout.removeAllViews();
			if (link.deviations != null) {
				for (Deviation dev : link.deviations) {
					// Inflated with attachToRoot false so the parent's layout params apply, and
					// then added to the layout explicitly.
					View devRow = inflater.inflate(R.layout.route_row_deviations_view, holder.deviationsLayout, false);
					TextView devHeader = (TextView) devRow.findViewById(R.id.route_row_dev_header2);
					TextView devText = (TextView) devRow.findViewById(R.id.route_row_text_dev_shorttext);
					devHeader.setText(dev.header);
					devText.setText(dev.getDescriptionText());
					holder.deviationsLayout.addView(devRow);
				}
			}

			if (link.hasDetails()) {
				holder.detailsArrow.setVisibility(View.VISIBLE);
			} else {
				holder.detailsArrow.setVisibility(View.GONE);
			}
			
			break;
		}
		
		return view;
	}

}
