/*
 * Wraps the platform TimePickerDialog in a fragment and reports the chosen time as an "HH:mm"
 * string. Hour and minute come from the constructor, are kept through recreation by the saved
 * bundle, and are read back in onCreateDialog. onTimeSet stores the picked time and formats it
 * through a Stockholm calendar before it calls the listener.
 */
package se.mitara.android.reseplaneraren.push;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

@SuppressLint("ValidFragment")
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {

	private OnTimeChosenListener listener;
	int hour;
	/**
	 * Both default to 0, so the no-argument constructor opens the picker at midnight unless saved
	 * state supplies other values.
	 */
	int minute;

	public TimePickerFragment(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public TimePickerFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A recreated fragment is built through the empty constructor, so these saved values are
		// what reopen it at the same time.
		outState.putInt("hour", hour);
		outState.putInt("minute", minute);
	}
	
	public static interface OnTimeChosenListener {
		void onTimeChosen(int item, String time);
	}

	public void setOnTimeChosenListener(OnTimeChosenListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Either button value only dismisses the fragment; the time itself is delivered through
		// onTimeSet.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			dismiss();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			hour = savedInstanceState.getInt("hour", hour);
			minute = savedInstanceState.getInt("minute", minute);
		}

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		this.minute = minute;
		hour = hourOfDay;
		// Only hour and minute reach the output, and "HH" makes the string 24-hour whatever layout
		// the picker used.
		final Calendar calendar = TravelPlannerUtils.newStockholmCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		SimpleDateFormat format = TravelPlannerUtils.createDateFormat("HH:mm");
		// The fragment tag must be a decimal integer and is passed back as the item, so tag "2"
		// gives item 2. A listener is set beforehand, or the activity implements OnTimeChosenListener.
		// A time of 7:05 is sent as "07:05".
		if (listener == null && getActivity() instanceof OnTimeChosenListener) {
			listener = (OnTimeChosenListener) getActivity();
		}
		if (listener != null) {
			listener.onTimeChosen(Integer.parseInt(this.getTag()), format.format(calendar.getTime()));
		}
	}
}
