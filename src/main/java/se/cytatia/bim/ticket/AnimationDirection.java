package se.cytatia.bim.ticket;

/**
 * The direction a ticket pattern moves in. The ordinal is the value sent by the server and stored
 * in the database, so the constants stay in angle order.
 * getValue() is the canvas rotation in degrees: Canvas.rotate turns clockwise, so the angles are
 * negated (as in ticket/surfaceview/TicketTemplateAnimationView).
 */
public enum AnimationDirection {
	MOVE_0_DEG(0),
	MOVE_45_DEG(-45),
	MOVE_90_DEG(-90),
	MOVE_135_DEG(-135),
	MOVE_180_DEG(-180),
	MOVE_225_DEG(-225),
	MOVE_270_DEG(-270),
	MOVE_315_DEG(-315);

	private final int value;

	private AnimationDirection(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
