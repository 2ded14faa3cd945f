/*
 * Supplies shared builders and one shared refresh for layout property sections. Subclasses call
 * the create methods from their own control setup to choose which items exist, and refresh skips
 * any item field left null. refresh builds one LayoutUtils over the root element and refreshes
 * each created item in a fixed sequence. Last, it calls the abstract refresh overload with that
 * same helper. Combo choices come from the style model, limited to the referenced projects,
 * sorted, and prefixed by an empty entry. For a multi-selection, the explicit common value and the
 * common inherited value are passed to the item separately.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.ui.properties.items.ElementLayoutPropertyItem;
import com.cyderex.ide.ui.properties.items.LayoutUnitConfigurationPropertyItem;
import com.cyderex.ide.ui.properties.items.LinkedResourcesPropertyItem;
import com.cyderex.ide.ui.properties.items.StylePagePropertyItem;
import com.cyderex.ide.ui.properties.items.StylePropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractLayoutPropertySection extends
		AbstractWebMLPropertySection implements IBulkSection {

	private TextFieldPropertyItem labelItem;
	private StylePropertyItem styleItem;
	private TextFieldPropertyItem styleClassItem;
	/**
	 * LinkedHashMap keeps creation order, so refresh visits element-layout items in the order
	 * subclasses created them; each type may have only one item.
	 */
	private final Map<IElementLayout.Type, ElementLayoutPropertyItem> elementLayoutPropertyItems = new LinkedHashMap<IElementLayout.Type, ElementLayoutPropertyItem>();
	private TextFieldPropertyItem unitPropertyItem;
	/**
	 * Same ordering and one-per-type rule as the element-layout map, for style-page items.
	 */
	private final Map<IStylePage.Type, StylePagePropertyItem> stylePagePropertyItems = new LinkedHashMap<IStylePage.Type, StylePagePropertyItem>();
	private LayoutUnitConfigurationPropertyItem configurationItem;
	private LinkedResourcesPropertyItem linkedResourcesItem;

	protected final void createStylePropertyItem(Composite composite,
			int externalEditorsCount) {
		styleItem = new StylePropertyItem("layout:style", "Style",
				externalEditorsCount);
		styleItem.createControls(composite, this);
	}

	protected final void createLabelPropertyItem(Composite composite,
			int externalEditorsCount) {
		labelItem = new TextFieldPropertyItem("label", "Label", false,
				externalEditorsCount);
		labelItem.createControls(composite, this);
	}

	protected final void createStyleClassPropertyItem(Composite composite,
			int externalEditorsCount) {
		styleClassItem = new TextFieldPropertyItem("styleClass",
				"Style Class", false, externalEditorsCount);
		styleClassItem.createControls(composite, this);
	}

	protected final void createUnitPropertyItem(Composite composite,
			int externalEditorsCount) {
		// This item has an empty attribute name; refresh sets its text directly from the owning
		// unit's label.
		unitPropertyItem = new TextFieldPropertyItem("", "Unit", true,
				externalEditorsCount);
		unitPropertyItem.createControls(composite, this);
	}

	protected final void createLinkedResourcesPropertyItem(
			Composite gridComposite, int externalEditorsCount) {
		linkedResourcesItem = new LinkedResourcesPropertyItem(
				"Linked Resources", externalEditorsCount);
		linkedResourcesItem.createControls(gridComposite, this);
	}

	protected final void createElementLayoutPropertyItem(Composite composite,
			IElementLayout.Type type, int externalEditorsCount) {
		ElementLayoutPropertyItem item = new ElementLayoutPropertyItem(type,
				externalEditorsCount);
		item.createControls(composite, this);
		// Assert.isTrue throws if a second item of the same type is created, so each type is
		// created at most once per section.
		Assert.isTrue(!elementLayoutPropertyItems.containsKey(item.type));
		elementLayoutPropertyItems.put(item.type, item);
	}

	protected ElementLayoutPropertyItem getElementLayoutPropertyItem(
			IElementLayout.Type type) {
		return elementLayoutPropertyItems.get(type);
	}

	protected final void createStylePagePropertyItem(Composite composite,
			IStylePage.Type type, int externalEditorsCount) {
		StylePagePropertyItem item = new StylePagePropertyItem(type,
				externalEditorsCount);
		item.createControls(composite, this);
		Assert.isTrue(!stylePagePropertyItems.containsKey(item.type));
		stylePagePropertyItems.put(item.type, item);
	}

	protected final void createLayoutUnitConfigurationPropertyItem(
			Composite composite, int externalEditorsCount) {
		configurationItem = new LayoutUnitConfigurationPropertyItem(
				WRPropertyDescriptionHelper.fixLabel("Unit Configuration"),
				externalEditorsCount);
		configurationItem.createControls(composite, this);
	}

	protected final ComboPropertyItem createAlignPropertyItem(
			Composite composite, int externalEditorsCount) {
		ComboPropertyItem item = new ComboPropertyItem("align",
				WRPropertyDescriptionHelper.fixLabel("Horizontal Align"),
				externalEditorsCount);
		item.createControls(composite, this);
		// Values and labels are parallel arrays; index 0 is the empty choice, meaning no explicit
		// alignment.
		String[] values = new String[] { "", "left", "center", "right",
				"justify", "char" };
		String[] label = new String[] { "", "Left", "Center", "Right",
				"Justify", "Char" };
		item.setItems(values, label, "", "", "");
		// The error text is built from the item's own label, for example "Invalid Horizontal
		// Align" after fixLabel.
		registerDefaultErrorIcons(item, "Invalid " + item.getLabelText(), "");
		return item;
	}

	protected final ComboPropertyItem createVAlignPropertyItem(
			Composite composite, int externalEditorsCount) {
		ComboPropertyItem item = new ComboPropertyItem("valign",
				"Vertical Align", externalEditorsCount);
		item.createControls(composite, this);
		String[] values = new String[] { "", "top", "middle", "bottom",
				"baseline" };
		String[] label = new String[] { "", "Top", "Middle", "Bottom",
				"Baseline" };
		item.setItems(values, label, "", "", "");
		registerDefaultErrorIcons(item, "Invalid " + item.getLabelText(), "");
		return item;
	}

	private final void refreshStyle(List<IMFElement> models,
			LayoutUtils layoutHelper, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Replaces each web project with its web model and drops duplicates while keeping
		// first-seen order; for example [project, itsWebModel] becomes [itsWebModel]. The rebuilt
		// list is local and the caller's list is unchanged.
		List<IMFElement> newModels = Lists.newArrayList();
		if (newModels != null)
			for (IMFElement m : models) {
				if (m instanceof IWebProject) {
					m = ((IWebProject) m).getWebModel();
				}
				if (!newModels.contains(m))
					newModels.add(m);
			}
		models = newModels;
		String commonInheritedStyle = getCommonInheritedStyle(models,
				layoutHelper);
		// This is the explicit common attribute value; the inherited value computed just above is
		// passed separately to the item.
		String style = AbstractWebMLPropertySection.getCommonValue(models,
				"layout:style");
		List<String> styleNames = new ArrayList<String>(StylesPlugin
				.getStyleModel().getStyleProjectNames(referencedProjects));
		Collections.sort(styleNames);
		// The arrays are one longer than the style names; for example names ["b","a"] give values
		// ["", "a", "b"].
		String[] values = new String[styleNames.size() + 1];
		String[] labels = new String[styleNames.size() + 1];
		int i = 0;
		values[i] = "";
		labels[i] = "";
		i++;
		for (String name : styleNames) {
			values[i] = name;
			labels[i] = name;
			i++;
		}
		styleItem.setEnabled(true);
		styleItem.setEditable(isEditableProject);
		styleItem.setItems(values, labels, style, commonInheritedStyle);
	}

	protected static final IUnitType getCommonUnitType(List<IMFElement> models) {
		if (models != null && !models.isEmpty()) {
			IUnitType commonUnitType = null;
			for (IMFElement model : models) {
				IUnit unit = (IUnit) model.getElementById(model
						.valueOf("@unitId"));
				IUnitType unitType = UnitHelper.getUnitType(unit);
				if (commonUnitType == null) {
					commonUnitType = unitType;
					continue;
				}
				if (commonUnitType != unitType) {
					return null;
				}
			}
			return commonUnitType;
		}
		return null;
	}

	/**
	 * Looks up the inherited layout under the lower-cased enum name, so FRAME becomes "frame". A
	 * value is returned only when all elements agree. Once a non-null value is held, any differing
	 * or null value makes the result null. Every element must be an MFElement for the DOM cast.
	 */
	private static final String getCommonInheritedLayoutValue(
			List<IMFElement> models, LayoutUtils layoutHelper,
			IElementLayout.Type type) {
		if (models != null && !models.isEmpty() && layoutHelper != null
				&& type != null) {
			String layoutType = type.name().toLowerCase();
			String commonInheritedValue = null;
			for (IMFElement model : models) {
				String v = layoutHelper.getLayout(
						((MFElement) model).getDOMElement(), layoutType);
				if (commonInheritedValue == null) {
					commonInheritedValue = v;
					continue;
				}
				if (!commonInheritedValue.equals(v)) {
					return null;
				}
			}
			return commonInheritedValue;
		}
		return null;
	}

	/**
	 * Follows the same agreement rule as the layout lookup, using the inherited style of each
	 * element's DOM node.
	 */
	private static final String getCommonInheritedStyle(
			List<IMFElement> models, LayoutUtils layoutHelper) {
		if (models != null && !models.isEmpty() && layoutHelper != null) {
			String commonInheritedValue = null;
			for (IMFElement model : models) {
				String v = layoutHelper.getStyle(((MFElement) model)
						.getDOMElement());
				if (commonInheritedValue == null) {
					commonInheritedValue = v;
					continue;
				}
				if (!commonInheritedValue.equals(v)) {
					return null;
				}
			}
			return commonInheritedValue;
		}
		return null;
	}

	/**
	 * Unlike the layout lookup, type is not checked for null before type.name() is dereferenced,
	 * so callers must pass a non-null type.
	 */
	private static final String getCommonInheritedStylePage(
			List<IMFElement> models, LayoutUtils layoutHelper,
			IStylePage.Type type) {
		if (models != null && !models.isEmpty() && layoutHelper != null) {
			String commonInheritedValue = null;
			for (IMFElement model : models) {
				String v = layoutHelper.getStylePage(
						((MFElement) model).getDOMElement(), type.name()
								.toLowerCase());
				if (commonInheritedValue == null) {
					commonInheritedValue = v;
					continue;
				}
				if (!commonInheritedValue.equals(v)) {
					return null;
				}
			}
			return commonInheritedValue;
		}
		return null;
	}

	private static final void refreshElementLayout(List<IMFElement> models,
			IMFElement model, ElementLayoutPropertyItem item,
			LayoutUtils layoutHelper, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// rootElement must be an IWebProject. The passed models list is changed in place: the root
		// element is removed, and its web model is appended unless already present. Because
		// refresh reuses one list, this change persists for later items, style pages, the owner
		// unit and the subclass hook.
		IWebModel webModel = ((IWebProject) rootElement).getWebModel();
		if (models.contains(rootElement)) {
			models.remove(rootElement);
			if (!models.contains(webModel)) {
				models.add(webModel);
			}
		}
		IElementLayout.Type type = item.type;
		item.setModel(model);
		Class<? extends IMFElement> commonPublicType = getCommonPublicType(models);
		String layoutElement = AbstractWebMLPropertySection.getCommonValue(models, "layout:" + type.getAttributeName());
		String commonInheritedValue = getCommonInheritedLayoutValue(models,
				layoutHelper, type);
		List<String> layoutElementNames = null;
		item.setEnabled(true);
		// Unit layouts depend on the selection's common unit type. If the types are mixed, the
		// combo is disabled, keeps only its empty entry, and shows neither an explicit nor an
		// inherited value.
		if (type.equals(IElementLayout.Type.UNIT)) {
			IUnitType commonUnitType = getCommonUnitType(models);
			item.setUnitType(commonUnitType);
			if (commonUnitType != null) {
				layoutElementNames = new ArrayList<String>(StylesPlugin
						.getStyleModel().getUnitLayoutNames(
								commonUnitType.getName(), referencedProjects));
			} else {
				layoutElementNames = new ArrayList<String>(1);
				item.setEnabled(false);
				layoutElement = null;
				commonInheritedValue = null;
			}
		} else {
			layoutElementNames = new ArrayList<String>(StylesPlugin
					.getStyleModel().getElementLayoutNames(type,
							referencedProjects));
		}
		Collections.sort(layoutElementNames);
		int count = 0;
		// Reserved slots depend on the type. FRAME adds "None". CELL adds "Print Frame" and "None"
		// when the common public type is ICell, ICustomLocation or IGrid. For example, a grid cell
		// with layouts ["x","y"] gives count 5 and values ["", "Print Frame", "None", "x", "y"].
		if (type.equals(IElementLayout.Type.FRAME)) {
			count = layoutElementNames.size() + 2;
		} else if (type.equals(IElementLayout.Type.CELL)
				&& (commonPublicType == ICell.class
						|| commonPublicType == ICustomLocation.class || commonPublicType == IGrid.class)) {
			count = layoutElementNames.size() + 3;
		} else {
			count = layoutElementNames.size() + 1;
		}
		String[] values = new String[count];
		String[] labels = new String[count];
		int i = 0;
		values[i] = "";
		labels[i] = "";
		i++;
		// These branches must mirror the count branches above; otherwise the arrays overflow or
		// keep null slots.
		if (type.equals(IElementLayout.Type.FRAME)) {
			values[1] = "None";
			labels[1] = "None";
			i++;
		} else if (type.equals(IElementLayout.Type.CELL)
				&& (commonPublicType == ICell.class
						|| commonPublicType == ICustomLocation.class || commonPublicType == IGrid.class)) {
			values[1] = "Print Frame";
			labels[1] = "Print Frame";
			i++;
			values[2] = "None";
			labels[2] = "None";
			i++;
		}
		for (String name : layoutElementNames) {
			values[i] = name;
			labels[i] = name;
			i++;
		}
		item.setEditable(isEditableProject);
		item.setItems(values, labels, layoutElement, commonInheritedValue);
		// refreshButtons receives the list after the root-element replacement above.
		item.refreshButtons(models);
	}

	private static final void refreshStylePage(List<IMFElement> models,
			StylePagePropertyItem item, LayoutUtils layoutHelper,
			boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		// Unlike element layouts, this never sets enabled and only turns editing off for a
		// read-only project.
		IStylePage.Type type = item.type;
		String commonStylePage = AbstractWebMLPropertySection.getCommonValue(models, "layout:" + type.getAttributeName());
		String commonInheritedStylePage = getCommonInheritedStylePage(models,
				layoutHelper, type);
		List<String> pageNames = null;
		pageNames = new ArrayList<String>(StylesPlugin.getStyleModel()
				.getStylePageNames(type, referencedProjects));
		Collections.sort(pageNames);
		String[] values = new String[pageNames.size() + 1];
		String[] labels = new String[pageNames.size() + 1];
		int i = 0;
		values[i] = "";
		labels[i] = "";
		i++;
		for (String name : pageNames) {
			values[i] = name;
			labels[i] = name;
			i++;
		}
		if (!isEditableProject) {
			item.setEditable(false);
		}
		// The item receives the explicit common value and the inherited one separately, with an
		// empty first entry for no explicit page.
		item.setItems(values, labels, commonStylePage, commonInheritedStylePage);
	}

	private static final String getCommonOwnerUnit(List<IMFElement> models,
			IMFElement model, Object data) {
		if (model != null) {
			IMFElement parent = model.getParentElement();
			if (parent instanceof ILayoutUnit) {
				return parent.valueOf("@unitId");
			} else {
				return model.valueOf("@unitId");
			}
		}
		if (models != null && !models.isEmpty()) {
			String commonValue = null;
			for (IMFElement m : models) {
				String value = getCommonOwnerUnit(models, m, data);
				if (commonValue == null) {
					commonValue = value;
					continue;
				}
				if (!ObjectUtils.equals(commonValue, value)) {
					return null;
				}
			}
			return commonValue;
		}
		return null;
	}

	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// One helper is built per refresh and shared by every step, including the subclass hook.
		LayoutUtils layoutHelper = new LayoutUtils(new WRElementRetriever(
				rootElement));
		if (styleItem != null) {
			refreshStyle(models, layoutHelper, isEditableProject, rootElement,
					referencedProjects);
		}
		if (labelItem != null) {
			labelItem.refresh(models, model, commonParent, null);
			labelItem.setEnabled(model != null);
			labelItem.setReadOnly(!isEditableProject);
		}
		if (styleClassItem != null) {
			styleClassItem.refresh(models, model, commonParent, null);
			styleClassItem.setEnabled(model != null);
			styleClassItem.setReadOnly(!isEditableProject);
		}
		for (ElementLayoutPropertyItem item : elementLayoutPropertyItems
				.values()) {
			refreshElementLayout(models, model, item, layoutHelper,
					isEditableProject, rootElement, referencedProjects);
		}
		for (StylePagePropertyItem item : stylePagePropertyItems.values()) {
			refreshStylePage(models, item, layoutHelper, isEditableProject,
					rootElement, referencedProjects);
		}
		if (unitPropertyItem != null) {
			// A null id, meaning mixed owners or none, blanks the field; otherwise the id is
			// resolved in the root element and shown through the label provider.
			String commonOwnerUnitId = getCommonOwnerUnit(models, model, null);
			if (commonOwnerUnitId != null) {
				unitPropertyItem.setText(WebMLElementLabelProvider.INSTANCE
						.getText(rootElement.getElementById(
								commonOwnerUnitId)));
			} else {
				unitPropertyItem.setText("");
			}
		}
		if (configurationItem != null) {
			configurationItem.refresh(models, model, commonParent, null);
			configurationItem.setEnabled(model != null);
			if (!isEditableProject) {
				configurationItem.setEditable(false);
			}
		}
		if (linkedResourcesItem != null) {
			linkedResourcesItem.refresh(models, model, commonParent, null);
			linkedResourcesItem.setEnabled(model != null);
			if (!isEditableProject) {
				linkedResourcesItem.setEditable(false);
			}
		}
		// Runs last, after refreshElementLayout may have swapped the root element for its web
		// model in models.
		refresh(models, model, commonParent, isEditableProject, layoutHelper);
	}

	/**
	 * Hook for subclass-specific items, receiving the same LayoutUtils built for this refresh.
	 */
	protected abstract void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper);

}
