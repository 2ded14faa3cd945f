package com.cyderex.commons.eclipse.ui.viewers;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider to extend: the text of an element is its {@code toString()} (empty for
 * {@code null}), with no image.
 */
public class BasicLabelProvider extends LabelProvider {
}
