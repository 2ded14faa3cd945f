/*
 * Binds a label, a text field and a button to one launch attribute whose value is an opaque
 * IValue. Before binding, a caller must set both an IPerformer and an IApplier. The performer
 * turns button presses, and typed text when editing is allowed, into new values. The applier reads
 * values from launch configurations and writes them back. currentValue is the single shared state:
 * initializeFrom and the listeners replace it through setNewValue, which also mirrors it into the
 * text field, and performApply writes it back.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.widgets.Controls;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class ExternalEditorLaunchBinding<T extends ILaunchAttributeProvider>
		extends WidgetLaunchBinding<T> {

	private final Label fLabel;

	private final Text text;

	/**
	 * When false, no modify listener is installed and invokeEnabler never makes the text editable,
	 * so only the button changes the value.
	 */
	private final boolean supportEditableText;

	private final Button button;

	private ModifyListener textListener;

	private SelectionListener buttonListener;

	private final ControlDecoration decoration;

	private IPerformer performer;

	private IApplier applier;

	/**
	 * Null until initializeFrom or a listener first supplies a value; performApply skips writing
	 * while it is null.
	 */
	private IValue currentValue;

	ExternalEditorLaunchBinding(Label label, Text text,
			boolean supportEditableText,
			Button button, T attr, ILaunchConfigurationTab2 tab) {
		super(attr, tab);
		fLabel = label;
		Preconditions.checkNotNull(fLabel);
		this.text = text;
		Preconditions.checkNotNull(this.text);
		// The decoration sits at the top-left of the text field and is handed out by
		// getControlDecoration.
		this.decoration = new ControlDecoration(this.text,
				SWT.LEFT | SWT.TOP);
		this.supportEditableText = supportEditableText;
		this.button = button;
		Preconditions.checkNotNull(this.button);
	}

	@Override
	ControlDecoration getControlDecoration() {
		return decoration;
	}

	public ExternalEditorLaunchBinding<T> perfomer(IPerformer performer) {
		this.performer = performer;
		return this;
	}

	public ExternalEditorLaunchBinding<T> applier(IApplier applier) {
		this.applier = applier;
		return this;
	}

	@Override
	void doBind(final ILaunchConfigurationTab2 tab) {
		// Fails here rather than at the first click or keystroke, since both listeners call the
		// performer and the applier.
		Preconditions.checkNotNull(applier);
		Preconditions.checkNotNull(performer);

		// Removing the old listener first lets doBind run more than once without stacking
		// duplicate listeners.
		if (textListener != null) {
			text.removeModifyListener(textListener);
		}
		if (supportEditableText) {
			textListener = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// Typed text is ignored while the field is read-only or disabled, for example
					// after invokeEnabler turned it off.
					if (text.getEditable() && text.getEnabled()) {
						IValue newValue = performer.createValue(text.getText());
						setNewValue2(newValue, tab);
					}
				}
			};
			text.addModifyListener(textListener);
		}

		if (buttonListener != null) {
			button.removeSelectionListener(buttonListener);
		}
		buttonListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// The performer receives the current value, which is null before initialization,
				// and returns the replacement.
				IValue newValue = performer.perform(currentValue, tab);
				setNewValue2(newValue, tab);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		button.addSelectionListener(buttonListener);
	}

	private void setNewValue2(IValue newValue, ILaunchConfigurationTab2 tab) {
		// The equality check skips redundant dialog updates. If Controls.setText raises a modify
		// event, this check also ends that round whenever createValue rebuilds a value equal to
		// the current one.
		if (Objects.equal(newValue, currentValue)) {
			return;
		}
		setNewValue(newValue);
		tab.updateLaunchConfigurationDialog();
	}

	@Override
	void initializeFrom(ILaunchConfiguration conf) throws CoreException {
		IValue value = applier.getValue(getAttribute(), conf);
		// With both values null the method returns early, so an applier returning null for an
		// unset attribute does not reach the null check in setNewValue.
		if (Objects.equal(value, currentValue)) {
			return;
		}
		setNewValue(value);
	}

	private void setNewValue(IValue result) {
		// A performer or applier returning null while currentValue is non-null fails here.
		Preconditions.checkNotNull(result);
		this.currentValue = result;
		// A null asText is shown as an empty field.
		Controls.setText(text, Strings.nullToEmpty(currentValue.asText()));
	}

	@Override
	void performApply(ILaunchConfigurationWorkingCopy conf) {
		try {
			if (currentValue == null) {
				return;
			}
			// false marks an ordinary apply; applyDefaultValue passes true instead.
			applier.apply(conf, getAttribute(), currentValue, false);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin
					.getDefault().getBundle());
		}
	}

	void applyDefaultValue(IWidgetLaunchBindingDefaultValue value,
			ILaunchConfigurationWorkingCopy conf,
			ILaunchAttributeProviderContext context,
			ILaunchAttributeProvider attribute) {
		try {
			// A missing default, or one whose string is null, leaves the configuration untouched.
			String stringValue = value != null ? value.getString() : null;
			if (stringValue == null) {
				return;
			}
			// With a context the attribute is resolved through it; otherwise the given attribute
			// is used directly.
			ILaunchAttributeProvider attr = context != null ? context
					.getAttribute(attribute) : attribute;
			applier.apply(conf, attr, applier.getValue(stringValue), true);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin
					.getDefault().getBundle());
		}
	}

	void invokeEnabler(ILaunchConfigurationWorkingCopy conf) {
		boolean enabled = getEnabler().isEnabled(conf, this);
		button.setEnabled(enabled);
		// On Mac the label is recoloured and the text is enabled or disabled. Elsewhere the label
		// is disabled and the text only toggles editability, staying enabled.
		if (SystemUtils.IS_OS_MAC) {
			if (!enabled) {
				fLabel.setForeground(Display.getDefault().getSystemColor(
						SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
				text.setEnabled(enabled);
			} else {
				fLabel.setForeground(Display.getDefault().getSystemColor(
						SWT.COLOR_BLACK));
				text.setEnabled(enabled);
				// The field is editable only when the binding allows typing and the enabler
				// agrees.
				text.setEditable(supportEditableText && enabled);
			}
		} else {
			this.fLabel.setEnabled(enabled);
			text.setEditable(supportEditableText && enabled);
		}
	}

	public static interface IValue {
		String asText();
	}

	public static interface IPerformer {
		IValue perform(IValue currentValue, ILaunchConfigurationTab2 tab);

		IValue createValue(String text);
	}

	public static interface IApplier {

		void apply(ILaunchConfigurationWorkingCopy conf,
				ILaunchAttributeProvider attr, IValue value,
				boolean useDefaultValue) throws CoreException;

		IValue getValue(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException;
		
		IValue getValue(String value);
	}
}
