/*
 * Provides a tabbed property sheet section for plugin units that keeps the controls of several
 * unit-type property sets in one composite and shows one of them at a time through a StackLayout.
 * Subclasses choose the property set for the current selection in getPluginUnitTypePropertySet.
 * Refreshing, listing property items and building tooltips all go through that set, and each does
 * nothing or returns an empty result when the set is null. createControls must run before refresh,
 * because refresh changes the StackLayout that createControls builds.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.commands.SetTypeCommand;
import com.cyderex.ide.ui.properties.WRPropertyDescriptionHelper;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Base class for property sections concerning plugin units.
 *
 */
public abstract class AbstractPluginUnitPropertySection<T extends IUnitPropertyHolder> extends MFPropertySection
		implements IBulkSection {

	/**
	 * Exposed to subclasses through getMainComposite. Its StackLayout shows only the child that is
	 * set as topControl.
	 */
	private Composite mainComposite;

	private StackLayout mainCompositeLayout;

	@Override
	public final void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		// Built under the parent that the superclass has already prepared, so property sets can
		// add their composites as stacked children.
		mainComposite = getWidgetFactory().createComposite(parent, SWT.NO_FOCUS);

		mainCompositeLayout = new StackLayout();
		mainComposite.setLayout(mainCompositeLayout);
	}

	protected final Composite getMainComposite() {
		return mainComposite;
	}

	protected final void refresh(
		List<IMFElement> models,
		IMFElement model,
		IMFElement commonParent,
		boolean isEditableProject,
		IMFRootElement rootElement,
		IProject[] referencedProjects) {

		// A null set leaves the currently shown controls and their values as they were.
		AbstractPluginUnitTypePropertySet<T> propertySet = getPluginUnitTypePropertySet(models);

		if (propertySet == null) {
			return;
		}

		propertySet.refresh(models, model, commonParent, isEditableProject);

		// The set's parent composite, not its inner grid, becomes the visible stack child. The
		// layout is only changed when a different set takes over.
		if (propertySet.getParentComposite() != mainCompositeLayout.topControl) {
			mainCompositeLayout.topControl = propertySet.getParentComposite();
		}
	}

	protected abstract AbstractPluginUnitTypePropertySet<T> getPluginUnitTypePropertySet(List<IMFElement> models);

	public final List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		AbstractPluginUnitTypePropertySet<T> propertySet = getPluginUnitTypePropertySet(models);

		if (propertySet == null) {
			return Collections.emptyList();
		}

		return propertySet.getPropertyItems(models);
	}

	/**
	 * Returns null when no item is given and "" when no property set matches the selection.
	 * Otherwise it returns the description of the unit property that the set registered for the
	 * item.
	 */
	protected final String getCustomLabelToolTip(AbstractMFPropertyItem abstractPropertyItem, List<IMFElement> models) {
		String descr = null;

		if (abstractPropertyItem != null) {
			AbstractPluginUnitTypePropertySet<T> typePropertySet = getPluginUnitTypePropertySet(models);

			if (typePropertySet == null) {
				return "";
			}

			// A reverse-map lookup; it yields null for items the set did not register through
			// registerPropertyItem.
			IUnitProperty unitProperty = typePropertySet.getUnitProperty(abstractPropertyItem);

			descr = ((WRPropertyDescriptionHelper) WRPropertyDescriptionHelper.getDefault()).getPropertyDescription(
				unitProperty);
		}
		return descr;
	}

	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return WRPropertyDescriptionHelper.getDefault();
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		if (model == null) {
			return null;
		}

		// For the type property, the value is expected to be a TypePropertyItem.TypeValue. Any
		// other value type fails the cast with ClassCastException.
		if (TypePropertyItem.ID.equals(propertyId)) {
			final TypePropertyItem.TypeValue typeValue = (TypePropertyItem.TypeValue) value;
			return new SetTypeCommand(
				model,
				typeValue.typeAttrName,
				typeValue.subTypeAttrName,
				typeValue.newTypeValue,
				typeValue.newSubTypeValue,
				null);
		}
		// All property ids other than the type id use the superclass command handling.
		return super.getCommand(propertyId, model, value, isSingleModel);
	}
}
