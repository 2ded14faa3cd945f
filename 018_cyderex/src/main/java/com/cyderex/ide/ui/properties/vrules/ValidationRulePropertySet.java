/*
 * Builds and refreshes the property controls for one validation container. The constructor creates
 * a grid composite and then, in a fixed order, adds an id item, a name item unless the container
 * is a selector, one item for each container property the factory can build, and an error-message
 * item for validation rules. getPropertyItems returns the items in the same order. Two maps link
 * each container property to its item and back, so the section can find a property from an item.
 * On refresh each item is reloaded and, in a non-editable project, made read-only. Per-property
 * items are also enabled or disabled by running a Groovy condition against the selected element.
 */
package com.cyderex.ide.ui.properties.vrules;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.eclipse.swt.widgets.Composite;

public final class ValidationRulePropertySet {
	/**
	 * The forward map and this inverse map are filled together by registerPropertyItem; a property
	 * with no item has no entry in either.
	 */
	private Map<IValidationProperty, IPropertyItem> propItems = new HashMap<IValidationProperty, IPropertyItem>();
	private Map<IPropertyItem, IValidationProperty> propItemsInv = new HashMap<IPropertyItem, IValidationProperty>();

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private TextFieldPropertyItem errorMessageItem;

	private final IValidationContainer validationContainer;
	private final Composite composite;
	private final Composite parentComposite;
	private final VRulePropertySection propSection;

	public ValidationRulePropertySet(IValidationContainer validationContainer, Composite parent,
			VRulePropertySection propSection) {
		this.validationContainer = validationContainer;
		composite = propSection.getWidgetHelper().createMainGridComposite(parent);
		// The section shows this parent as this set's layer of its stack.
		this.parentComposite = composite.getParent();
		this.propSection = propSection;
		createPropertyControls();
	}

