package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Binds launch configuration attributes to the widgets of a launching tab.
 * 
 * <p>
 * For every invocation of bind methods, a &ldquo; WidgetLaunchBinding&rdquo;
 * instance is always returned in order to allow further configuration.
 * </p>
 * 
 * 
 */
public final class WidgetLaunchBinder {

	private final ILaunchConfigurationTab2 tab;
	private final List<WidgetLaunchBinding<?>> allBindings;
	private final Map<Text, TextLaunchBinding<?>> textBindings;
	private final Map<Text, PasswordLaunchBinding<?>> passwordBindings;
	private final Map<Button, CheckboxButtonLaunchBinding<?>> checkboxButtonBindings;
	private final Map<Combo, ComboLaunchBinding<?>> comboBindings;
	/**
	 * Arrays use identity equality, so an existing radio binding is reused only when the very same
	 * array instance is passed again.
	 */
	private final Map<Button[], RadioButtonLaunchBinding<?>> radioButtonBindings;
	private final Map<Link, LinkLaunchBinding<?>> linkBindings;
	private final Map<Text, ExternalEditorLaunchBinding<?>> externalEditorBindings;

	private IStatus status;

	/**
	 * @param tab
	 *            The launching tab
	 */
	public WidgetLaunchBinder(ILaunchConfigurationTab2 tab) {
		this.allBindings = Lists.newArrayList();
		this.textBindings = Maps.newHashMap();
		this.passwordBindings = Maps.newHashMap();
		this.checkboxButtonBindings = Maps.newHashMap();
		this.comboBindings = Maps.newHashMap();
		this.radioButtonBindings = Maps.newHashMap();
		this.linkBindings = Maps.newHashMap();
		this.externalEditorBindings = Maps.newHashMap();
		this.tab = tab;
	}

	/**
	 * Checks that the received binding belongs to the given tab and updates the cache.
	 * 
	 * @param <T>
	 *            The type of the attribute
	 * 
	 * @param binding
	 *            the binding to check
	 * @param attr
	 *            the generic argument without functional role
	 * @param tab
	 *            the tab to compare the binding one with
	 */
	private final <T> void checkBindingAndUpdateCache(
			WidgetLaunchBinding<?> binding, T attr, ILaunchConfigurationTab2 tab) {

		Preconditions.checkNotNull(binding);

		// Compared by identity. Every on() passes this.tab, so this only fails for a binding whose
		// tab differs from this binder's.
		Preconditions.checkState(binding.getTab() == tab, "Tab mismatch");

		// The flat list is rebuilt from every map on each on() call. A reused binding therefore
		// appears once, not once per call. Calling on() while one of the loops below iterates the
		// live view would modify the list under it.
		allBindings.clear();
		allBindings.addAll(textBindings.values());
		allBindings.addAll(passwordBindings.values());
		allBindings.addAll(checkboxButtonBindings.values());
		allBindings.addAll(comboBindings.values());
		allBindings.addAll(radioButtonBindings.values());
		allBindings.addAll(linkBindings.values());
		allBindings.addAll(externalEditorBindings.values());

		// keeps order of binding registration
		Collections.sort(allBindings, new Comparator<WidgetLaunchBinding<?>>() {
			@Override
			public int compare(WidgetLaunchBinding<?> o1,
					WidgetLaunchBinding<?> o2) {
				return (int) (o1.timestamp - o2.timestamp);
			}
		});

	}

	/**
	 * Creates a new binding for a {@link Text} widget, or reuses an existing one.
	 * 
	 * @param <T>
	 *            a type extending {@link ILaunchAttributeProvider}
	 * 
	 * @param label
	 *            the label of the text widget
	 * @param text
	 *            the text widget to bind
	 * @param attr
	 *            the launch attribute
	 * @return The new or existing binding
	 */
	public <T extends ILaunchAttributeProvider> TextLaunchBinding<?> on(
			Label label, Text text, T attr) {

		// Keyed by the widget: binding the same Text again returns the first binding, and the
		// label and attr passed now are ignored.
		TextLaunchBinding<?> binding = textBindings.get(text);
		if (binding == null) {
			binding = new TextLaunchBinding<>(label, text, attr, this.tab);
			textBindings.put(text, binding);
		}
		checkBindingAndUpdateCache(binding, attr, this.tab);
		return binding;
	}

