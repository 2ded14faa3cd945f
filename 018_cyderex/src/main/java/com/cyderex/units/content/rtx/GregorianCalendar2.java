package com.cyderex.units.content.rtx;

import java.util.GregorianCalendar;

/**
 * An extension of the {@link GregorianCalendar} class that exposes the
 * current time in milliseconds through a public method.
 * 
 */
public class GregorianCalendar2 extends GregorianCalendar {

	/**
	 * GregorianCalendar is Serializable, and a fixed ID keeps the serialized form stable across
	 * builds.
	 */
	private static final long serialVersionUID = 1759796999339725641L;

	/**
	 * @see java.util.GregorianCalendar#getTimeInMillis()
	 */
	public long getTimeMillis() {
		// Returns the same value as getTimeInMillis, under the name the calendar helper calls.
		return super.getTimeInMillis();
	}

}
