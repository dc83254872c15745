/*
 * Holds a start and end pair with no checks, so end may come before start. The no-argument
 * constructor leaves both at zero.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

/**
 * A validity window, start and end in UTC milliseconds.
 */
public class ValidTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private long start;
	private long end;

	public ValidTime() {
	}

	public ValidTime(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}
}
