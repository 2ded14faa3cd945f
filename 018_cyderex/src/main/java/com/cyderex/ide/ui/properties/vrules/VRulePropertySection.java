/*
 * Shows the properties of validation-rule elements on a tabbed property page. It keeps one
 * ValidationRulePropertySet per validation container and stacks their composites under a
 * StackLayout, so only the set for the current selection is visible. Each refresh looks up the
 * container shared by the selected models, creates its set on first use, refreshes it and brings
 * its parent composite to the top. createControls must run before any refresh or lookup, because
 * the sets are built inside mainComposite. Tooltips, item lists and commands all go through the
 * same container lookup, and a selection with no common container gets no set.
 */
package com.cyderex.ide.ui.properties.vrules;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.ui.properties.WRPropertyDescriptionHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

public final class VRulePropertySection extends MFPropertySection {

	/**
	 * One set per container, created on first use and then reused; no code here ever removes an
	 * entry.
	 */
	private Map<IValidationContainer, ValidationRulePropertySet> propertySets = Collections
			.synchronizedMap(new HashMap<IValidationContainer, ValidationRulePropertySet>());
	private Composite mainComposite;
	private StackLayout mainCompositeLayout;

	@Override
	public final void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		// Passed as the parent to every set, so each set's composite becomes one layer of the
		// stack.
		mainComposite = getWidgetFactory().createComposite(parent, SWT.NO_FOCUS);
		mainCompositeLayout = new StackLayout();
		mainComposite.setLayout(mainCompositeLayout);
	}

	protected final Composite getMainComposite() {
		return mainComposite;
	}

	@Override
	protected final void refresh(List<IMFElement> models,
			IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		// Null when the selected models share no validation container; the layer shown at that
		// moment then stays as it is.
		ValidationRulePropertySet propertySet = getPropertySet(models);
		if(propertySet == null){
			return;
		}
		propertySet.refresh(models, model, commonParent, isEditableProject);
		// Making the set's parent composite the top control makes the StackLayout show that set
		// and hide the others.
		if (propertySet.getParentComposite() != mainCompositeLayout.topControl) {
			mainCompositeLayout.topControl = propertySet.getParentComposite();
		}
	}

	protected ValidationRulePropertySet getPropertySet(
			List<IMFElement> models) {
		IValidationContainer validationContainer = VRuleHelper
				.getCommonValidationContainer(models);
		if (validationContainer != null) {
			return getPropertySet(validationContainer);
		}
		return null;
	}

    private ValidationRulePropertySet getPropertySet(
			IValidationContainer validationContainer) {
		ValidationRulePropertySet propertySet = propertySets
				.get(validationContainer);
		// Creating a set builds all of its controls at once, so this happens on the first
		// selection of each container.
		if (propertySet == null) {
			propertySet = new ValidationRulePropertySet(validationContainer, getMainComposite(), this);
			propertySets.put(validationContainer, propertySet);
		}
		return propertySet;
	}

	public final List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		ValidationRulePropertySet propertySet = getPropertySet(models);
		if(propertySet == null){
			// No common container means the section offers no items.
			return Collections.emptyList();
		}
		return propertySet.getPropertyItems(models);
	}


	@Override
	protected final String getCustomLabelToolTip(
			AbstractMFPropertyItem abstractPropertyItem, List<IMFElement> models) {
		String descr = null;
		// A null item gives a null tooltip, while a selection with no set gives an empty string.
		if (abstractPropertyItem != null) {
			ValidationRulePropertySet typePropertySet = getPropertySet(models);
			if (typePropertySet == null) {
				return "";
			}
			IValidationProperty validationProperty = typePropertySet
					.getValidationProperty(abstractPropertyItem);
			// The cast expects getDefault to return a WRPropertyDescriptionHelper; the description
			// is looked up through the property mapped to this item.
			descr = ((WRPropertyDescriptionHelper) WRPropertyDescriptionHelper.getDefault())
					.getPropertyDescription(validationProperty);
		}
		return descr;
	}

	@Override
	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return WRPropertyDescriptionHelper.getDefault();
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		IAbstractVRuleElement vRuleElement = (IAbstractVRuleElement)model;
		// Commands are built only for a single non-null element, so an edit with several elements
		// selected returns null and changes nothing.
		if (vRuleElement != null  && isSingleModel) {
			return super.getCommand(propertyId, vRuleElement, value, isSingleModel);
		}
		return null;
	}


	@Override
	protected String getHelpContextId(IMFElement model) {
		String path = VRuleHelper.getSubVRulePath(model);
		// An empty sub-rule path means no help context; "a/b" becomes
		// "com.cyderex.ide.ui.validationrules.a_b".
		if (!"".equals(path)) {
			path = path.replaceAll("/", "_");
			return "com.cyderex.ide.ui.validationrules." + path;
		}
		return  "";

	}

}
