/*
 * Visual pattern of a ticket: a list of RGB colours turned into a gradient, a gradient
 * orientation, an animation direction and a validity interval. New instances start with no
 * colours, direction MOVE_0_DEG, orientation RIGHT_LEFT and an empty ValidTime.
 */
package se.cytatia.bim.domain.model;

import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;
import java.util.ArrayList;

import se.cytatia.bim.ticket.AnimationDirection;

public class TicketPattern implements Serializable {

	private static final long serialVersionUID = 1L;

	private AnimationDirection animationDirection;

	public final int MOVEMENT_RATIO_PIX = 3;

	private ArrayList<Integer> colorList;
	private GradientDrawable.Orientation gdOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
	private ValidTime validTime;
	private long _Id;

	public TicketPattern() {
		animationDirection = AnimationDirection.MOVE_0_DEG;
		colorList = new ArrayList<Integer>();
		validTime = new ValidTime();
	}

	/**
	 * Call this method to add a new color to the ticketTemplate
	 */
	public void addColor(int color) {
		colorList.add(color);
	}

	public AnimationDirection getAnimationDirection() {
		return animationDirection;
	}

	public ArrayList<Integer> getColorList() {
		return colorList;
	}

	public int[] getColors() {
		// The array has at least two slots, since a gradient takes two or more colours; any slot
		// that is not filled stays 0.
		int[] arr = new int[Math.max(2, colorList.size())];

		switch (colorList.size()) {
		case 1:
			// Adding 0xFF000000 sets full alpha on a 24-bit RGB value, e.g. 0x336699 becomes
			// 0xFF336699.
			arr[0] = colorList.get(0) + 0xFF000000;
			break;
		case 2:
			arr[0] = colorList.get(0) + 0xFF000000;
			arr[1] = colorList.get(1) + 0xFF000000;
			break;
		case 3:
			arr[0] = colorList.get(0) + 0xFF000000;
			arr[1] = colorList.get(1) + 0xFF000000;
			arr[2] = colorList.get(2) + 0xFF000000;
			break;
		default:
			// With no colours, or more than three, only the first slot gets opaque grey and the
			// rest stay 0.
			arr[0] = 0xFFAAAAAA;
			break;
		}

		return arr;
	}

	public GradientDrawable.Orientation getGdOrientation() {
		GradientDrawable.Orientation orientation = gdOrientation;

		return orientation;
	}

	public ValidTime getValidTime() {
		return validTime;
	}

	public long get_Id() {
		return _Id;
	}

	public void setAnimationDirection(AnimationDirection dir) {
		animationDirection = dir;
	}

	/**
	 * Picks the direction whose ordinal equals id; an id with no match leaves the current
	 * direction unchanged.
	 */
	public void setAnimationDirection(int id) {
		AnimationDirection dir = null;

		for (AnimationDirection s : AnimationDirection.values()) {
			if (id == s.ordinal()) {
				dir = s;
				this.animationDirection = dir;
			}
		}

	}

	public void setColorList(ArrayList<Integer> colorList) {
		this.colorList = colorList;
	}

	public void setValidTime(ValidTime validTime) {
		this.validTime = validTime;
	}

	public void set_Id(int id) {
		_Id = id;
	}

}
