/*
 * Maps button kinds to SWT style bits, for use wherever SWT expects a style int.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.SWT;

public enum ButtonStyle {

	ARROW(SWT.ARROW),
	CHECK(SWT.CHECK),
	PUSH(SWT.PUSH),
	RADIO(SWT.RADIO),
	TOGGLE(SWT.TOGGLE);
	
	private int value;
	
	private ButtonStyle(int value) {
		this.value = value;
	}
	
	public int getSwtValue() {
		return value;
	}
}
