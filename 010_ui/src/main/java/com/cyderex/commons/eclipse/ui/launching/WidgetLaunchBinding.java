/*
 * Base for bindings that tie one launch attribute to a widget of a launching tab. Subclasses
 * supply binding, loading, applying, default writing and enablement. The base resolves the
 * attribute through an optional context and keeps per-context validation results. The optional
 * enabler, default-value provider and validator fall back to built-in behaviour when unset. A
 * validation round must run startingInvokeValidators, then invokeValidator once per context,
 * before getComputedStatus or getCurrentStatus can report anything. timestamp lets
 * WidgetLaunchBinder sort its bindings by creation.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;

/**
 * A launching binding for a launching tab binds a data attribute to widget.
 * 
 * @param <T>
 *            A type extending {@link ILaunchAttributeProvider}.
 */
public abstract class WidgetLaunchBinding<T extends ILaunchAttributeProvider> {

	/**
	 * Used when no provider is set: it lists no attributes, so performDefault does nothing.
	 */
	private static final IWidgetLaunchBindingDefaultProvider NULL_VALUE_PROVIDER = new IWidgetLaunchBindingDefaultProvider() {

		@Override
		public IWidgetLaunchBindingDefaultValue get(ILaunchAttributeProviderContext context,ILaunchAttributeProvider attribute) {
			return null;
		}

		@Override
		public Collection<ILaunchAttributeProvider> getAttributes() {
			return Collections.emptySet();
		}

		@Override
		public String toString() {
			return IWidgetLaunchBindingDefaultProvider.class.getName() + ":NULL_VALUE_PROVIDER";
		}

	};

	/**
	 * The construction timestamp.
	 */
	public final long timestamp;

	/**
	 * The attribute as bound; getAttribute() may return a different provider when a context is
	 * set.
	 */
	private final T attr;

	/**
	 * A null context means attributes are used unresolved; this is also the key getCurrentStatus
	 * reads.
	 */
	private ILaunchAttributeProviderContext fContext;
	private final ILaunchConfigurationTab2 tab;

	private IWidgetLaunchBindingEnabler enabler;
	private IWidgetLaunchBindingDefaultProvider defaultValueProvider;
	private IWidgetLaunchBindingValidator validator;

	/**
	 * Holds only non-OK results, keyed by context, from the latest validation round.
	 */
	private final Map<ILaunchAttributeProviderContext, IStatus> computedStatuses;

	/**
	 * @param attr
	 *            The data attribute
	 * @param tab
	 *            The launching tab
	 */
	WidgetLaunchBinding(T attr, ILaunchConfigurationTab2 tab) {
		super();
		this.computedStatuses = Maps.newHashMap();
		// Bindings created in the same millisecond get equal stamps, so the binder's stable sort
		// keeps them in the order it collected them.
		this.timestamp = System.currentTimeMillis();
		this.attr = attr;
		Preconditions.checkNotNull(this.attr);
		this.tab = tab;
		Preconditions.checkNotNull(this.tab);
	}

	/**
	 * Gets the bound attribute, resolved against the current context if one is set.
	 * 
	 * @return The bound attribute, or its counterpart in the current context
	 */
	public final ILaunchAttributeProvider getAttribute() {
		return getAttribute(attr);
	}

	/**
	 * Without a context the argument comes back unchanged; otherwise the context maps it to its
	 * counterpart.
	 */
	final ILaunchAttributeProvider getAttribute(@Nonnull ILaunchAttributeProvider attribute) {
		if (fContext == null) {
			return attribute;
		}
		return fContext.getAttribute(attribute);
	}
	
	
	/**
	 * Returns null by default; WidgetLaunchBinder skips the decoration update when no decoration
	 * is returned.
	 */
	ControlDecoration getControlDecoration() {
		return null;
	}

	/**
	 * Gets the launching tab.
	 * 
	 * @return The launching tab
	 */
	protected final ILaunchConfigurationTab2 getTab() {
		return this.tab;
	}

