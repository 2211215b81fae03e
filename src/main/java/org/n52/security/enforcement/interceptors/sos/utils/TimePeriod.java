package org.n52.security.enforcement.interceptors.sos.utils;

import java.util.Date;

/**
 * A time range, or none at all when created empty.
 */
public class TimePeriod {

	private final Date start;

	private final Date end;

	public TimePeriod() {
		this(null, null);
	}

	public TimePeriod(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public boolean isEmpty() {
		return start == null || end == null;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

}
