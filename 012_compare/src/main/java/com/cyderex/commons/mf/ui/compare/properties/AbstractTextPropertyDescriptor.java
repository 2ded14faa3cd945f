/*
 * Shows one property of an element as read-only, multi-line text inside a group built by the
 * superclass. getContent wraps the property id in "string(...)" and has the element evaluate that
 * expression. updateControls puts the result into the Text made by createControls, so
 * createControls must run first and its control is what updateControls receives. The display
 * methods are final, so subclasses supply only the id, label and enablement.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractTextPropertyDescriptor extends
		AbstractPropertyDescriptor {

	public AbstractTextPropertyDescriptor(String propertyId, boolean enabled,
			IMFCompareManager compareManager) {
		super(propertyId, enabled, compareManager);
	}

	public AbstractTextPropertyDescriptor(String propertyId,
			String labelText, boolean enabled,
			IMFCompareManager compareManager) {
		super(propertyId, labelText, enabled, compareManager);
	}

	@Override
	public final String getContent(IMFElement elem, IProject project) {
		// For id "description" the evaluated expression is "string(description)".
		return elem.valueOf("string(" + getId() + ")");
	}

	@Override
	public final Control createLabel(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler) {
		// There is no separate label control because the label text goes to createGroup instead,
		// so callers must accept null here.
		return null;
	}

	@Override
	public final Control createControls(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler,
			boolean showLeftButton, boolean showRightButton, MFContentMergeComposite.EditableType editableType) {
		Composite comp = createGroup(parent, toolkit, getLabelText(), colorHandler);
		// Text control
		Text text = toolkit.createText(comp, "", SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.MULTI);
		// The field is read-only even when enabled; the enabled flag only decides whether the
		// control is active.
		text.setEditable(false);
		text.setEnabled(isEnabled());
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// The height is about eight text lines, measured with the control's font.
		gridData.heightHint = DialogUtils.convertHeightInCharsToPixels(text, 8);
		text.setLayoutData(gridData);
		return text;
	}

	@Override
	public final void updateControls(Control controls, IMFElement elem,
			IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		((Text) controls).setText(getContent(elem, project));
	}

}