	/**
	 * Binds the attribute to the widget.
	 */
	public final void bind() {
		doBind(this.tab);
	}

	public final void setContext(ILaunchAttributeProviderContext context) {
		fContext= context;
	}

	abstract void doBind(ILaunchConfigurationTab2 tab);

	abstract void initializeFrom(ILaunchConfiguration conf) throws CoreException;

	abstract void performApply(ILaunchConfigurationWorkingCopy conf);

	/**
	 * For each attribute the provider lists, it asks for a value in the given context and skips
	 * nulls. Each remaining value goes to applyDefaultValue together with that attribute and
	 * context, not the binding's current context.
	 */
	public final void performDefault(ILaunchConfigurationWorkingCopy conf,ILaunchAttributeProviderContext context) {
		IWidgetLaunchBindingDefaultProvider defaultValueProvider = getDefaultValueProvider();
		for (ILaunchAttributeProvider provider : defaultValueProvider.getAttributes()) {
			IWidgetLaunchBindingDefaultValue value = defaultValueProvider.get(context,provider);
			if (value == null) {
				continue;
			}
			applyDefaultValue(value, conf,context,provider);
		}
	}

	abstract void applyDefaultValue(IWidgetLaunchBindingDefaultValue value,
			ILaunchConfigurationWorkingCopy conf,
			ILaunchAttributeProviderContext context,
			ILaunchAttributeProvider attribute);

	abstract void invokeEnabler(ILaunchConfigurationWorkingCopy conf);

	/**
	 * Must run before each round, or the next invokeValidator call for an already-recorded context
	 * fails its check.
	 */
	final void startingInvokeValidators() {
		computedStatuses.clear();
	}

	final IStatus invokeValidator(ILaunchConfiguration conf,ILaunchAttributeProviderContext context) {
		// A second call for the same context within one round throws IllegalArgumentException.
		Preconditions.checkArgument(!computedStatuses.keySet().contains(context),"Validator already called for context %s",context);
		IStatus status = doInvokeValidator(conf,context);
		// Null or OK results are neither recorded nor returned, so only problems reach the binder.
		if (status != null && !status.isOK()) {
			computedStatuses.put(context,status);
			return status;
		}
		return null;
	}

	final IStatus doInvokeValidator(ILaunchConfiguration conf,ILaunchAttributeProviderContext context) {
		IStatus status = null;
		// With no validator set, the result is null and counts as valid.
		if (getValidator() != null) {
			status = getValidator().isValid(conf, context);
		}
		return status;
	}

	private final ILaunchAttributeProviderContext getCurrentContext() {
		return this.fContext;
	}

	final IStatus getComputedStatus(ILaunchAttributeProviderContext context){
		return computedStatuses.get(context);
	}

	/**
	 * Null when the current context validated OK or no round has recorded it.
	 */
	public final IStatus getCurrentStatus(){
		return getComputedStatus(getCurrentContext());
	}

	public final void enabler(IWidgetLaunchBindingEnabler enabler) {
		this.enabler = enabler;
	}

	public final void defaultValueProvider(IWidgetLaunchBindingDefaultProvider defaultValueProvider) {
		this.defaultValueProvider = defaultValueProvider;
	}

	public final void validator(IWidgetLaunchBindingValidator validator) {
		this.validator = validator;
	}

	protected final IWidgetLaunchBindingEnabler getEnabler() {
		// Falls back to ALWAYS_TRUE when no enabler was set.
		return MoreObjects.firstNonNull(this.enabler,WidgetLaunchBindingEnablers.ALWAYS_TRUE);
	}

	private final IWidgetLaunchBindingDefaultProvider getDefaultValueProvider() {
		return MoreObjects.firstNonNull(this.defaultValueProvider,NULL_VALUE_PROVIDER);
	}

	protected final IWidgetLaunchBindingValidator getValidator() {
		return this.validator;
	}
}
