/*
 * Shows an attribute in the same text control that AttributePropertyDescriptor creates, but masks
 * every typed character with '*', so the value is hidden on screen while editing works as for any
 * other attribute.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PasswordPropertyDescriptor extends AttributePropertyDescriptor {

	/**
	 * Class constructor
	 */
	public PasswordPropertyDescriptor(String id, String labelText, boolean enabled, String defaultValue, IMFCompareManager compareManager) {
		super(id, labelText, enabled, defaultValue, compareManager);
	}

	@Override
	public final Control createControls(Composite parent, TabbedPropertySheetWidgetFactory toolkit, PropertyColorPainterHandler colorHandler, boolean showLeftButton, boolean showRightButton, MFContentMergeComposite.EditableType editableType) {
		// The cast assumes the parent's createControls returns a Text; any other control would
		// raise a ClassCastException here.
		Text text = (Text)super.createControls(parent, toolkit, colorHandler, showLeftButton, showRightButton, editableType);
		text.setEchoChar('*');
		return text;
	}
}
