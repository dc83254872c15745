/*
 * Computes a horizontal offset for an anchor view once layout has measured it and two reference
 * views. The offset is stored per screen orientation in the adapter's static indentMargins map and
 * applied at once through the adapter. The listener then unregisters itself from the root view's
 * tree observer, so each registration runs only for the first global layout pass that follows it.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.view.View;
import android.view.ViewTreeObserver;

import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

class ArrowPositionListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final TravelAlternativesAdapter adapter;
        final View anchorView;
        final View labelView;
        final View rightView;
        final View rootView;

        ArrowPositionListener(TravelAlternativesAdapter adapter, View anchorView, View labelView,
            View rightView, View rootView) {
            this.adapter = adapter;
            this.anchorView = anchorView;
            this.labelView = labelView;
            this.rightView = rightView;
            this.rootView = rootView;
        }

        @Override
        public void onGlobalLayout()
        {

            // Measured widths are only valid after a layout pass, which is why this runs from
            // onGlobalLayout rather than at construction.
            int width = anchorView.getMeasuredWidth();
            int labelWidth = labelView.getMeasuredWidth();
            int rightWidth = rightView.getMeasuredWidth();

            // Places the anchor's centre midway across the span from the label's end to the right
            // view's width, with 6 dp and 10 dp padding. At density 1 with labelWidth 100,
            // rightWidth 200 and width 20: 100 + 6 + (200 - 100 + 10) / 2 - 10 = 100 + 6 + 55 - 10
            // = 151.
            int left = labelWidth
                    + (int) TravelPlannerUtils.dipToPixels(6)
                    + (rightWidth - labelWidth + (int) TravelPlannerUtils.dipToPixels(10)) / 2
                    - width / 2;

            // Keyed by the current orientation, so a value measured in one orientation is not
            // reused for rows laid out in the other.
            TravelAlternativesAdapter.indentMargins.put(TravelPlannerUtils.screenOrientation(), left);

            adapter.applyIndent(anchorView);

            try
            {
                // Unregistering makes the computation a one-shot; left registered, every later
                // layout pass would recompute and reapply the indent.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            catch(final NoSuchMethodError ignored)
            {
                // Older platforms only offer the deprecated variant
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }
