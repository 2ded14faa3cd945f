/*
 * Keeps one launch attribute in step with a Text widget. initializeFrom copies the attribute's
 * string value from a configuration into the widget, and performApply writes the widget text back
 * into a working copy. doBind adds a modify listener so that each edit asks the tab to refresh its
 * dialog. Default values go straight into the working copy. Enablement greys the label and blocks
 * editing, in a different way on Mac. A ControlDecoration is created up front so validation
 * results can be shown beside the text.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.ui.widgets.Controls;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A launching binding that binds attributes to a Text widget.
 * 
 * @param <T>
 *            A type extending {@link ILaunchAttributeProvider}.
 */
public final class TextLaunchBinding<T extends ILaunchAttributeProvider> extends
		WidgetLaunchBinding<T> {

	private final Label fLabel;
	private final Text text;
	private ModifyListener listener;
	private final ControlDecoration decoration;

	/**
	 * @param label
	 *            The label of the text widget
	 * @param text
	 *            The text widget
	 * @param attr
	 *            The launch attribute
	 * @param tab
	 *            The launching tab
	 */
	TextLaunchBinding(Label label, Text text, T attr, ILaunchConfigurationTab2 tab) {
		super(attr, tab);
		this.fLabel = label;
		// The label is required because invokeEnabler always touches it, while the text is only
		// checked later in doBind.
		Preconditions.checkNotNull(fLabel);
		this.text = text;
		// This is the decoration returned by getControlDecoration, which
		// WidgetLaunchBinder.invokeValidators refreshes with the binding's current status.
		this.decoration = new ControlDecoration(text, SWT.LEFT | SWT.TOP);
	}

	ControlDecoration getControlDecoration() {
		return decoration;
	}

	@Override
	void doBind(ILaunchConfigurationTab2 tab) {
		Preconditions.checkNotNull(text);
		Preconditions.checkNotNull(getAttribute());

		// Dropping the previous listener means repeated bind() calls still leave exactly one
		// listener, so each edit triggers one dialog update.
		if (listener != null) {
			text.removeModifyListener(listener);
		}

		listener = new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				tab.updateLaunchConfigurationDialog();
			}
		};
		text.addModifyListener(listener);
	}

	@Override
	void initializeFrom(ILaunchConfiguration conf) throws CoreException {
		// getAttribute() resolves through the current context, so the widget shows the context's
		// counterpart of the attribute.
		Controls.setText(text, LaunchConfigurations.getString(getAttribute(), conf));
	}

	@Override
	void performApply(ILaunchConfigurationWorkingCopy conf) {
		// The raw widget text is stored, including an empty string.
		LaunchConfigurations.set(getAttribute(), text.getText(), conf);
	}

	void applyDefaultValue(IWidgetLaunchBindingDefaultValue value,
			ILaunchConfigurationWorkingCopy conf,
			ILaunchAttributeProviderContext context, ILaunchAttributeProvider attribute) {
		// Either a null value or a value without a string leaves the working copy untouched.
		String stringValue = (value != null) ? value.getString() : null;
		if (stringValue == null) {
			return;
		}

		// This resolves through the context passed in, not the binding's own current context; with
		// no context the provider's attribute is used as is.
		ILaunchAttributeProvider attr= context!=null?context.getAttribute(attribute):attribute;
		LaunchConfigurations.set(attr, stringValue, conf);
	}

	@Override
	void invokeEnabler(ILaunchConfigurationWorkingCopy conf) {
		boolean enabled = getEnabler().isEnabled(conf, this);
		// On Mac the label is recoloured and the text disabled. Elsewhere the label is disabled
		// and the text stays enabled but becomes read-only.
		if (SystemUtils.IS_OS_MAC) {
			if (!enabled) {
				fLabel.setForeground(Display.getDefault().getSystemColor(
						SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
				text.setEnabled(enabled);
			} else {
				fLabel.setForeground(Display.getDefault().getSystemColor(
						SWT.COLOR_BLACK));
				text.setEnabled(enabled);
			}
		} else {
			fLabel.setEnabled(enabled);
			text.setEditable(enabled);
		}
	}

}