	protected final IdPropertyItem createIdPropertyItem(int externalEditorsCount) {
		return new IdPropertyItem(externalEditorsCount) {
			@Override
			public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
				super.refresh(models, model, commonParent, data);
				String text = getText();
				IValidationContainer validationRule = ValidationRulePropertySet.this.getValidationContainer();
				// Puts the container's normalized label before the id text that the default
				// refresh set; for example, label "Required" and id "r1" show as "Required r1".
				setText(validationRule.getNormalizedLabel() + " " + text);
			}
		};
	}

	protected final IValidationContainer getValidationContainer() {
		return validationContainer;
	}

	protected final Composite getComposite() {
		return composite;
	}

	protected final Composite getParentComposite() {
		return parentComposite;
	}

	protected final VRulePropertySection getPropertySection() {
		return propSection;
	}

	protected final void createPropertyControls(int externalEditorsCount) {
		// A null container gets no per-property items.
		if (getValidationContainer() == null)
			return;
		for (IValidationProperty prop : getValidationContainer().getPropertyList()) {
			// A property for which the factory returns null gets no control and no map entry, so
			// refresh and getPropertyItems skip it.
			IPropertyItem propItem = VRulePropertyItemFactory.createPropertyItem(prop, externalEditorsCount);
			if (propItem != null) {
				((AbstractMFPropertyItem) propItem).createControls(getComposite(), getPropertySection());
				registerPropertyItem(prop, propItem);
			}
		}
	}

	protected final void registerPropertyItem(IValidationProperty prop, IPropertyItem propItem) {
		this.propItems.put(prop, propItem);
		this.propItemsInv.put(propItem, prop);
	}

	public final IPropertyItem getValidationPropertyItem(IValidationProperty prop) {
		return propItems.get(prop);
	}

	public final IValidationProperty getValidationProperty(IPropertyItem propItem) {
		return propItemsInv.get(propItem);
	}

	private void createPropertyControls() {
		// The same count is passed to every item this set creates.
		int externalEditorsCount = VRulePropertyItemFactory.getMaxExternalEditorsCount(getValidationContainer());
		this.idItem = createIdPropertyItem(externalEditorsCount);
		idItem.createControls(getComposite(), getPropertySection());
		// Selectors get no name item, so nameItem stays null and the refresh and listing code test
		// for that.
		if(!(getValidationContainer() instanceof ISelector)){
			this.nameItem = new NamePropertyItem(externalEditorsCount);
			nameItem.createControls(getComposite(), getPropertySection());
		}
		createPropertyControls(externalEditorsCount);
		if (getValidationContainer() instanceof IValidationRule) {
			errorMessageItem = new TextFieldPropertyItem("errorMessage", "Error Message", false, externalEditorsCount);
			errorMessageItem.createControls(getComposite(), getPropertySection());
		}
	}

	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject) {
		idItem.refresh(models, model, commonParent, null);
		if(nameItem != null){
			nameItem.refresh(models, model, commonParent, null);
			if(!isEditableProject){
				// In a non-editable project the name is made read-only after its refresh.
				nameItem.setReadOnly(true);
			}
		}
		if (errorMessageItem != null) {
			errorMessageItem.refresh(models, model, commonParent, null);
			if (!isEditableProject) {
				errorMessageItem.setReadOnly(true);
			}
		}
		refreshVRuleProperties(models, model, commonParent, isEditableProject);
	}

	private final void refreshVRuleProperties(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject) {
		if (getValidationContainer() == null)
			return;
		for (IValidationProperty prop : getValidationContainer().getPropertyList()) {
			IPropertyItem propItem = getValidationPropertyItem(prop);
			if (propItem != null) {
				// The item is enabled around its refresh and is disabled only if the condition
				// fails afterwards, so an item that was disabled before is enabled again once its
				// condition holds.
				propItem.setEnabled(true);
				propItem.refresh(models, model, commonParent, null);
				propItem.setEnabled(true);
				if (!isValidationPropertyEnabled(prop, model)) {
					propItem.setEnabled(false);
				}
				if (!isEditableProject) {
					// Text fields are made read-only, and every other item type is marked not
					// editable.
					if (propItem instanceof TextFieldPropertyItem) {
						((TextFieldPropertyItem) propItem).setReadOnly(true);
					} else {
						propItem.setEditable(false);
					}
				}
			}
		}
	}

	private static final boolean isValidationPropertyEnabled(IValidationProperty prop, IMFElement model) {
		// With no model the property is treated as disabled.
		if (model == null)
			return false;
		String isEnabledScriptText = prop.getEnabledConditionText();
		// A property with no condition text is always enabled.
		if (Strings.isNullOrEmpty(isEnabledScriptText))
			return true;
		try {
			Class<?> script = GroovyHelper.REGISTRY.getGroovyScript(isEnabledScriptText, GroovyHelper.CLASS_LOADER,
					null).getScriptClass();
			Binding binding = new Binding();
			// The script sees the model's DOM element as "element"; the cast requires the model to
			// be an MFElement.
			binding.setVariable("element", ((MFElement) model).getDOMElement());
			binding.setVariable("getById", new Closure(script) {
				public Object doCall(Object obj) {
					// Commons-lang's ObjectUtils.toString turns a null argument into an empty
					// string before the id lookup on the model.
					return model.getElementById(ObjectUtils.toString(obj));
				}
			});
			Script scriptObject = InvokerHelper.createScript(script, binding);
			Object result = scriptObject.run();
			// Only a Boolean result can disable the property, and any other result, null included,
			// counts as enabled; for example, a script that returns "no" still enables it, while
			// one that returns false disables it.
			return !(result instanceof Boolean) ? true : ((Boolean)result).booleanValue();
		} catch (Throwable e) {
			// Any failure while compiling or running the script leaves the property enabled.
			return true;
		}
	}

	public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		// The order matches creation order: id, then name, then container properties in list
		// order, then the error message.
		List<IPropertyItem> propItems = new ArrayList<IPropertyItem>();
		propItems.add(idItem);
		if (nameItem != null) {
			propItems.add(nameItem);
		}
		if (getValidationContainer() != null) {
			for (IValidationProperty prop : getValidationContainer().getPropertyList()) {
				IPropertyItem propItem = getValidationPropertyItem(prop);
				if (propItem != null) {
					propItems.add(propItem);
				}
			}
		}
		if (errorMessageItem != null) {
			propItems.add(errorMessageItem);
		}
		return propItems;
	}
}
