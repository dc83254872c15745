/*
 * Binds one list row per Line at a stop, inside a sectioned list. getRowView reuses rows through
 * RowViewHolder and fills in the icon, description, stop point and destination, then builds the
 * time column in layers. First comes the scheduled or countdown time, depending on live traffic.
 * Next, each real-time entry may rewrite it according to its departure affect. A departed override
 * follows when the time difference is negative. Demo mode, the reference date, the timing-point
 * flag and whether any real-time text was set then adjust visibility and styling. referenceDate is
 * set through setReferenceDate before the list is shown, and section headers take their titles
 * from SectionedAdapter's section titles.
 */
package se.mitara.android.reseplaneraren.stops;

import sectionlist.SectionedAdapter;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTime;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class StopsResultAdapter extends SectionedAdapter<Line> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * A date prefix compared with each line's journeyDateTime: lines on the same date get the dark
     * text colour, lines on any other date the blue one.
     */
    private String referenceDate;

    public StopsResultAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches the view lookups of one row; it is stored as the row view's tag so a recycled row
     * skips findViewById.
     */
    public static class RowViewHolder {
        public ImageView lineTypeImg;
        public TextView lineTypeName;
        public TextView stopPoint;
        public RelativeLayout stopPointRow;
        public TextView nameTo;
        public TextView frTo;
        public TextView arrDateTime;
        public TextView arrDateTime2;
        public TextView arrIsTimingPoint;
        public TextView infoToText;
        public ImageView triangleTo;
        public TextView footNotes;
        public TextView footNoteText;
        public LinearLayout deviations;
        public ImageView detailArrow;
    }

    @Override
    public View getRowView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        RowViewHolder holder;

        // A new row is inflated only when no recycled view is offered. Because rows are reused,
        // every view whose state depends on the line must be set again on each bind, which is why
        // the info text, timing point and icon are reset further down.
        if (view == null) {
            holder = new RowViewHolder();
            view = inflater.inflate(R.layout.stops_result_row, parent, false);

            holder.lineTypeImg = (ImageView) view
                    .findViewById(R.id.stops_result_line_type_img);
            holder.lineTypeName = (TextView) view
                    .findViewById(R.id.stops_result_line_type_name);
            holder.stopPoint = (TextView) view
                    .findViewById(R.id.stops_result_stop_point);
            holder.stopPointRow = (RelativeLayout) view
                    .findViewById(R.id.stops_result_stoppoint_row);
            holder.nameTo = (TextView) view
                    .findViewById(R.id.stops_result_name_to);
            holder.frTo = (TextView) view.findViewById(R.id.stops_result_frto);
            holder.arrDateTime = (TextView) view
                    .findViewById(R.id.stops_result_arr_date_time);
            holder.arrDateTime2 = (TextView) view
                    .findViewById(R.id.stops_result_arr_date_time2);
            holder.infoToText = (TextView) view
                    .findViewById(R.id.stops_result_info_to_text);
            holder.arrIsTimingPoint = (TextView) view
                    .findViewById(R.id.stops_result_arr_is_timing_point);
            holder.triangleTo = (ImageView) view
                    .findViewById(R.id.stops_result_triangleto);
            holder.footNotes = (TextView) view
                    .findViewById(R.id.stops_result_foot_notes);
            holder.footNoteText = (TextView) view
                    .findViewById(R.id.stops_result_text_foot_note);
            holder.deviations = (LinearLayout) view
                    .findViewById(R.id.stops_result_deviations);
            holder.detailArrow = (ImageView) view
                    .findViewById(R.id.stops_result_detail_arrow);

            view.setTag(holder);
        } else
            holder = (RowViewHolder) view.getTag();

        Line line = getItem(position);
        final RealTime rt = line.realTime;

        Drawable icon = TravelPlannerUtils.getCachedIcon(line.lineTypeName);

        holder.lineTypeImg.setImageDrawable(icon);
        holder.lineTypeName.setText(line.getLineDescription());

        // The stop-point row is removed from layout when the stop point is null or empty, while
        // the "towards" label below only becomes INVISIBLE and so keeps its space.
        if (line.getStopPoint() != null && !line.getStopPoint().equals(""))
            holder.stopPointRow.setVisibility(View.VISIBLE);
        else
            holder.stopPointRow.setVisibility(View.GONE);
        holder.stopPoint.setText(line.getStopPoint());

        if (line.towards != null && !line.towards.equals(""))
            holder.frTo.setVisibility(View.VISIBLE);
        else
            holder.frTo.setVisibility(View.INVISIBLE);

        holder.nameTo.setText(line.towards);

        // Departure time deviation of the last real-time entry
        int stopDev = 0;

        // stopDev ends up holding the deviation of the last real-time entry, or 0 without entries.
        // For deviations 2 then 5, it is 5. It is used for the departed time and the demo-mode
        // strike-through.
        if (rt != null) {
            for (RealTimeInfo rti : rt.realTimeInfoList) {
                stopDev = rti.depTimeDeviation;
            }
        }

        // Check for is calculated time
        boolean isCalcTime = false;

        // Show how many minutes are left
        final int diffMinutes = line.getTimeDiffInMinutes();

        if (AppSettings.liveTrafficEnabled) {
            // With live traffic, a departure 0 to 30 minutes away shows a countdown. It reads
            // "now" at 0, "N min" with real-time entries and "ca N min" without them; for example,
            // 12 minutes and no entries gives "ca 12 min". The scheduled time then moves to the
            // second field.
            if (diffMinutes <= 30 && diffMinutes >= 0) {
                String calculatedTime;

                if (diffMinutes == 0)
                    calculatedTime = context.getString(R.string.now);
                else {
                    final RealTime rti = line.realTime;

                    if (rti != null && !rti.realTimeInfoList.isEmpty())
                        calculatedTime = diffMinutes + " min";
                    else
                        calculatedTime = "ca " + diffMinutes + " min";
                }

                holder.arrDateTime.setText(calculatedTime);
                holder.arrDateTime2
                        .setText(TravelPlannerUtils
                                .formatTime(line.journeyDateTime));

                // Marks countdown mode, so the real-time branches below rewrite the countdown
                // instead of filling the info text.
                isCalcTime = true;
            } else {
                holder.arrDateTime.setText(TravelPlannerUtils
                        .formatTime(line.journeyDateTime));
                // Outside the countdown window, the second time field is cleared, which also
                // clears text left in a recycled row.
                holder.arrDateTime2.setText("");
            }
        } else
            holder.arrDateTime.setText(TravelPlannerUtils
                    .formatTime(line.journeyDateTime));

        // Resets the fields the real-time loop may fill, so a recycled row shows nothing from its
        // previous line.
        holder.infoToText.setText("");

        holder.arrIsTimingPoint.setText("00:00");
        holder.arrIsTimingPoint.setVisibility(View.INVISIBLE);

        holder.triangleTo.setImageResource(TravelPlannerUtils.getDeviationIcon(
                -1, -1));

        // Set whenever a branch writes real-time text; at the end it decides whether the deviation
        // icon and info text are shown.
        boolean hasRealTime = false;
        if (rt != null) {

            // Entries are applied in order, and each one overwrites the icon and any text written
            // by an earlier entry, so for shared fields the last entry decides.
            for (RealTimeInfo rti : rt.realTimeInfoList) {
                holder.triangleTo.setImageResource(TravelPlannerUtils
                        .getDeviationIcon(rti.depDeviationAffect,
                                rti.depTimeDeviation));

                // depDeviationAffect PASSED_ID is shown as departed. Without live traffic the
                // adjusted time goes into arrIsTimingPoint; with it, arrDateTime says departed and
                // arrDateTime2 gets the adjusted time.
                if (RealTimeInfo.PASSED_ID == rti.depDeviationAffect) {
                    if (!AppSettings.liveTrafficEnabled)
                        try {
                            // In demo mode the "dep" label is left out, but the adjusted time is
                            // still shown.
                            if (!AppSettings.demoMode)
                                holder.infoToText.setText(R.string.dep);

                            holder.arrIsTimingPoint.setText(TravelPlannerUtils
                                    .formatTimeWithOffset(line.journeyDateTime,
                                            rti.depTimeDeviation + ""));
                            holder.arrIsTimingPoint.setVisibility(View.VISIBLE);
                            holder.arrIsTimingPoint.setTypeface(null,
                                    Typeface.NORMAL);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    else {
                        holder.arrDateTime.setText(R.string.departed);
                        holder.arrDateTime2
                                .setText(TravelPlannerUtils
                                        .formatTimeWithOffset(
                                                line.journeyDateTime,
                                                rti.depTimeDeviation + ""));
                    }
                    hasRealTime = true;
                }

                // Affect NONE_ID is used only when the deviation is zero, and is shown as on time.
                // In countdown mode the countdown is rewritten instead and hasRealTime is left
                // unchanged.
                if (RealTimeInfo.NONE_ID == rti.depDeviationAffect && rti.depTimeDeviation == 0) {
                    if (!isCalcTime) {
                        if (!AppSettings.demoMode)
                            holder.infoToText.setText(TravelPlannerUtils
                                    .makeBold(context.getString(R.string.on_time)));
                        hasRealTime = true;
                    } else {
                        if (diffMinutes == 0)
                            holder.arrDateTime.setText(R.string.now);
                        else
                            holder.arrDateTime.setText(diffMinutes + " min");
                        holder.arrDateTime2.setText(TravelPlannerUtils
                                .formatTime(line.journeyDateTime));
                    }
                }

                // Affect NON_CRITICAL_ID shows the scheduled time shifted by depTimeDeviation, which
                // is passed as a string.
                if (RealTimeInfo.NON_CRITICAL_ID == rti.depDeviationAffect) {
                    if (!isCalcTime) {
                        holder.infoToText.setText(R.string.new_time);
                        holder.arrIsTimingPoint
                                .setText(TravelPlannerUtils
                                        .makeBold(TravelPlannerUtils
                                                .formatTimeWithOffset(
                                                        line.journeyDateTime,
                                                        "" + rti.depTimeDeviation)));
                        holder.arrIsTimingPoint.setVisibility(View.VISIBLE);
                        hasRealTime = true;
                    } else {
                        if (diffMinutes == 0)
                            holder.arrDateTime.setText(R.string.now);
                        else
                            holder.arrDateTime.setText(diffMinutes + " min");
                        holder.arrDateTime2
                                .setText(TravelPlannerUtils
                                        .formatTimeWithOffset(
                                                line.journeyDateTime,
                                                "" + rti.depTimeDeviation));
                    }
                }

                // Affect CRITICAL_ID shows either a new time or, for a canceled entry, the canceled
                // label with the scheduled time.
                if (rti.depDeviationAffect == RealTimeInfo.CRITICAL_ID) {
                    if (!isCalcTime) {
                        if (!rti.canceled) {
                            if (!AppSettings.demoMode)
                                holder.infoToText.setText(R.string.new_time);

                            holder.arrIsTimingPoint.setText(TravelPlannerUtils
                                    .makeBold(TravelPlannerUtils
                                            .formatTimeWithOffset(
                                                    line.journeyDateTime, ""
                                                            + rti.depTimeDeviation)));
                            holder.arrIsTimingPoint.setVisibility(View.VISIBLE);
                        } else {
                            holder.infoToText.setText(R.string.canceled);
                        }

                        hasRealTime = true;
                    } else {
                        // In countdown mode a canceled entry replaces the countdown with the
                        // scheduled time and is the only countdown case that sets hasRealTime.
                        if (!rti.canceled) {
                            if (diffMinutes == 0)
                                holder.arrDateTime.setText(R.string.now);
                            else
                                holder.arrDateTime
                                        .setText(diffMinutes + " min");
                            holder.arrDateTime2
                                    .setText(TravelPlannerUtils
                                            .formatTimeWithOffset(
                                                    line.journeyDateTime, ""
                                                            + rti.depTimeDeviation));
                        } else {
                            holder.infoToText.setText(R.string.canceled);
                            holder.arrDateTime.setText(TravelPlannerUtils
                                    .formatTime(line.journeyDateTime));
                            hasRealTime = true;
                        }
                    }
                }
            }
        }

        // Has departed
        if (diffMinutes < 0) {
            if (!AppSettings.liveTrafficEnabled) {
                try {
                    if (!AppSettings.demoMode) {
                        holder.triangleTo
                                .setImageResource(R.drawable.triangle_grey);
                        holder.infoToText.setText(R.string.dep);
                    }

                    holder.arrIsTimingPoint
                            .setText(TravelPlannerUtils.formatTimeWithOffset(
                                    line.journeyDateTime, "" + stopDev));
                    holder.arrIsTimingPoint.setVisibility(View.VISIBLE);
                    holder.arrIsTimingPoint.setTypeface(null, Typeface.NORMAL);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                holder.infoToText.setText("");
                holder.arrIsTimingPoint.setText("00:00");
                holder.arrIsTimingPoint.setVisibility(View.INVISIBLE);

                holder.arrDateTime.setText(R.string.departed);
                holder.arrDateTime.setTypeface(null, Typeface.NORMAL);
                holder.arrDateTime2.setText(TravelPlannerUtils
                        .formatTimeWithOffset(line.journeyDateTime, "" + stopDev));

                // With live traffic, a departed row hides the deviation icon and info text even if
                // a real-time entry set them.
                hasRealTime = false;
            }
        }

        // Demo mode shows a deviation by striking through the main time and showing the adjusted
        // one. The flag is also cleared explicitly for rows without deviation, because a recycled
        // view keeps its paint flags.
        if (AppSettings.demoMode) {
            if (stopDev != 0) {
                holder.arrIsTimingPoint.setVisibility(View.VISIBLE);
                holder.arrDateTime.setPaintFlags(holder.arrDateTime
                        .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.arrIsTimingPoint.setVisibility(View.GONE);
                holder.arrDateTime.setPaintFlags(holder.arrDateTime
                        .getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }

        // referenceDate comes from the fetch task; lines whose date differs from it, for example
        // after midnight, are coloured blue.
        if (!TravelPlannerUtils.isSameDate(referenceDate, line.journeyDateTime))
            holder.arrDateTime.setTextColor(context.getResources().getColor(
                    R.color.bluetextforeground1));
        else
            holder.arrDateTime.setTextColor(context.getResources().getColor(
                    R.color.darktextforeground));

        // Outside demo mode, the icon and info text are shown only when some branch set
        // hasRealTime. In demo mode their visibility is left as earlier code set it.
        if (!AppSettings.demoMode) {
            if (!hasRealTime) {
                holder.triangleTo.setVisibility(View.INVISIBLE);
                holder.infoToText.setVisibility(View.INVISIBLE);
            } else {
                holder.triangleTo.setVisibility(View.VISIBLE);
                holder.infoToText.setVisibility(View.VISIBLE);
            }
        }

        boolean hasFootNote = line.hasFootNotes();
        String footNoteText = line.getFootNotesString();

        if (hasFootNote) {
            holder.footNotes.setVisibility(View.VISIBLE);
            holder.footNoteText.setVisibility(View.VISIBLE);
            holder.footNoteText.setText(footNoteText);
        } else {
            holder.footNotes.setVisibility(View.GONE);
            holder.footNoteText.setVisibility(View.GONE);
        }

        // Removes old deviation views first so a recycled row does not pile them up; then one
        // inflated view is added per deviation.
        holder.deviations.removeAllViews();
        if (line.deviations != null) {
            for (Deviation dev : line.deviations) {
                View vdev = inflater.inflate(
                        R.layout.route_row_deviations_view,
                        holder.deviations, false);

                TextView header = (TextView) vdev
                        .findViewById(R.id.route_row_dev_header2);
                TextView shorttext = (TextView) vdev
                        .findViewById(R.id.route_row_text_dev_shorttext);

                header.setText(dev.header);
                shorttext.setText(dev.getDescriptionText());

                holder.deviations.addView(vdev);
            }
        }

        // The main time is made bold only when the line is not a timing point, no countdown is
        // shown and the departure has not passed; the flag is compared as the string "true". In
        // every other case the typeface is set back to normal.
        if (!line.isTimingPoint.equals("true") && !isCalcTime
                && diffMinutes >= 0)
            holder.arrDateTime.setText(TravelPlannerUtils
                    .makeBold(holder.arrDateTime.getText()));
        else
            holder.arrDateTime.setTypeface(null, Typeface.NORMAL);

        if (line.hasDetails())
            holder.detailArrow.setVisibility(View.VISIBLE);
        else
            holder.detailArrow.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Called by the fetch task before the list is shown; changing it affects only rows bound
     * afterwards.
     */
    public void setReferenceDate(String referenceDate) {
        this.referenceDate = referenceDate;
    }

    @Override
    public void bindSectionHeader(View view, int position,
                                  int headerState) {
        TextView tv = (TextView) view;
        // Maps the row position to its section index and shows that section's title.
        tv.setText(getSectionTitles()[getSectionForPosition(position)]);
    }

    @Override
    protected void setSectionHeaderVisibility(View header, int pos, boolean sectionHeader) {
        // A row that starts a section shows the text1 header with the section title; other rows
        // set the header to GONE so it takes no space.
        if (sectionHeader) {
            header.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
            ((TextView) header.findViewById(android.R.id.text1)).setText(getSectionTitles()[getSectionForPosition(pos)]);
        } else {
            header.findViewById(android.R.id.text1).setVisibility(View.GONE);
        }
    }

    public boolean startsWithSectionPrefix(String s) {
        // Loops as many times as getSections() has entries while indexing getSectionTitles(), so
        // both arrays must be the same length. Returns true for the first title that s starts
        // with.
        for (int i = 0; i < getSections().length; i++)
            if (s.startsWith(getSectionTitles()[i]))
                return true;
        return false;
    }
}