	/**
	 * Creates a new binding for a password {@link Text} widget, or reuses an existing one.
	 * 
	 * @param <T>
	 *            a type extending {@link ILaunchAttributeProvider}
	 * 
	 * @param label
	 *            the label of the password widget
	 * @param text
	 *            the text widget to bind
	 * @param button
	 *            the button widget for showing / hiding the password
	 * @param attr
	 *            the launch attribute
	 * @param encryptAttr
	 *            the launch attribute related to encryption
	 * @return The new or existing binding
	 */
	public <T extends ILaunchAttributeProvider> PasswordLaunchBinding<?> on(
			Label label, Text text, Button button, T attr, T encryptAttr) {

		// Same reuse rule as for text: the first button, attr and encryptAttr stay in effect.
		PasswordLaunchBinding<?> binding = passwordBindings.get(text);
		if (binding == null) {
			binding = new PasswordLaunchBinding<>(label, text, button, attr,
					encryptAttr, this.tab);
			passwordBindings.put(text, binding);
		}
		checkBindingAndUpdateCache(binding, attr, this.tab);
		return binding;
	}

	/**
	 * 
	 * Creates a new binding for a {@link Button} widget working like a checkbox, or reuses
	 * an existing one.
	 * 
	 * @param <T>
	 *            a type extending {@link ILaunchAttributeProvider}
	 * 
	 * @param button
	 *            the button widget to bind
	 * @param attr
	 *            the launch attribute
	 * @return The new or existing binding
	 */
	public <T extends ILaunchAttributeProvider> CheckboxButtonLaunchBinding<?> on(
			Button button, T attr) {

		CheckboxButtonLaunchBinding<?> binding = checkboxButtonBindings.get(button);
		if (binding == null) {
			binding = new CheckboxButtonLaunchBinding<>(button, attr, this.tab);
			checkboxButtonBindings.put(button, binding);
		}
		checkBindingAndUpdateCache(binding, attr, this.tab);
		return binding;
	}

	/**
	 * Creates a new binding for a {@link Combo} widget, or reuses an existing one.
	 * 
	 * @param <T>
	 *            a type extending {@link ILaunchAttributeProvider}
	 * 
	 * 
	 * @param label
	 *            the label of the combo widget
	 * @param combo
	 *            the combo widget to bind
	 * @param attr
	 *            the launch attribute
	 * @return The new or existing binding
	 */
	public <T extends ILaunchAttributeProvider> ComboLaunchBinding<?> on(
			Label label, Combo combo, T attr) {

		ComboLaunchBinding<?> binding = comboBindings.get(combo);
		if (binding == null) {
			binding = new ComboLaunchBinding<>(label, combo, attr, this.tab);
			comboBindings.put(combo, binding);
		}
		checkBindingAndUpdateCache(binding, attr, this.tab);
		return binding;
	}

	/**
	 * Creates a new binding for a radio button array, or reuses an existing one.
	 * 
	 * @param <T>
	 *            a type extending {@link ILaunchAttributeProvider}
	 * 
	 * 
	 * @param label
	 *            the label of the radio button array
	 * @param buttons
	 *            the array of radio buttons
	 * @param attr
	 *            the launch attribute
	 * @return The new or existing binding
	 */
	public <T extends ILaunchAttributeProvider> RadioButtonLaunchBinding<?> on(
			Label label, Button[] buttons, T attr) {

		RadioButtonLaunchBinding<?> binding = radioButtonBindings.get(buttons);
		if (binding == null) {
			binding = new RadioButtonLaunchBinding<>(label, buttons, attr, this.tab);
			radioButtonBindings.put(buttons, binding);
		}
		checkBindingAndUpdateCache(binding, attr, this.tab);
		return binding;
	}

	/**
	 * Creates a new binding for a {@link Link} widget, or reuses an existing one.
	 * 
	 * @param <T>
	 *            a type extending {@link ILaunchAttributeProvider}
	 * 
	 * 
	 * @param link
	 *            the link widget to bind
	 * @param attr
	 *            the launch attribute
	 * @return The new or existing binding
	 */
	public <T extends ILaunchAttributeProvider> LinkLaunchBinding<?> on(
			Link link, T attr) {

		LinkLaunchBinding<?> binding = linkBindings.get(link);
		if (binding == null) {
			binding = new LinkLaunchBinding<>(link, attr, this.tab);
			linkBindings.put(link, binding);
		}
		checkBindingAndUpdateCache(binding, attr, this.tab);
		return binding;
	}

