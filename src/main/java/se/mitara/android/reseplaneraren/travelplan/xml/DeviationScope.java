package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/**
 * The period during which a deviation applies.
 */
public class DeviationScope implements Serializable {

	public String scopeAttribute;
	public String fromDateTime;
	public String toDateTime;
}
