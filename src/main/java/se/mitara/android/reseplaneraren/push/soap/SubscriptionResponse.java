/*
 * Carries the code, message and subscription items that SubscriptionListHandler parses.
 */
package se.mitara.android.reseplaneraren.push.soap;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.push.SubscriptionInfo;

public class SubscriptionResponse {
	public ArrayList<SubscriptionInfo> items;
	public String message;
	public int code;
}
