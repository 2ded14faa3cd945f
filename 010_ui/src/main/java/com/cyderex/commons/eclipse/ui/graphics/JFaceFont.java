package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.graphics.Font;

/**
 * This enumeration defines list of font that are suggested to use
 * as default fonts for  typical elements in applications. 
 */
public enum JFaceFont {
	
	/**
	 *  The symbolic name of the banner font
	 */
	BANNER_FONT("org.eclipse.jface.bannerfont"),
	
	/**
	 *  The symbolic name of the default font
	 */
	DEFAULT_FONT("org.eclipse.jface.defaultfont"),
	
	/**
	 *  The symbolic name of the dialog font
	 */
	DIALOG_FONT("org.eclipse.jface.dialogfont"),
	
	/**
	 *  The symbolic name of the header font
	 */
	HEADER_FONT("org.eclipse.jface.headerfont"),
	
	/**
	 *  The symbolic name of the text font
	 */
	TEXT_FONT("org.eclipse.jface.textfont");
	
	/**
	 * A key looked up in JFaceResources.
	 */
	private String symbolicName;
	
	private JFaceFont(String symbolicName) {
		this.symbolicName = symbolicName;
	}
	
	String getSymbolicName() {
		return symbolicName;
	}
	
	/**
	 * Returns the font unchanged, registered in this package's own FontRegistry rather than the
	 * JFace one.
	 */
	public Font get() {
		return FontProvider.fromJFace(this).get();
	}
}
