package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * This enumeration defines list of color that are suggested to use
 * as default colors for typical elements in applications. The list of 
 * colors is based on the Eclipse JFace list.
 */
public enum JFaceColor {

	/**
	 * Color for banner background
	 */
	BANNER_BACKGROUND(SWT.COLOR_LIST_BACKGROUND),

	/**
	 * Color for banner foreground
	 */
	BANNER_FOREGROUND(SWT.COLOR_LIST_FOREGROUND),

	/**
	 * Color for background of cells when error occurs on validation
	 */
	ERROR_BACKGROUND(SWT.COLOR_WIDGET_BACKGROUND),

	/**
	 * Color for border of cells when error occurs on validation
	 */
	ERROR_BORDER(SWT.COLOR_WIDGET_DARK_SHADOW),

	/**
	 * Color for the text of an invalid cells or any other invalid element
	 */
	ERROR_TEXT("ERROR_COLOR"),

	/**
	 * Color for the text of an hyperlink or any other hyperlink element
	 */
	HYPERLINK_TEXT("HYPERLINK_COLOR"),
	
	/**
	 * Color for the text of an active hyperlink or any other active hyperlink element
	 */
	ACTIVE_HYPERLINK_TEXT("ACTIVE_HYPERLINK_COLOR");

	/**
	 * Each constant sets exactly one field. Name-based constants leave systemCode at 0, and
	 * code-based ones leave jfaceColorCode null.
	 */
	private int systemCode;
	private String jfaceColorCode;

	private JFaceColor(int systemCode) {
		this.systemCode = systemCode;
	}

	private JFaceColor(String code) {
		this.jfaceColorCode = code;
	}

	int getSystemCode() {
		return systemCode;
	}

	String getJFaceColorCode() {
		return jfaceColorCode;
	}

	/**
	 * Name-based colors come from the global JFace registry, and code-based ones from the display.
	 */
	public Color get() {
		return ColorProvider.fromJFace(this).get();
	}
}
