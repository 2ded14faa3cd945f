/*
 * Renders property descriptors as read-only. Both the label and the value appear as non-editable
 * Text widgets inside the bordered cells that createText builds, and each widget takes its enabled
 * state from the descriptor. createLabel fills its widget with the label text.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * This class is the parent abstract class for all constant or read-only property descriptor 
 * 
 */
public abstract class AbstractBasePropertyDescriptor extends
		AbstractPropertyDescriptor {

	public AbstractBasePropertyDescriptor(String id, String labelText,
			boolean enabled, IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
	}

	public AbstractBasePropertyDescriptor(String id, boolean enabled,
			IMFCompareManager compareManager) {
		super(id, enabled, compareManager);
	}

	@Override
	public Control createLabel(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler) {
		// Passing false keeps the label cell from grabbing extra horizontal space, unlike the
		// value cell.
		Text text = createText(parent, toolkit, false, colorHandler);
		text.setText(getLabelText());
		text.setEditable(false);
		text.setEnabled(isEnabled());
		return text;
	}

	@Override
	public Control createControls(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler, boolean showLeftButton,
			boolean showRightButton, MFContentMergeComposite.EditableType editableType) {
		// Sets no text here; this method does not use the button flags or the editable type.
		Text text = createText(parent, toolkit, true, colorHandler);
		text.setEditable(false);
		text.setEnabled(isEnabled());
		return text;
	}
}
