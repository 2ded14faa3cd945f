package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * This enumeration defines list of system colors
 * <p>
 * <b>Note:</b>This enumeration is just a wrapper of the SWT.COLOR_* constants. It is important 
 * to NEVER dispose the color obtained by the getter!! 
 */
public enum SystemColor {

	WHITE(SWT.COLOR_WHITE),
	BLACK(SWT.COLOR_BLACK),
	RED(SWT.COLOR_RED),
	DARK_RED(SWT.COLOR_DARK_RED),
	GREEN(SWT.COLOR_GREEN),
	DARK_GREEN(SWT.COLOR_DARK_GREEN),
	YELLOW(SWT.COLOR_YELLOW),
	DARK_YELLOW(SWT.COLOR_DARK_YELLOW),
	BLUE(SWT.COLOR_BLUE),
	DARK_BLUE(SWT.COLOR_DARK_BLUE),
	MAGENTA(SWT.COLOR_MAGENTA),
	DARK_MAGENTA(SWT.COLOR_DARK_MAGENTA),
	CYAN(SWT.COLOR_CYAN),
	DARK_CYAN(SWT.COLOR_DARK_CYAN),
	GRAY(SWT.COLOR_GRAY),
	DARK_GRAY(SWT.COLOR_DARK_GRAY),
	WIDGET_DARK_SHADOW(SWT.COLOR_WIDGET_DARK_SHADOW),
	WIDGET_NORMAL_SHADOW(SWT.COLOR_WIDGET_NORMAL_SHADOW),
	WIDGET_LIGHT_SHADOW(SWT.COLOR_WIDGET_LIGHT_SHADOW),
	WIDGET_HIGHLIGHT_SHADOW(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW),
	WIDGET_FOREGROUND(SWT.COLOR_WIDGET_FOREGROUND),
	WIDGET_BACKGROUND(SWT.COLOR_WIDGET_BACKGROUND),
	LIST_FOREGROUND(SWT.COLOR_LIST_FOREGROUND),
	LIST_BACKGROUND(SWT.COLOR_LIST_BACKGROUND);

	/**
	 * An SWT.COLOR_* code passed to Display.getSystemColor.
	 */
	private final int code;

	private SystemColor(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}
	
	/**
	 * The color is owned by the display and never enters the package's ColorRegistry.
	 */
	public Color get() {
		return ColorProvider.fromSystem(this).get();
	}
}
