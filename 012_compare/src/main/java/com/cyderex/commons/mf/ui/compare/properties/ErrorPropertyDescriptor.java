/*
 * Fills a compare row with an error message in place of a property. It has a fixed id, is built
 * disabled, yields empty content and copies nothing.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public final class ErrorPropertyDescriptor extends AbstractBasePropertyDescriptor {

	private final String errorStatus;
	
	public ErrorPropertyDescriptor(String labelText, String errorStatus, 
			IMFCompareManager compareManager) {
		super("#Error#", labelText, false, compareManager);
		// A null status becomes "", so the later split and the tooltip never see null.
		this.errorStatus = StringUtils.defaultString(errorStatus);
	}

	@Override
	public final String getContent(IMFElement elem, IProject project) {
		return "";
	}

	@Override
	public Control createControls(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler, boolean showLeftButton,
			boolean showRightButton, MFContentMergeComposite.EditableType editableType) {
		// The cast relies on the superclass creating a Text control. The full status goes into the
		// tooltip.
		Text text = (Text) super.createControls(parent, toolkit, colorHandler, showLeftButton, showRightButton, editableType);
		text.setToolTipText(errorStatus);
		return text;
	}

	@Override
	public void updateControls(Control controls, IMFElement elem,
			IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		Text text = (Text) controls;
		// Splits on any run of CR or LF and drops empty pieces, so "Bad ref\r\nat x" shows as "Bad
		// ref [..]".
		String[] lines = StringUtils.split(errorStatus, "\r\n");
		if (lines.length > 0) {
			text.setText(lines[0] + (lines.length > 1 ? " [..]" : ""));
		} else {
			// An empty status splits into no lines, which leaves the field blank.
			text.setText("");
		}
	}

	@Override
	public UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject,
			IMFElement targetElem, IProject targetProject) {
		// There is nothing to copy, so no undo operation is returned.
		return null;
	}
}
