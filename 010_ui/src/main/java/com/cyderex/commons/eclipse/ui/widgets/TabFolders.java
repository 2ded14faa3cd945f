package com.cyderex.commons.eclipse.ui.widgets;

import com.google.common.base.Preconditions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public final class TabFolders {

	private TabFolders() {}
	
	/**
	 * Create new tab item in a control's parent tab folder
	 * @param control the control whose parent must be a {@link TabFolder}
	 * @param text the text to set in tab item
	 * @return the creaed {@link TabItem}.
	 * @throws NullPointerException some of the arguments are null
	 * @throws IllegalArgumentException if the control's parent isn't a {@link TabFolder}
	 */
	public static TabItem createItem(Control control, String text) {
		// The control must already be a child of a TabFolder. The new item is appended as the last
		// tab and shows this control.
		Preconditions.checkArgument(control.getParent() instanceof TabFolder);
		TabFolder tabFolder = (TabFolder) control.getParent();
		Preconditions.checkNotNull(control);
		Preconditions.checkNotNull(text);
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(text);
		tabItem.setControl(control);
		return tabItem;
	}
	
}
