/*
 * A list row that shows a title, a subtitle, a checkbox and a refresh icon, inflated from
 * checkable_two_line_list_item. The checked state lives only in the checkbox: isChecked,
 * setChecked and toggle all go through it, and its change events are passed on to one optional
 * outside listener. setSelectable shows either the checkbox or the refresh icon, never both.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.ble.R;

public class CheckableTimetableView extends LinearLayout implements
		Checkable, OnCheckedChangeListener {

	CheckBox checkBox;
	TextView titleView;
	TextView subtitleView;
	public ImageView refreshView;

	private OnCheckedChangeListener checkedChangeListener;

	public CheckableTimetableView(Context context) {
		super(context);
		initViews(context);
	}

	public CheckableTimetableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.checkable_two_line_list_item, this);

		titleView = (TextView) findViewById(R.id.text);
		subtitleView = (TextView) findViewById(R.id.subtitle);
		refreshView = (ImageView) findViewById(R.id.refresh);
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		
	    // The box ignores taps, so its state changes only through setChecked or toggle calls.
	    checkBox.setClickable(false);
	    
		checkBox.setOnCheckedChangeListener(this);
	}

	public CharSequence getSubtitle() {
		return subtitleView.getText();
	}

	public CharSequence getTitle() {
		return titleView.getText();
	}


	@Override
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The box already holds isChecked at this point, so passing it back does not raise a
		// second change event.
		setChecked(isChecked);
		if (checkedChangeListener != null)
			checkedChangeListener.onCheckedChanged(buttonView, isChecked);
	}

	@Override
	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}

	/**
	 * Clicks go to the refresh icon rather than to the row itself.
	 */
	@Override
	public void setOnClickListener(android.view.View.OnClickListener listener) {
		refreshView.setOnClickListener(listener);
	}
	
	/**
	 * true shows the checkbox for selection; false hides it and shows the refresh icon in its
	 * place.
	 */
	public void setSelectable(boolean value) {
		if (value) {
			checkBox.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.GONE);
		} else {
			checkBox.setVisibility(View.GONE);
			refreshView.setVisibility(View.VISIBLE);
		}
	}

	public void setSubtitle(String text) {
		subtitleView.setText(text);
	}

	public void setTitle(String text) {
		titleView.setText(text);
	}

	@Override
	public void toggle() {
		checkBox.setChecked(!checkBox.isChecked());
	}
}
