/*
 * Maps line styles to SWT line-style constants, read through getSwtValue wherever SWT expects an
 * int.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.SWT;

public enum LineStyle {
	
	CUSTOM(SWT.LINE_CUSTOM),
	DASH(SWT.LINE_DASH),
	DASHDOT(SWT.LINE_DASHDOT),
	DASHDOTDOT(SWT.LINE_DASHDOTDOT),
	DOT(SWT.LINE_DOT),
	SOLID(SWT.LINE_SOLID);
	
	private int value;
	
	private LineStyle(int value) {
		this.value = value;
	}
	
	public int getSwtValue() {
		return value;
	}

}
