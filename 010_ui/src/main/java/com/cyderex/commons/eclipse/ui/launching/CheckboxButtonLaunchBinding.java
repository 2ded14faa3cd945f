/*
 * Binds an SWT checkbox Button to a boolean launch attribute: selection events refresh the dialog,
 * initializeFrom copies the stored value into the button, performApply writes the button state
 * back, and the enabler toggles the button.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CheckboxButtonLaunchBinding<T extends ILaunchAttributeProvider> extends WidgetLaunchBinding<T> {

  private final Button button;

  private Listener listener;

  CheckboxButtonLaunchBinding(Button button, T attr, ILaunchConfigurationTab2 tab) {
    super(attr, tab);
    this.button = button;
  }

  @Override
  void doBind(final ILaunchConfigurationTab2 tab) {
    Preconditions.checkNotNull(button);
    Preconditions.checkNotNull(getAttribute());
    // Removing the earlier listener keeps repeated doBind calls from stacking refreshes.
    if (listener != null) {
      button.removeListener(SWT.Selection, listener);
    }
    listener = new Listener() {
      public void handleEvent(Event event) {
        tab.updateLaunchConfigurationDialog();
      }
    };
    button.addListener(SWT.Selection, listener);
  }

  @Override
  void initializeFrom(ILaunchConfiguration conf) throws CoreException {
    final boolean value = LaunchConfigurations.getBoolean(getAttribute(), conf);
    // The selection is set only when it differs from the stored value.
    if (value) {
      if (!button.getSelection()) {
        button.setSelection(true);
      }
    } else {
      if (button.getSelection()) {
        button.setSelection(false);
      }
    }
  }

  @Override
  void performApply(ILaunchConfigurationWorkingCopy conf) {
    LaunchConfigurations.set(getAttribute(), Boolean.valueOf(button.getSelection()), conf);
  }

  @Override
  void applyDefaultValue(IWidgetLaunchBindingDefaultValue value, ILaunchConfigurationWorkingCopy conf,
      ILaunchAttributeProviderContext context, ILaunchAttributeProvider attribute) {
    String stringValue = null;
    if (value != null) {
      stringValue = value.getString();
    }
    // A missing default, or one with no string, leaves the configuration unchanged.
    if (stringValue == null) {
      return;
    }
    // A context maps the attribute to its own variant; a null context writes the attribute itself.
    ILaunchAttributeProvider attr = context != null ? context.getAttribute(attribute) : attribute;
    // Only "true", in any case, gives true; any other string such as "yes" or "1" gives false.
    LaunchConfigurations.set(attr, Boolean.valueOf("true".equalsIgnoreCase(stringValue)), conf);
  }

  @Override
  void invokeEnabler(ILaunchConfigurationWorkingCopy conf) {
    button.setEnabled(getEnabler().isEnabled(conf, this));
  }

}
