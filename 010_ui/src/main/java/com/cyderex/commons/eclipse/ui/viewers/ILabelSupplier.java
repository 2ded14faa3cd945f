/*
 * Supplies the label text and image shown for a value of type T.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import org.eclipse.swt.graphics.Image;

public interface ILabelSupplier<T> {

	String getText(T value);

	Image getImage(T value);
}
