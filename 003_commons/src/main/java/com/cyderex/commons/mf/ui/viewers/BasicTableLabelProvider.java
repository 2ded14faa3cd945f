package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;

/**
 * Base of the table label providers: subclasses give the image and the text of each cell.
 */
public abstract class BasicTableLabelProvider extends BaseLabelProvider implements ITableLabelProvider {
}
