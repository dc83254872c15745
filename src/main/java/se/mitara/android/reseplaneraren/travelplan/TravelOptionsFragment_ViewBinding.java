/*
 * Butter Knife view binding for TravelOptionsFragment: the constructor, invoked when the fragment
 * calls ButterKnife.bind, finds each of the six annotated views by id in the inflated layout and
 * assigns it to the fragment's field. unbind clears those fields and drops the target, so a second
 * unbind throws IllegalStateException.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.mitara.android.reseplaneraren.ble.R;

public class TravelOptionsFragment_ViewBinding implements Unbinder {
  private TravelOptionsFragment target;

  @UiThread
  public TravelOptionsFragment_ViewBinding(TravelOptionsFragment target, View source) {
    this.target = target;

    // The quoted field text is only used in the error raised when the id is missing or the view
    // has another class; binding does not continue past the first failure.
    target.trafficMeansButton = Utils.findRequiredViewAsType(source, R.id.travelplan_traficmenasbutton, "field 'trafficMeansButton'", Button.class);
    target.trafficMeansDescription = Utils.findRequiredViewAsType(source, R.id.travelplan_traficmeans_description, "field 'trafficMeansDescription'", TextView.class);
    target.walkingSpeedGroup = Utils.findRequiredViewAsType(source, R.id.travel_options_walkingspeed_group, "field 'walkingSpeedGroup'", RadioGroup.class);
    target.changeTimeGroup = Utils.findRequiredViewAsType(source, R.id.travel_options_changetime_group, "field 'changeTimeGroup'", RadioGroup.class);
    target.priorityGroup = Utils.findRequiredViewAsType(source, R.id.travel_options_priority_group, "field 'priorityGroup'", RadioGroup.class);
    target.switchStopSwitch = Utils.findRequiredViewAsType(source, R.id.travel_options_switch_stop, "field 'switchStopSwitch'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TravelOptionsFragment target = this.target;
    // Clearing target before the fields makes any repeated unbind fail at this check instead of
    // nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.trafficMeansButton = null;
    target.trafficMeansDescription = null;
    target.walkingSpeedGroup = null;
    target.changeTimeGroup = null;
    target.priorityGroup = null;
    target.switchStopSwitch = null;
  }
}
