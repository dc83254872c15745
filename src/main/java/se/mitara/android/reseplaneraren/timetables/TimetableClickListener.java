/*
 * Row click handler that reads the TimetableInfo stored as the clicked view's tag. It asks the
 * adapter's fragment to load that single timetable, passing false as the second argument.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.view.View;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

class TimetableClickListener implements View.OnClickListener {
    final TimetablesAdapter adapter;

    TimetableClickListener(TimetablesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        TimetableInfo info = (TimetableInfo) v.getTag();
        ArrayList<TimetableInfo> list = new ArrayList<TimetableInfo>();
        list.add(info);
        adapter.fragment.loadTimetables(list, false);
    }
}
