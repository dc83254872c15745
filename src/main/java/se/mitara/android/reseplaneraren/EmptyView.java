/*
 * A placeholder view that inflates the empty layout into itself and shows a message set through
 * either setText overload. It consumes every touch that reaches it.
 */
package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.ble.R;

public class EmptyView extends LinearLayout implements View.OnTouchListener {
	
	private TextView messageView;
	
	public EmptyView(Context context) {
		super(context);
		init(context);
	}

	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty, this);
		// The id comes from the Facebook SDK's R class, so the empty layout must give its text
		// view that id or messageView stays null.
		messageView = (TextView) findViewById(com.facebook.R.id.text);
		setOnTouchListener(this);
	}
	
	public void setText(String message) {
		messageView.setText(message);
	}
	
	public void setText(int message) {
		// The resource id is resolved to a string first, so an unknown id throws
		// Resources.NotFoundException.
		messageView.setText(getResources().getString(message));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {		
		// Returning true marks each touch as handled, so the event goes no further than this view.
		return true;
	}
}
