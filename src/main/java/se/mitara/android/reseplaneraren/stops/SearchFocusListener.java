package se.mitara.android.reseplaneraren.stops;

import android.view.View;

/**
 * Listener for the event that the search field gains or loses focus
 */
class SearchFocusListener implements View.OnFocusChangeListener {
    final RefinedSearch search;

    SearchFocusListener(RefinedSearch s) {
        search = s;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Move cursor to the end of the search field when it is focused
        if (hasFocus) {
            // Putting the selection at the text length places the cursor after the last character,
            // so typing appends.
            search.searchField.setSelection(search.searchField
                    .getText().length());
        }

    }
}
