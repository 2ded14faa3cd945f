/*
 * Builds a text field, optionally preceded by a check box, inside a borderless composite adapted
 * to a form toolkit. The constructor is private, so the two factory methods are the only way to
 * make one. Callers work with the two widgets directly through the getters, while setToolTipText
 * keeps the composite and both children showing the same tip.
 */
package com.cyderex.commons.mf.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A form text field with, when asked, a check box before it, for a value that comes with an
 * on/off flag; the tool tip is shown on both.
 */
public class CheckBox2 extends Composite {

	private final Button checkbox;

	private final Text text;

	private CheckBox2(Composite parent, FormToolkit toolkit, boolean needCheckBox, int textStyle) {
		super(parent, SWT.NONE);
		toolkit.adapt(this);
		// Two columns when a check box is wanted, one otherwise, so the text always takes the last
		// column and its full width.
		GridLayout layout = new GridLayout(needCheckBox ? 2 : 1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		// Made before the text because grid layout places children in creation order; that puts
		// the check box in the left column.
		checkbox = needCheckBox ? toolkit.createButton(this, "", SWT.CHECK) : null;
		text = toolkit.createText(this, "", textStyle);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	public static CheckBox2 createCheckBox2(Composite parent, FormToolkit toolkit, boolean needCheckBox) {
		// SWT.SINGLE gives a one-line text; the other factory accepts any text style, such as
		// SWT.MULTI.
		return createCheckBox2(parent, toolkit, needCheckBox, SWT.SINGLE);
	}

	public static CheckBox2 createCheckBox2(Composite parent, FormToolkit toolkit, boolean needCheckBox,
			int textStyle) {
		return new CheckBox2(parent, toolkit, needCheckBox, textStyle);
	}

	/**
	 * The check box, or null when none was asked for.
	 */
	public Button getCheckbox() {
		return checkbox;
	}

	public Text getText() {
		return text;
	}

	@Override
	public void setToolTipText(String string) {
		super.setToolTipText(string);
		text.setToolTipText(string);
		// Null when the composite was built without a check box.
		if (checkbox != null) {
			checkbox.setToolTipText(string);
		}
	}
}
