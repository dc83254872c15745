/*
 * A text view that always reports itself focused and ignores focus-loss callbacks. It pads its
 * text with trailing spaces until the text fills the view's measured width. The unpadded text is
 * kept separately, and padding is redone whenever the text or the size changes.
 */
package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

public class ScrollableTextView extends android.support.v7.widget.AppCompatTextView {

	/**
	 * Holds the unpadded text. padText always builds the shown value from this field, so spaces
	 * never pile up.
	 */
	private String text = "";
	
	public ScrollableTextView(Context context) {
		super(context);
	}

	public ScrollableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Pads the text with spaces so that it fills the measured width of the view
	private void padText() {
		String textToPadWith = " ";
		String paddedText = text;
		float spaceWidth = measureTextWidth(" ");
		// This is how many spaces fit across the width. For example, a view 300 px wide with 6 px
		// spaces holds 50.
		int numberOfSpacesThatFits = (int) ( getMeasuredWidth() / spaceWidth );
		// Text no longer than that count is padded up to it, so a 20-character string gets 30
		// spaces. Longer text is shown unchanged. Before the first layout the width is 0, so no
		// spaces are added.
		if(text.length() <= numberOfSpacesThatFits) {
			int spacesLeftToAdd = numberOfSpacesThatFits - paddedText.length();
			for ( int i=0; i < spacesLeftToAdd ; i++ )
			{
				paddedText += textToPadWith;
			}
		}
		super.setText(paddedText);
	}
	
    public float measureTextWidth(String text)
    {
        TextPaint paint = getPaint();
        return paint.measureText(text);
    }
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Focus-loss events never reach the superclass.
		if(focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The number of spaces that fit depends on the width, so the text is padded again after
		// every size change.
		padText();
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		if(focused)
			super.onWindowFocusChanged(focused);
	}

	@Override
	public boolean isFocused()
	{
		return true;
	}

	/**
	 * Only this String overload stores and pads the text. Other setText overloads and XML text
	 * bypass both.
	 */
	public void setText(String s)
	{
		text = s;	
		padText();
	}
	
	
}
