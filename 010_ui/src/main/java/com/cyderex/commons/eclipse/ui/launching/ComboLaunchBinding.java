/*
 * Binds an SWT Combo and its Label to a string launch attribute, where the combo shows labels and
 * the configuration stores values taken from two parallel lists matched by index. When no label
 * supplier is set, doBind reuses the value supplier, and a shared supplier then means a label is
 * its own value, so no mapping happens. A ControlDecoration at the combo's top left is returned
 * through getControlDecoration, and the enabler toggles both combo and label.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;

public final class ComboLaunchBinding<T extends ILaunchAttributeProvider> extends WidgetLaunchBinding<T> {

  private final Label fLabel;

  private final Combo combo;

  private Supplier<? extends List<String>> valuesSupplier;

  private Supplier<? extends List<String>> labelsSupplier;

  private SelectionListener listener;

  private final ControlDecoration decoration;

  ComboLaunchBinding(Label label, Combo combo, T attr, ILaunchConfigurationTab2 tab) {
    super(attr, tab);
    fLabel = label;
    Preconditions.checkNotNull(fLabel);
    this.combo = combo;
    // The decoration is created at construction, so it exists before doBind or validation runs.
    decoration = new ControlDecoration(this.combo, SWT.LEFT | SWT.TOP);
  }

  @Override
  ControlDecoration getControlDecoration() {
    return decoration;
  }

  public ComboLaunchBinding<T> valuesSupplier(Supplier<? extends List<String>> valuesSupplier) {
    this.valuesSupplier = valuesSupplier;
    return this;
  }

  public ComboLaunchBinding<T> labelsSupplier(Supplier<? extends List<String>> labelsSupplier) {
    this.labelsSupplier = labelsSupplier;
    return this;
  }

  @Override
  void doBind(final ILaunchConfigurationTab2 tab) {
    Preconditions.checkNotNull(combo);
    Preconditions.checkNotNull(getAttribute());
    Preconditions.checkNotNull(valuesSupplier);
    // Using the value supplier as the label supplier makes the Objects.equal checks below see
    // identical suppliers and skip index mapping.
    if (labelsSupplier == null) {
      labelsSupplier = valuesSupplier;
    }
    Preconditions.checkNotNull(labelsSupplier);
    if (listener != null) {
      combo.removeSelectionListener(listener);
    }
    listener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        tab.updateLaunchConfigurationDialog();
      }
    };
    combo.addSelectionListener(listener);
  }

  @Override
  void initializeFrom(ILaunchConfiguration conf) throws CoreException {
    // Items are reloaded from the label supplier on each initialize, so a changed list shows after
    // reinitialize.
    combo.setItems(labelsSupplier.get().toArray(new String[0]));
    final String value = LaunchConfigurations.getString(getAttribute(), conf);
    String label;
    if (Objects.equal(valuesSupplier, labelsSupplier)) {
      label = value;
    } else {
      final List<String> values = valuesSupplier.get();
      final int index = values != null ? values.indexOf(value) : -1;
      // Example: values ["a","b"], labels ["Alpha","Beta"], stored "b" gives index 1 and shows
      // "Beta"; stored "c" is not found and is shown as "c".
      label = index >= 0 ? labelsSupplier.get().get(index) : value;
    }
    combo.setText(label);
  }

  @Override
  void performApply(ILaunchConfigurationWorkingCopy conf) {
    // The reverse of initializeFrom: the typed or selected text is matched against the combo items
    // by position, so "Beta" at item 1 stores "b".
    String value = combo.getText();
    if (!Objects.equal(valuesSupplier, labelsSupplier)) {
      final List<String> values = valuesSupplier.get();
      if (values != null) {
        int index = 0;
        out: for (String item : combo.getItems()) {
          // Stops when the values list is shorter than the items; text with no matching item is
          // stored as typed.
          if (values.size() <= index) {
            break;
          }
          if (value.equals(item)) {
            value = values.get(index);
            break out;
          }
          index++;
        }
      }
    }
    LaunchConfigurations.set(getAttribute(), value, conf);
  }

  @Override
  void applyDefaultValue(IWidgetLaunchBindingDefaultValue value, ILaunchConfigurationWorkingCopy conf,
      ILaunchAttributeProviderContext context, ILaunchAttributeProvider attribute) {
    String stringValue = null;
    if (value != null) {
      stringValue = value.getString();
    }
    if (stringValue == null) {
      return;
    }
    // The default string is stored as is, through the context's attribute when a context is given.
    ILaunchAttributeProvider attr = context != null ? context.getAttribute(attribute) : attribute;
    LaunchConfigurations.set(attr, stringValue, conf);
  }

  @Override
  void invokeEnabler(ILaunchConfigurationWorkingCopy conf) {
    // The label follows the combo's enabled state so a disabled field also looks disabled.
    final boolean enabled = getEnabler().isEnabled(conf, this);
    combo.setEnabled(enabled);
    fLabel.setEnabled(enabled);
  }

}
