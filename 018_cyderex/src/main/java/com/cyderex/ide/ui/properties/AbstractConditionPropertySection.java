/*
 * Builds a property section with one ConditionPropertyItem per visibility-condition type and
 * updates them all when the selection changes. createControls first asks getAvailableTypes for the
 * types, then creates an item for each and keeps it in a map keyed by type. refresh reuses that
 * list and map, so it depends on createControls having run first. Subclasses narrow the set of
 * condition rows by overriding getAvailableTypes, and they can adjust how each row is updated by
 * overriding refreshConditionPropertyItem.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.ui.properties.items.ConditionPropertyItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractConditionPropertySection extends
		AbstractWebMLPropertySection {

	/**
	 * Seven types fixed in the static block; the same list instance is returned to every caller of
	 * the default getAvailableTypes.
	 */
	private static final List<VisibilityConditionTypes.Type> AVAILABLE_TYPES;
	private List<VisibilityConditionTypes.Type> types;
	private Map<VisibilityConditionTypes.Type, ConditionPropertyItem> items;

	static {
		AVAILABLE_TYPES = new ArrayList<VisibilityConditionTypes.Type>();
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.GRID);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.CELL);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.ATTRIBUTE);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.FIELD);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.FIELD_DISABLE);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.LINK);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.LINK_DISABLE);
	}
	
	protected List<VisibilityConditionTypes.Type> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}

	@Override
	public final void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The types are read before any widgets exist, and the same list later drives refresh, so
		// both methods walk the types in the same order.
		this.types = getAvailableTypes();
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite gridComposite = this.getWidgetHelper()
				.createMainGridComposite(parent);

		// Every condition item is built with this same count.
		final int externalEditorsCount = 2;
		this.items = new HashMap<VisibilityConditionTypes.Type, ConditionPropertyItem>();
		
		// A null or empty type list from an override gives a section with no rows, and refresh
		// then does nothing.
		if(this.types != null && !this.types.isEmpty()) {
			for (VisibilityConditionTypes.Type type : this.types) {
				final ConditionPropertyItem item = this.createConditionPropertyItem(
						gridComposite, type, externalEditorsCount);
				this.items.put(type, item);
			}
		}
	}

	@Override
	protected final void refresh(final List<IMFElement> models,
			final IMFElement mainModel, IMFElement parentModel,
			final boolean editable, final IMFRootElement webmlRoot,
			final IProject[] otherProjects) {
		if(this.types != null && !this.types.isEmpty()) {
			// One LayoutUtils, built over the main model's root element, is shared by every item
			// in this refresh pass.
			final LayoutUtils layoutUtils = new LayoutUtils(new WRElementRetriever(mainModel.getRootElement()));
			for (VisibilityConditionTypes.Type type : this.types) {
				final ConditionPropertyItem item = this.items.get(type);
				this.refreshConditionPropertyItem(mainModel, item, layoutUtils, editable);
			}
		}
	}

	private final ConditionPropertyItem createConditionPropertyItem(
			final Composite composite, final VisibilityConditionTypes.Type type, final int externalEditorsCount) {
		final ConditionPropertyItem item = new ConditionPropertyItem(type, externalEditorsCount);
		item.createControls(composite, this);
		return item;
	}

	/**
	 * Default update: points the item at the main model and then applies the editable flag;
	 * overrides should keep both steps.
	 */
	protected void refreshConditionPropertyItem(final IMFElement mainModel,
			final ConditionPropertyItem item, final LayoutUtils layoutUtils,
			final boolean editable) {
		item.setModel(mainModel, layoutUtils);
		item.setEditable(editable);
	}

	@Override
	protected String getHelpContextId(final IMFElement model) {
		// A null model yields an empty help id.
		if (model == null) {
			return "";
		}
		String prefix = "";
		// WebProject uses the "WebModel" prefix, giving
		// "com.cyderex.ide.ui.WebModelVisibilityConditionPropertySection".
		if(model.getQName().getName().equals("WebProject")) {
			prefix = "WebModel";
		} else {
			prefix = model.getQName().getName();
		}
		// For a model named "Page" this yields
		// "com.cyderex.ide.ui.PageVisibilityConditionPropertySection".
		return "com.cyderex.ide.ui." + prefix + "VisibilityConditionPropertySection";
	}
}
