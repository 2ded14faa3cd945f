/*
 * Binds a group of radio buttons to one string attribute, with each button standing for one value.
 * A button's value comes from an optional supplier by position, falling back to the button's own
 * text. initializeFrom rebuilds the button-to-value map and selects the button whose value matches
 * the configuration. performApply writes the value of the selected button. doBind installs the
 * per-button listeners and creates the shared decoration.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public final class RadioButtonLaunchBinding<T extends ILaunchAttributeProvider>
		extends WidgetLaunchBinding<T> {

	private final Label fLabel;

	private final Button[] buttons;

	private Supplier<? extends List<String>> valuesSupplier;

	/**
	 * Remembers which button each registered listener belongs to, so a rebind can detach them all.
	 */
	private final Map<Listener, Button> listener2buttonMap = Maps.newHashMap();

	/**
	 * Filled by initializeFrom; performApply looks the selected button up here, so it relies on
	 * initializeFrom having run.
	 */
	private final Map<Button, String> button2valueMap = Maps.newHashMap();

	/**
	 * Null until doBind runs; shared by the whole group and placed on the parent of the first
	 * button.
	 */
	private ControlDecoration decoration;

	RadioButtonLaunchBinding(Label label, Button[] buttons, T attr,
			ILaunchConfigurationTab2 tab) {
		super(attr, tab);
		fLabel = label;
		Preconditions.checkNotNull(fLabel);
		this.buttons = buttons;
	}

	@Override
	ControlDecoration getControlDecoration() {
		return decoration;
	}

	public RadioButtonLaunchBinding<T> valuesSupplier(
			Supplier<? extends List<String>> valuesSupplier) {
		this.valuesSupplier = valuesSupplier;
		return this;
	}

	@Override
	void doBind(final ILaunchConfigurationTab2 tab) {
		decoration = null;

		Preconditions.checkNotNull(buttons);
		Preconditions.checkNotNull(getAttribute());

		if (!listener2buttonMap.isEmpty()) {
			for (Map.Entry<Listener, Button> entry : listener2buttonMap
					.entrySet()) {
				Listener listener = entry.getKey();
				Button button = entry.getValue();
				// Disposed buttons are skipped, since SWT rejects calls on disposed widgets.
				if (button != null && !button.isDisposed() && listener != null) {
					button.removeListener(SWT.Selection, listener);
				}
			}
		}
		listener2buttonMap.clear();
		for (final Button button : buttons) {
			if (decoration == null) {
				decoration = new ControlDecoration(button.getParent(),
						SWT.LEFT | SWT.TOP);
			}
			Listener listener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Radio buttons also fire selection events when they lose selection, so only
					// the newly selected button refreshes the dialog.
					if (button.getSelection()) {
						tab.updateLaunchConfigurationDialog();
					}
				}
			};
			button.addListener(SWT.Selection, listener);
			listener2buttonMap.put(listener, button);
		}
	}

	void initializeFrom(ILaunchConfiguration conf) throws CoreException {
		String confValue = LaunchConfigurations.getString(
				getAttribute(), conf);
		button2valueMap.clear();
		List<String> values = valuesSupplier != null ? valuesSupplier.get()
				: null;
		int index = 0;
		for (Button button : buttons) {
			String value = null;
			// Example: values ["a","b"] with three buttons maps the buttons to "a", "b" and the
			// third button's text.
			if (values != null && values.size() > index) {
				value = values.get(index);
			}
			if (value == null) {
				value = button.getText();
			}
			button2valueMap.put(button, Strings.nullToEmpty(value));
			index++;
			// The comparison uses the value before the empty-string conversion, so a button is
			// selected only when its value equals the stored string exactly.
			button.setSelection(confValue.equals(value));
		}
	}

	void performApply(ILaunchConfigurationWorkingCopy conf) {
		// If no button is selected, null is passed as the value.
		String currentValue = null;
		for (Button button : buttons) {
			if (button.getSelection()) {
				currentValue = button2valueMap.get(button);
				break;
			}
		}
		LaunchConfigurations.set(getAttribute(), currentValue,
				conf);
	}

	void applyDefaultValue(IWidgetLaunchBindingDefaultValue defValue,
			ILaunchConfigurationWorkingCopy conf,
			ILaunchAttributeProviderContext context,
			ILaunchAttributeProvider attribute) {
		String value = defValue != null ? defValue.getString() : null;
		if (value == null) {
			return;
		}
		// The attribute is resolved through the context when one is given.
		attribute = context != null ? context.getAttribute(attribute) : attribute;
		LaunchConfigurations.set(attribute, value, conf);
	}

	void invokeEnabler(ILaunchConfigurationWorkingCopy conf) {
		boolean enabled = getEnabler().isEnabled(conf, this);
		for (Button button : buttons) {
			button.setEnabled(enabled);
		}
		this.fLabel.setEnabled(enabled);
	}
}
