/*
 * Binds Journey items to the rows of a sectioned travel-alternatives list, with section headers
 * taken from getSectionTitles. getRowView fills a recycled row through RowViewHolder with times,
 * the number of changes, line type, the deviation, affect and guarantee icons, and a computed
 * travel time. When a journey has an origin journey, the row also shows a second, struck-through
 * set of times in a recalculated container. Dates that differ from referenceDateTime are drawn in
 * blue, so setReferenceDateTime should be called before rows are bound. The static indentMargins
 * map holds arrow indents per screen orientation. Until a positive indent is stored, each bind
 * attaches an ArrowPositionListener instead of calling applyIndent.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import sectionlist.SectionedAdapter;

public class TravelAlternativesAdapter extends SectionedAdapter<Journey> {

    private LayoutInflater inflater;
    Context context;
    /**
     * The date-time string that each row's dates are compared against with isSameDate.
     */
    private String referenceDateTime;

    /**
     * Static, so an indent stored through one adapter is reused by every instance for the same
     * orientation key.
     */
    static HashMap<Integer, Integer> indentMargins = new HashMap<>();

    public TravelAlternativesAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setReferenceDateTime(String referenceDateTime) {
        this.referenceDateTime = referenceDateTime;
    }

    /**
     * Builds a new list from getCount and getItem, so changing the returned list does not change
     * the adapter.
     */
    public ArrayList<Journey> getJourneys()
    {
        ArrayList<Journey> items = new ArrayList<Journey>();
        for (int i = 0; i < this.getCount(); i++)
            items.add(this.getItem(i));

        return items;
    }

    /**
     * Replaces the listed journeys with these, in this order.
     */
    public void setJourneys(ArrayList<Journey> journeys)
    {
        // Clearing first keeps journeys from an earlier call from staying in the list.
        clear();
        addLines(journeys);
    }

    @Override
    public View getRowView(int position, View convertView, ViewGroup parent) {
        RowViewHolder holder;
        // Only a freshly inflated row looks up its child views and gets the demo-mode styling; a
        // reused row gets its holder back from the tag.
        if (convertView == null) {
            holder = new RowViewHolder();

            convertView = inflater.inflate(R.layout.travel_alternatives_row, parent, false);

            holder.departureTime = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_avg);
            holder.departureTimeOrig = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_avg_orig);
            holder.avg2Time = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_avg2);
            holder.arrivalTime = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_ank);
            holder.arrivalTimeOrig = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_ank_orig);
            holder.arrival2Time = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_ank2);
            holder.changesText = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_byten);
            holder.durationText = (TextView)convertView.findViewById(R.id.travel_alternatives_row_place_restid);
            holder.lineTypeIcon = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_lineType);
            holder.lineTypeIcon2 = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_lineType2);
            holder.deviationIcon = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_info_deviation);
            holder.affectIcon = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_info_affect);
            holder.guaranteedIcon = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_info_garanti);
            holder.recalculatedContainer = convertView.findViewById(R.id.travel_alternatives_row_recalculated);
            holder.recalculatedArrow = convertView.findViewById(R.id.recalculated_arrow);
            holder.affectIcon2 = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_info_affect2);
            holder.deviationIcon2 = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_info_deviation2);
            holder.guaranteedIcon2 = (ImageView)convertView.findViewById(R.id.travel_alternatives_row_toggle_info_garanti2);
            holder.avg2Wrapper = convertView.findViewById(R.id.travel_alternatives_row_place_avg2_wrapper);

            // In demo mode the original times keep a strike-through and stay in the layout;
            // otherwise they are removed from layout. This is done once, at inflation.
            if (AppSettings.demoMode) {
                holder.departureTimeOrig.setPaintFlags(holder.departureTimeOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.arrivalTimeOrig.setPaintFlags(holder.arrivalTimeOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.departureTimeOrig.setVisibility(View.GONE);
                holder.arrivalTimeOrig.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder)convertView.getTag();
        }

        Journey item = getItem(position);

        String departureTime = item.depDateTime;
        String arrivalTime = item.arrDateTime;

        if (item.hasOriginJourney()) {
            holder.recalculatedContainer.setVisibility(View.VISIBLE);
            holder.recalculatedArrow.setVisibility(View.VISIBLE);

            // If a positive indent is already stored for the current orientation, the arrow is
            // placed at once. Otherwise a global layout listener on the container lets
            // ArrowPositionListener place it once layout has run, using the avg2 time and its
            // wrapper.
            if (indentMargins.containsKey(TravelPlannerUtils.screenOrientation())
                    && indentMargins.get(TravelPlannerUtils.screenOrientation()) > 0) {
                applyIndent(holder.recalculatedArrow);
            } else {
                holder.recalculatedContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ArrowPositionListener(this, holder.recalculatedArrow,
                                holder.avg2Time, holder.avg2Wrapper, holder.recalculatedContainer));
            }

            // Outside demo mode, affects CRITICAL_ID, NON_CRITICAL_ID, PASSED_ID and ON_TIME_ID
            // show the icon, while NONE_ID and any other value leave it invisible. In demo mode it
            // is always shown.
            int affect = item.originJourney.getInfoAffect();
            // getDeviationIcon picks the image from both the affect code and the departure
            // deviation of the origin journey.
            holder.affectIcon2.setImageResource(TravelPlannerUtils.getDeviationIcon(affect, item.originJourney.getDepTimeDeviation()));
            if (!AppSettings.demoMode) {
                // The icon is hidden first, so an affect value outside the cases, or an icon left
                // visible by a reused row, ends up hidden.
                holder.affectIcon2.setVisibility(View.INVISIBLE);
                switch (affect) {
                    case RealTimeInfo.CRITICAL_ID:
                        holder.affectIcon2.setVisibility(View.VISIBLE);
                        break;
                    case RealTimeInfo.NON_CRITICAL_ID:
                        holder.affectIcon2.setVisibility(View.VISIBLE);
                        break;
                    case RealTimeInfo.PASSED_ID:
                        holder.affectIcon2.setVisibility(View.VISIBLE);
                        break;
                    case RealTimeInfo.NONE_ID:
                        holder.affectIcon2.setVisibility(View.INVISIBLE);
                        break;
                    case RealTimeInfo.ON_TIME_ID:
                        holder.affectIcon2.setVisibility(View.VISIBLE);
                        break;
                }
            } else
                holder.affectIcon2.setVisibility(View.VISIBLE);

            // These flags are OR-ed in and never cleared, so the two origin times stay struck
            // through when the view is reused.
            holder.avg2Time.setPaintFlags(holder.avg2Time.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.arrival2Time.setPaintFlags(holder.arrival2Time.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.avg2Time.setText(TravelPlannerUtils.makeBold((TravelPlannerUtils.formatTime(item.originJourney.depDateTime))));
            holder.arrival2Time.setText(TravelPlannerUtils.makeBold(TravelPlannerUtils.formatTime(item.originJourney.arrDateTime)));

            // Both branches set a color because a reused row may still carry the color of the
            // previous journey.
            if (!TravelPlannerUtils.isSameDate(item.originJourney.depDateTime, referenceDateTime))
                holder.avg2Time.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
            else
                holder.avg2Time.setTextColor(context.getResources().getColor(android.R.color.black));

            if (!TravelPlannerUtils.isSameDate(item.originJourney.arrDateTime, referenceDateTime))
                holder.arrival2Time.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
            else
                holder.arrival2Time.setTextColor(context.getResources().getColor(android.R.color.black));

            // Fresh listeners are set on each bind, replacing those of the row's previous item;
            // the click listener carries this journey.
            holder.recalculatedContainer.setOnClickListener(new JourneyClickListener(this, item));
            holder.recalculatedContainer.setOnTouchListener(new OriginJourneyTouchListener(this));

            if (item.originJourney.hasDeviations())
                holder.deviationIcon2.setVisibility(View.VISIBLE);
            else
                holder.deviationIcon2.setVisibility(View.INVISIBLE);

            if (item.originJourney.guaranteed)
                holder.guaranteedIcon2.setVisibility(View.VISIBLE);
            else
                holder.guaranteedIcon2.setVisibility(View.INVISIBLE);

            holder.lineTypeIcon2.setImageDrawable(item.originJourney.getLineTypeDrawable());
            
        } else {
            // Without an origin journey, the container and arrow take no space at all, not just
            // become invisible.
            holder.recalculatedContainer.setVisibility(View.GONE);
            holder.recalculatedArrow.setVisibility(View.GONE);
        }

        holder.lineTypeIcon.setImageDrawable(item.getLineTypeDrawable());

        holder.affectIcon.setVisibility(View.INVISIBLE);
        // The icon image and visibility follow the same affect rule as the origin journey icon
        // above, applied to this journey.
        int affect = item.getInfoAffect();
        holder.affectIcon.setImageResource(TravelPlannerUtils.getDeviationIcon(affect, item.getDepTimeDeviation()));
        if (!AppSettings.demoMode) {
            holder.affectIcon.setVisibility(View.INVISIBLE);
            switch (affect) {
                case RealTimeInfo.CRITICAL_ID:
                    holder.affectIcon.setVisibility(View.VISIBLE);
                    break;
                case RealTimeInfo.NON_CRITICAL_ID:
                    holder.affectIcon.setVisibility(View.VISIBLE);
                    break;
                case RealTimeInfo.PASSED_ID:
                    holder.affectIcon.setVisibility(View.VISIBLE);
                    break;
                case RealTimeInfo.NONE_ID:
                    holder.affectIcon.setVisibility(View.INVISIBLE);
                    break;
                case RealTimeInfo.ON_TIME_ID:
                    holder.affectIcon.setVisibility(View.VISIBLE);
                    break;
            }
        } else
            holder.affectIcon.setVisibility(View.VISIBLE);

        // Appending to an empty string turns the count into text; setText with a bare int would be
        // read as a resource id.
        holder.changesText.setText(item.noOfChanges + "");

        if (!AppSettings.demoMode) {
            holder.departureTime.setText(TravelPlannerUtils.formatTime(departureTime));
            holder.arrivalTime.setText(TravelPlannerUtils.formatTime(arrivalTime));
        } else {
            // In demo mode the main time is shifted by the deviation through formatTimeWithOffset,
            // and the unshifted time goes to the struck-through view.
            int depOffset = item.getDepTimeDeviation();
            holder.departureTime.setText(TravelPlannerUtils.formatTimeWithOffset(departureTime, depOffset + ""));
            holder.departureTimeOrig.setText(TravelPlannerUtils.formatTime(departureTime));
            int arrOffset = item.getArrTimeDeviation();
            holder.arrivalTime.setText(TravelPlannerUtils.formatTimeWithOffset(arrivalTime, arrOffset + ""));
            holder.arrivalTimeOrig.setText(TravelPlannerUtils.formatTime(arrivalTime));
            // The originals are hidden only when both deviations are 0 or -1000. For example, a
            // departure deviation of 0 and an arrival deviation of 3 shows both originals.
            if ((depOffset == -1000 || depOffset == 0) && (arrOffset == -1000 || arrOffset == 0)) {
                holder.departureTimeOrig.setVisibility(View.GONE);
                holder.arrivalTimeOrig.setVisibility(View.GONE);
            } else {
                holder.departureTimeOrig.setVisibility(View.VISIBLE);
                holder.arrivalTimeOrig.setVisibility(View.VISIBLE);
            }
        }
        // Bold marks a departure whose first route link is not a timing point. get(0) needs at
        // least one route link, or it throws.
        if (!item.routeLinks.get(0).isDepartureTimingPoint())
            holder.departureTime.setText(TravelPlannerUtils.makeBold(holder.departureTime.getText()));
        else
            holder.departureTime.setTypeface(null, Typeface.NORMAL);

        ArrayList<RouteLink> routeLinks = item.routeLinks;
        // The same rule applies to the arrival, using the last route link.
        if (!routeLinks.get(routeLinks.size() - 1).isArrivalTimingPoint())
            holder.arrivalTime.setText(TravelPlannerUtils.makeBold(holder.arrivalTime.getText()));
        else
            holder.arrivalTime.setTypeface(null, Typeface.NORMAL);

        // The struck-through originals take the same color as the times they stand beside.
        if (!TravelPlannerUtils.isSameDate(item.depDateTime, referenceDateTime)) {
            holder.departureTime.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
            holder.departureTimeOrig.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
        }
        else {
            holder.departureTime.setTextColor(context.getResources().getColor(android.R.color.black));
            holder.departureTimeOrig.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        if (!TravelPlannerUtils.isSameDate(item.arrDateTime, referenceDateTime)) {
            holder.arrivalTime.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
            holder.arrivalTimeOrig.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
        }
        else {
            holder.arrivalTime.setTextColor(context.getResources().getColor(android.R.color.black));
            holder.arrivalTimeOrig.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        if (item.guaranteed)
            holder.guaranteedIcon.setVisibility(View.VISIBLE);
        else
            holder.guaranteedIcon.setVisibility(View.INVISIBLE);

        if (item.hasDeviations())
            holder.deviationIcon.setVisibility(View.VISIBLE);
        else
            holder.deviationIcon.setVisibility(View.INVISIBLE);

        // Times come with a 'T' between date and time, which is replaced by a space below to fit
        // this pattern.
        DateFormat format = TravelPlannerUtils.createDateFormat("yyyy-MM-dd HH:mm:ss");

        // travel time shown as h:mm
        try {

            String depDate = departureTime.replace("T", " ");
            String arrDate = arrivalTime.replace("T", " ");

            Date date1 = format.parse(depDate);
            Date date2 = format.parse(arrDate);

            // The difference is in milliseconds between the parsed arrival and departure.
            long difference = date2.getTime() - date1.getTime();
            // The cast binds before the division, so the long is cut to int first; only spans
            // under about 24.8 days convert without overflow.
            int minutes = (int) difference / 60000;

            // For example, a departure at 08:15:00 and an arrival at 09:47:00 give 92 minutes, so
            // hours is 1 and min is 32, shown as 1:32.
            String hours = minutes / 60 + "";
            String min = minutes % 60 + "";
            // A single-digit minute is padded, so 65 minutes shows as 1:05.
            if (Integer.valueOf(min) < 10)
                min = "0" + min;

            holder.durationText.setText(hours + ":" + min);

        } catch (ParseException e) {
            // When a parse fails, the duration text is not set during this bind.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Makes the view visible and sizes it 22dp square, with the stored left indent for the current
     * orientation. Negative top and bottom margins of half its size make it overlap the
     * neighbouring content. A value must be stored for the orientation, since unboxing a missing
     * entry throws.
     */
    void applyIndent(View view) {
        view.setVisibility(View.VISIBLE);
        int dp22 = (int)TravelPlannerUtils.dipToPixels(22);
        int margin = indentMargins.get(TravelPlannerUtils.screenOrientation());
        LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(dp22, dp22);
        indentParams.setMargins(margin, -(dp22/2), 0, -(dp22/2));
        view.setLayoutParams(indentParams);
    }

    /**
     * Kept in the row's tag so that binding skips findViewById. Fields ending in 2, together with
     * avg2Wrapper and the recalculated views, belong to the origin-journey block.
     */
    class RowViewHolder {
        public TextView departureTime;
        public TextView departureTimeOrig;
        public TextView arrivalTime;
        public TextView arrivalTimeOrig;
        public TextView avg2Time;
        public TextView arrival2Time;
        public TextView changesText;
        public TextView durationText;
        public ImageView lineTypeIcon;
        public ImageView lineTypeIcon2;
        public ImageView deviationIcon;
        public ImageView guaranteedIcon;
        public ImageView guaranteedIcon2;
        public ImageView affectIcon;
        public ImageView affectIcon2;
        public ImageView deviationIcon2;
        public View recalculatedContainer;
        public View recalculatedArrow;
        public View avg2Wrapper;
    }

    @Override
    public void configureHeaderView(View view, int position, int type) {

        // The header view must itself be a TextView; it gets the title of the section that
        // contains position.
        TextView sectionName = (TextView) view;

        int section = getSectionForPosition(position);

        sectionName.setText(getSectionTitles()[section]);
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        // The view needs an android.R.id.text1 child. It shows the section title when
        // displaySectionHeader is set; otherwise the child is removed from layout.
        if (displaySectionHeader) {
            view.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(android.R.id.text1)).setText(getSectionTitles()[getSectionForPosition(position)]);
        } else {
            view.findViewById(android.R.id.text1).setVisibility(View.GONE);
        }
    }

    public boolean startsWithSectionTitle(String query) {
        // Returns true when the query begins with any section title. The loop runs over
        // getSections().length indices into getSectionTitles, so that array must be at least as
        // long.
        for (int i = 0; i < getSections().length; i++)
            if (query.startsWith(getSectionTitles()[i]))
                return true;
        return false;
    }
}