	/**
	 * Creates a new binding for a {@link Text} widget, or reuses an existing one.
	 * 
	 * @param <T>
	 *            a type extending {@link ILaunchAttributeProvider}
	 * 
	 * @param label
	 *            the label of the text widget
	 * @param text
	 *            the text widget to bind
	 * @param supportEditableText
	 *            if true, the editor will support editable text
	 * @param button
	 *            the button widget for showing other data editing methods
	 * @param attr
	 *            the launch attribute
	 * @return The new or existing binding
	 */
	public <T extends ILaunchAttributeProvider> ExternalEditorLaunchBinding<?> on(
			Label label, Text text, boolean supportEditableText, Button button, T attr) {

		ExternalEditorLaunchBinding<?> binding = externalEditorBindings.get(text);
		if (binding == null) {
			binding = new ExternalEditorLaunchBinding<>(label, text, supportEditableText,
					button, attr, this.tab);
			externalEditorBindings.put(text, binding);
		}
		checkBindingAndUpdateCache(binding, attr, this.tab);
		return binding;
	}

	/**
	 * Gets the current validation status.
	 * 
	 * @return The current validation status
	 */
	public IStatus getStatus() {
		return this.status;
	}

	void initializeFrom(ILaunchConfiguration conf) {
		for (WidgetLaunchBinding<?> binding : getAllBindings()) {
			// A failing binding is logged and skipped so the remaining widgets are still
			// initialized.
			try {
				binding.initializeFrom(conf);
			} catch (CoreException e) {
				Logs.logError(e, null, CommonUIPlugin.getDefault().getBundle());
			}
		}

	}

	void performApply(ILaunchConfigurationWorkingCopy conf) {
		for (WidgetLaunchBinding<?> binding : getAllBindings()) {
			binding.performApply(conf);
		}
	}

	void performDefault(ILaunchConfigurationWorkingCopy conf,
			Iterable<ILaunchAttributeProviderContext> contexts) {
		// Defaults are applied once per binding and context. An empty contexts iterable applies
		// nothing.
		for (WidgetLaunchBinding<?> binding : getAllBindings()) {
			for (ILaunchAttributeProviderContext context : contexts) {
				binding.performDefault(conf,context);
			}
		}
	}


	void invokeEnablers(ILaunchConfigurationWorkingCopy configuration) {
		for (WidgetLaunchBinding<?> binding : getAllBindings()) {
			binding.invokeEnabler(configuration);
		}
	}

	void invokeValidators(ILaunchConfiguration configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
		// Cleared first so a previous result never survives a new validation pass.
		this.status = null;
		IStatus firstErrorStatus = null;
		IStatus firstWarningStatus = null;
		for (WidgetLaunchBinding<?> binding : getAllBindings()) {
			// Must run before the context loop. invokeValidator rejects a context that already
			// holds a non-OK status from this pass.
			binding.startingInvokeValidators();
			for (ILaunchAttributeProviderContext context : contexts) {
				// A context repeated in contexts throws IllegalArgumentException if its first
				// result was non-OK.
				IStatus status = binding.invokeValidator(configuration, context);
				if (status != null) {
					if (status.getSeverity() == IStatus.ERROR) {
						if (firstErrorStatus == null) {
							firstErrorStatus = status;
						}
					} else if (status.getSeverity() == IStatus.WARNING) {
						if (firstWarningStatus == null) {
							firstWarningStatus = status;
						}
					}
				}
			}
			// Only done after all contexts ran, and shows the status for the binding's current
			// context. Bindings without a decoration are skipped.
			ControlDecoration decoration = binding.getControlDecoration();
			if (decoration != null) {
				ControlDecorations.update(decoration, binding.getCurrentStatus());
			}
		}
		// Any error outranks every warning, whatever the order. For example, a warning from the
		// first binding and an error from the third give the error. Info or OK results leave the
		// status null.
		this.status = firstErrorStatus != null ? firstErrorStatus : firstWarningStatus;
	}

	/**
	 * Gets all the attribute bindings of this binder.
	 * 
	 * @return All the attribute bindings of this binder.
	 */
	private Iterable<? extends WidgetLaunchBinding<?>> getAllBindings() {
		// A live read-only view, so later on() calls are visible without copying.
		return Collections.unmodifiableList(this.allBindings);
	}

	/**
	 * Null makes every binding use its attributes unresolved.
	 */
	public void setContext(@Nullable ILaunchAttributeProviderContext context) {
		for (WidgetLaunchBinding<?> binding : getAllBindings()) {
			binding.setContext(context);
		}
		
	}

	/**
	 * Only non-OK statuses recorded for this context by the last validation pass. The result is
	 * empty before any validation.
	 */
	@Nonnull
	public Iterable<IStatus> getComputedStatuses(ILaunchAttributeProviderContext context) {
		List<IStatus> statuses = Lists.newArrayList();
		for (WidgetLaunchBinding<?> binding : getAllBindings()) {
			IStatus status = binding.getComputedStatus(context);
			if (status!=null && !status.isOK()) {
				statuses .add( status);
			}
		}
		return statuses;
	}
}
