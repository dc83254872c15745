/*
 * A list row that shows a favorite's title with a checkbox and a swap icon, and acts as a
 * Checkable by delegating its checked state to the inner CheckBox. The CheckBox cannot be tapped,
 * so its state changes only through setChecked or toggle; each change comes back through
 * onCheckedChanged and is passed on to the listener given to setOnCheckedChangeListener. A click
 * listener set on this view goes to the swap icon only.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.ble.R;

public class CheckableFavoriteView extends LinearLayout implements Checkable, CompoundButton.OnCheckedChangeListener 
{
	CheckBox checkBox;
    ImageView refreshView;
	TextView titleView;
	private CompoundButton.OnCheckedChangeListener checkedListener;

    public CheckableFavoriteView(Context context) 
	{
		super(context);
		
        initView(context);
	}

    public CheckableFavoriteView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initView(context);
    }


    /**
     * Inflates the layout into this view and caches its children; the subtitle line is hidden so
     * only the title shows.
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.checkable_two_line_list_item, this);
        titleView = (TextView) findViewById(R.id.text);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        findViewById(R.id.subtitle).setVisibility(View.GONE);
        refreshView = (ImageView) findViewById(R.id.refresh);
        refreshView.setImageResource(R.drawable.ic_swap);
        // The box cannot be tapped itself; its state is set from code through setChecked or
        // toggle.
        checkBox.setClickable(false);
        checkBox.setOnCheckedChangeListener(this);
    }

    public CharSequence getTitle() {
		return titleView.getText();
	}

	@Override
	public boolean isChecked() 
	{
        return checkBox.isChecked();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Sets the box to the value it already has, which CompoundButton ignores without calling
		// listeners again, so this does not recurse.
		this.setChecked(isChecked);
		if(checkedListener != null)
		{
			checkedListener.onCheckedChanged(buttonView, isChecked);
		}
		
	}

	@Override
	public void setChecked(boolean checked) 
	{
        checkBox.setChecked(checked);
    }

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		this.checkedListener = listener;
	}

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        refreshView.setOnClickListener(listener);
    }

	/**
	 * GONE removes the checkbox from layout, so the title takes the freed space instead of leaving
	 * a gap.
	 */
	public void setSelectable(boolean selectable)
	{
		if (selectable)
		{
			this.checkBox.setVisibility(View.VISIBLE);
		}
		else
		{
			this.checkBox.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	@Override
	public void toggle() {
        boolean isChecked = !checkBox.isChecked();
        checkBox.setChecked(isChecked);
	}
}
