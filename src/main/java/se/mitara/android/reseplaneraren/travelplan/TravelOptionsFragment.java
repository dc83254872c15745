/*
 * Edits search options for the hosting activity. onCreate reads the starting values from the
 * activity's intent, and onCreateView binds the views through Butter Knife and checks the matching
 * radio buttons and switch, so onCreate must run first. Transport mode state lives in the
 * inherited fields selectionFlag (button count), selectionCount (selected count) and
 * trafficMeanMask, updated through setTransportModeSummary. The done menu item turns the current
 * choices into integer codes, sets them as the activity result and finishes the activity.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.mitara.android.reseplaneraren.ble.R;

public class TravelOptionsFragment extends TrafficMeansFragment {
    @BindView(R.id.travel_options_walkingspeed_group) protected RadioGroup walkingSpeedGroup;
    @BindView(R.id.travel_options_changetime_group) protected RadioGroup changeTimeGroup;
    @BindView(R.id.travel_options_priority_group) protected RadioGroup priorityGroup;

    @BindView(R.id.travel_options_switch_stop) protected SwitchCompat switchStopSwitch;

    @BindView(R.id.travelplan_traficmenasbutton) protected Button trafficMeansButton;
    @BindView(R.id.travelplan_traficmeans_description) protected TextView trafficMeansDescription;

    /**
     * Starting codes from the intent, used only to restore the UI in onCreateView; the returned
     * values are read from the views instead.
     */
    private int priority, changeTime, changeStop, walkingSpeed;

    private String transportDescription;

    private int changeStopValue()
    {
        // 1 when the switch is on, otherwise 0.
        return switchStopSwitch.isChecked() ? 1 : 0;
    }

    private int changeTimeValue()
    {
        // Codes: normal 0, plus five 1, plus ten 2; no checked button (id -1) also yields 0.
        switch (changeTimeGroup.getCheckedRadioButtonId())
        {
            case R.id.travel_options_changetime_plus_five:
                return 1;
            case R.id.travel_options_changetime_plus_ten:
                return 2;
            case R.id.travel_options_changetime_normal:
            default:
                return 0;
        }
    }

    private int priorityValue()
    {
        // Fewest changes maps to 1; any other button or no selection maps to 0.
        switch (priorityGroup.getCheckedRadioButtonId())
        {
            case R.id.travel_options_priority_fewest_changes:
                return 1;
            default:
                return 0;
        }
    }

    private int walkingSpeedValue()
    {
        // Codes: normal 0, slow 1, fast 2; anything else falls back to 0.
        switch (walkingSpeedGroup.getCheckedRadioButtonId())
        {
            case R.id.travel_options_walkingspeed_slow:
                return 1;
            case R.id.travel_options_walkingspeed_fast:
                return 2;
            case R.id.travel_options_walkingspeed_normal:
            default:
                return 0;
        }
    }

    @Override
    public void onModesSelected(String[] selectedIds, int totalButtons, int selectionMask,
                                String description) {

        setTransportModeSummary(selectedIds.length, totalButtons, selectionMask, description);
    }

    @Override
    public void onSelectorReady()
    {
        // Re-applies the stored summary and re-enables the button that setLoading(true) disabled.
        setTransportModeSummary(selectionFlag, selectionCount,
                trafficMeanMask, transportDescription);
        trafficMeansButton.setEnabled(true);
    }

    public void returnResult()
    {
        Intent data = new Intent();

        data.putExtra("option_traffic_means", trafficMeanMask);
        data.putExtra("option_priority", priorityValue());
        data.putExtra("option_change_time", changeTimeValue());
        data.putExtra("option_change_stop", changeStopValue());
        data.putExtra("option_walking_speed", walkingSpeedValue());

        data.putExtra("option_transport_modes_checked", selectionCount);
        // Stored under key names that match those onCreate reads back, so passing this result to a
        // new options screen restores the same summary.
        data.putExtra("option_transport_modes_count", selectionFlag);
        data.putExtra("transport_mode_description", transportDescription);

        // The host activity is finished right away, so the result reaches its caller as soon as
        // this returns.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

	    Intent i = getActivity().getIntent();

		// Missing extras default to 0, which the view code maps to the first priority and
		// change-time buttons and to normal walking speed.
		trafficMeanMask = i.getIntExtra("option_traffic_means", 0);
		priority = i.getIntExtra("option_priority", 0);
		changeTime = i.getIntExtra("option_change_time", 0);
		changeStop = i.getIntExtra("option_change_stop", 0);
		walkingSpeed = i.getIntExtra("option_walking_speed", 0);

		selectionCount = i.getIntExtra("option_transport_modes_checked", 0);
		selectionFlag = i.getIntExtra("option_transport_modes_count", 0);
		transportDescription = i.getStringExtra("transport_mode_description");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.travel_options, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.travel_options_fragment, container, false);

        ButterKnife.bind(this, v);

        // Priority and change time are restored by using the code directly as the child index, so
        // their buttons must sit in code order; getChildAt returns null for a code outside the
        // group, and the cast call would then fail.
        trafficMeansButton.setOnClickListener(new TravelOptionsFragmentClickListener(this));

        // Restore previous values

        ((Checkable) priorityGroup.getChildAt(priority)).setChecked(true);
        ((Checkable) changeTimeGroup.getChildAt(changeTime)).setChecked(true);

        int childIndex = 1;
		// Walking speed codes don't follow the child order: code 0 checks child 1, code 1 checks
		// child 0 and code 2 checks child 2, matching a slow, normal, fast layout; any other code
		// keeps child 1.
		switch (walkingSpeed)
		{
		case 0:
            childIndex = 1;
			break;
		case 1:
            childIndex = 0;
			break;
		case 2:
            childIndex = 2;
			break;
		}

        ((Checkable) walkingSpeedGroup.getChildAt(childIndex)).setChecked(true);

		switchStopSwitch.setChecked(changeStop == 1 ? true : false);

        setTransportModeSummary(selectionFlag, selectionCount, trafficMeanMask,
                transportDescription);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            case R.id.menu_done:
                returnResult();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setLoading(boolean loading)
    {
        if(loading)
        {
            // While loading, the summary text is replaced and the button disabled so the mode
            // selector cannot be opened before it is ready.
            trafficMeansDescription.setText(R.string.loading_travel_options);
            trafficMeansButton.setEnabled(false);
        }
        else
        {
            // Clearing the text also erases any summary, which a later setTransportModeSummary
            // call must write again.
            trafficMeansDescription.setText("");
            trafficMeansButton.setEnabled(true);
        }

    }

    @Override
    protected void hideLoading()
    {
        setLoading(false);
    }

    /**
     * The first argument is the total button count and the second the number selected; for 3 of 5
     * selected the call is (5, 3, ...) and the text is formatted with (3, 5).
     */
    public void setTransportModeSummary(int buttonCount, int selectedButtons,
            int selectionMask, String description) {
        this.selectionFlag = buttonCount;
        this.selectionCount = selectedButtons;
        this.trafficMeanMask = selectionMask;
        this.transportDescription = description;

        // With nothing selected and no buttons the summary is cleared instead of showing a zero
        // count.
        if (selectedButtons == 0 && buttonCount == 0)
        {
            trafficMeansDescription.setText(null);
        }
        else
        {
            trafficMeansDescription.setText(String.format(getString(R.string.d_of_d),
                    selectedButtons, buttonCount));
        }
    }
}
