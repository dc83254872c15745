/*
 * Shows timetable search results in two-line rows, with the timetable's toString as the title and
 * getSubtitle as the subtitle. Inflated rows are reused through a ViewHolder kept in the row tag.
 * The list passed in is held by reference, not copied.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<TimetableInfo> timetables;
    private int layoutResId = R.layout.two_line_section_list_item;

    public TimetableListAdapter(Context context,
            ArrayList<TimetableInfo> timetables) {
        // The context must be an Activity, or this cast throws ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
        this.timetables = timetables;
    }

    @Override
    public int getCount() {
        return timetables.size();
    }

    @Override
    public TimetableInfo getItem(int position) {
        return timetables.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; the search screen uses the
        // position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            // The layout's text1 view is hidden, and only the text and subtitle views are filled
            // in.
            convertView.findViewById(android.R.id.text1).setVisibility(
                    View.GONE);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.subtitle = (TextView) convertView
                    .findViewById(R.id.subtitle);
            // Caching the holder lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TimetableInfo info = getItem(position);

        holder.title.setText(info.toString());
        holder.subtitle.setText(info.getSubtitle());

        return convertView;
    }

    static class ViewHolder {
        TextView title;
        TextView subtitle;
    }
}
