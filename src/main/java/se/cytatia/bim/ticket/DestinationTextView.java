package se.cytatia.bim.ticket;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class DestinationTextView extends TextView {

	private String mDestinationText = "";
	private String mBigZoneText = "";

	public DestinationTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DestinationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DestinationTextView(Context context) {
		super(context);
	}

	/**
	 * Adapt the text to the width of view. If there is a big zone, the destination text is shortened
	 * until it fits the width together with the big zone in parentheses.
	 * 
	 * @return the String to show on view
	 */
	private CharSequence adaptTextToFitWidth() {
		if (TextUtils.isEmpty(mBigZoneText)) {
			return mDestinationText;
		}

		// Before layout the width is 0 and nothing can be measured, so empty text shows until the
		// next size change.
		if (getWidth() == 0) {
			return "";
		}

		String adaptedText = new String(mDestinationText);
		String usingZoneText = " (" + mBigZoneText + ")";
		float measureText = getPaint().measureText(adaptedText + usingZoneText);
		// Drops two characters per pass until destination plus " (ZONE)" fits. It stops at 0 or 1
		// character, so the zone always stays, even if it still overflows.
		while (measureText > getWidth() && adaptedText.length() >= 2) {
			adaptedText = adaptedText.substring(0, adaptedText.length() - 2);
			measureText = getPaint().measureText(adaptedText + usingZoneText);
		}

		return adaptedText + usingZoneText;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The text is recomputed here and in setDestinationText, so it fits the new width.
		setText(adaptTextToFitWidth());
	}

	public void setDestinationText(String destinationText, String bigZoneText) {
		// Null or empty becomes "". The English locale keeps upper-casing the same on every device
		// locale.
		mDestinationText = TextUtils.isEmpty(destinationText) ? "" : destinationText.toUpperCase(Locale.ENGLISH);
		mBigZoneText = !TextUtils.isEmpty(bigZoneText) ? bigZoneText.toUpperCase(Locale.ENGLISH) : "";
		setText(adaptTextToFitWidth());
	}
}
