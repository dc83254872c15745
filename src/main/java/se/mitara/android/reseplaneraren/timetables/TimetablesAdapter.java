/*
 * Binds saved timetables to CheckableTimetableView rows in the fragment's list, reusing rows
 * through a ViewHolder kept in the row tag. Each bound row gets a title and subtitle and is
 * selectable only while the list is in multiple-choice mode. It also gets a TimetableClickListener
 * that loads through the fragment, and it reports check changes to the fragment. The backing list
 * is kept so that the action-mode delete can walk every position.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetablesAdapter extends ArrayAdapter<TimetableInfo> {
    TimetablesFragment fragment;
    private LayoutInflater inflater;
    private int layoutResId = R.layout.timetable_checkable_item;
    private ArrayList<TimetableInfo> timetables;

    public TimetablesAdapter(Context context,
            ArrayList<TimetableInfo> timetables, TimetablesFragment fragment) {
        super(context, R.layout.timetable_checkable_item, timetables);
        // The context must be an Activity, or this cast throws ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
        this.fragment = fragment;
        this.timetables = timetables;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.checkableView = (CheckableTimetableView) convertView
                    .findViewById(R.id.checkableTimetableView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TimetableInfo info = getItem(position);

        holder.checkableView.setTitle(info.toString());
        holder.checkableView.setSubtitle(info.getSubtitle());

        // parent must be a ListView. When edit mode invalidates the views, this check runs again
        // for every row.
        if (((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkableView.setSelectable(true);
        } else {
            holder.checkableView.setSelectable(false);
        }
        // The timetable is attached to the row's refresh view as its tag.
        holder.checkableView.refreshView.setTag(info);
        // A new click listener is attached on every bind, whether the row is new or recycled.
        holder.checkableView.setOnClickListener(new TimetableClickListener(
                this));
        holder.checkableView.setOnCheckedChangeListener(fragment);

        return convertView;
    }

    public ArrayList<TimetableInfo> getTimetables() {
        return timetables;
    }

    static class ViewHolder {
        CheckableTimetableView checkableView;
    }
}
