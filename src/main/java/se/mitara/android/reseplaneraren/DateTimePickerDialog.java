/*
 * Shows date and time pickers preset from a given time. On OK it formats their values back into
 * the same pattern for the listener. The neutral button sends a fixed word instead, and Cancel
 * sends nothing. The listener is held in a field rather than in the arguments, so it survives a
 * configuration change only because the instance is retained.
 */
package se.mitara.android.reseplaneraren;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Picks the travel date and time. The listener gets "yyyy-MM-dd HH:mm" (Stockholm time), or
 * "justnu" when "just now" is chosen.
 */
public class DateTimePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private OnTimeSelectedListener listener;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * The picker opens at date ("yyyy-MM-dd HH:mm"), or at the current time when date is null.
	 */
	public static DateTimePickerDialog newInstance(String date, OnTimeSelectedListener listener) {
		DateTimePickerDialog dialog = new DateTimePickerDialog();
		Bundle args = new Bundle();
		// A null date is stored as well, and onCreateDialog then keeps the calendar's current
		// time.
		args.putString("date", date);
		dialog.setArguments(args);
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the listener across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = TravelPlannerUtils.newStockholmCalendar();
		String date = getArguments().getString("date");
		if (date != null) {
			try {
				// An unparsable date is only logged, and the pickers then open at the current
				// time.
				calendar.setTime(TravelPlannerUtils.createDateFormat("yyyy-MM-dd HH:mm").parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.date_time_picker, null);
		datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		// Calendar months start at 0, as DatePicker expects, so no adjustment is needed here.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_time)
				.setView(view)
				.setPositiveButton(R.string.ok, this)
				.setNeutralButton(R.string.just_now, this)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			listener.onTimeSelected("justnu");
			return;
		}
		// Clearing focus commits any value still being typed into a picker field before the values
		// are read.
		datePicker.clearFocus();
		timePicker.clearFocus();
		// getMonth is 0-based, hence the +1. Fields are zero-padded, so 9:05 becomes "09:05".
		listener.onTimeSelected(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
				datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
	}

	public interface OnTimeSelectedListener {
		void onTimeSelected(String date);
	}
}
