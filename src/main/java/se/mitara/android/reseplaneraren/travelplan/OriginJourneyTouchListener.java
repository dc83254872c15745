/*
 * Gives the recalculated-journey row in TravelAlternativesAdapter press feedback by swapping its
 * background during a touch. On press it looks up the theme's selectableItemBackground drawable
 * and applies it. On release it fires the view's click and restores the plain origin-journey
 * color. A cancelled gesture only restores the color. Resources are read through the adapter's
 * context field.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import se.mitara.android.reseplaneraren.ble.R;

class OriginJourneyTouchListener implements View.OnTouchListener {

    final TravelAlternativesAdapter adapter;

    OriginJourneyTouchListener(TravelAlternativesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The attribute is resolved against the Theme_Skanetrafiken style resource, so the
                // drawable comes from that style rather than from the activity's theme.
                TypedArray a = adapter.context.getTheme().obtainStyledAttributes(
                        R.style.Theme_Skanetrafiken, new int[] { com.facebook.R.attr.selectableItemBackground });
                int backgroundResource = a.getResourceId(0, 0);
                Drawable selectedItemDrawable = adapter.context.getResources().getDrawable(backgroundResource);
                // The TypedArray must be recycled once the id is read; getResourceId falls back to
                // 0 when the attribute is absent.
                a.recycle();

                v.setBackground(selectedItemDrawable);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Returning true consumes the gesture, so the view's own click detection never
                // runs; this performClick is what reaches the JourneyClickListener that the
                // adapter sets on the same view.
                v.performClick();
                v.setBackgroundColor(
                        adapter.context.getResources().getColor(R.color.origin_journey_background));
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                v.setBackgroundColor(
                        adapter.context.getResources().getColor(R.color.origin_journey_background));
                return true;
            }
            default:
                // Other actions, such as moves, are left to the view.
                return false;
        }
    }
}
