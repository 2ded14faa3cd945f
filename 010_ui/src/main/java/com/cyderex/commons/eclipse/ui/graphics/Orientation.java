/*
 * Names two directions, horizontal and vertical, with no SWT value attached.
 */
package com.cyderex.commons.eclipse.ui.graphics;

public enum Orientation {
	
	HORIZONTAL,
	
	VERTICAL;
}
