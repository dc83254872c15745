/*
 * Drives the multi-select edit mode of the fragment's timetable list. Starting the mode switches
 * the list to multiple choice and inflates a menu with a delete item. Delete removes the checked
 * timetables through TimetableStorage and ends the mode. Ending it restores no-choice mode,
 * refreshes the adapter, puts back the fragment's item click listener and clears its actionMode
 * field.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.util.TimetableStorage;

class TimetableActionModeCallback implements ActionMode.Callback {
    final TimetablesFragment fragment;

    TimetableActionModeCallback(TimetablesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Checked positions are read for each index of the adapter's list, and positions never checked
     * read as false. Finishing the mode then runs onDestroyActionMode, which refreshes the list.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_delete:
            SparseBooleanArray checkedItems = fragment.listView
                    .getCheckedItemPositions();
            ArrayList<TimetableInfo> list = new ArrayList<TimetableInfo>();
            for (int i = 0; i < ((TimetablesAdapter) fragment.listView
                    .getAdapter()).getTimetables().size(); i++) {
                if (checkedItems.get(i)) {
                    list.add((TimetableInfo) fragment.listView.getAdapter()
                            .getItem(i));
                }
            }
            TimetableStorage.deleteTimetables(fragment.getActivity(), list);
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The resource title is set first so that getTitle can return it with four spaces put in
        // front.
        mode.setTitle(R.string.edit_timetables);
        mode.setTitle("    " + mode.getTitle());

        fragment.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Rebinding every row lets the adapter's getView see the new choice mode and make the rows
        // selectable.
        fragment.listView.invalidateViews();

        final MenuInflater inflater = fragment.getActivity().getMenuInflater();
        inflater.inflate(R.menu.timetables_context_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        fragment.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        fragment.refreshAdapter();
        fragment.listView.setOnItemClickListener(fragment);
        fragment.actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was left unchanged.
        return false;
    }

}
