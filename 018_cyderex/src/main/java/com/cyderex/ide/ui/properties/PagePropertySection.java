/*
 * Builds the property rows shown for a page element, fills them from the current selection, and
 * turns edits of three page-level flags into model commands. createControls must run first,
 * because it creates every item that refresh and getCommand later use. On each refresh, every item
 * reloads its value from the selection. Rows are then enabled or disabled according to the type of
 * the common parent, and everything is locked when the project is not editable. getCommand handles
 * the landmark, default and home flags itself. Default and home are stored on other elements
 * rather than on the page, so those edits write there; all other properties go to the inherited
 * command builder.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.commands.SetLandmarkCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomURLValidator;
import com.cyderex.ide.ui.properties.items.LinkOrderPropertyItem;
import com.cyderex.ide.ui.properties.items.PageURLFragmentPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * The item fields stay null until createControls runs; after that, each refresh and command
 * request reuses the same item objects.
 */
public class PagePropertySection extends AbstractWebMLPropertySection
		implements IBulkSection {

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private NewBooleanPropertyItem homeItem;
	private NewBooleanPropertyItem landmarkItem;
	private NewBooleanPropertyItem defaultItem;
	private NewBooleanPropertyItem protectedItem;
	private BooleanInheritingPropertyItem secureItem;
	private BooleanInheritingPropertyItem localizedItem;
	private NewBooleanPropertyItem ignoreMasterPageItem;

	private CustomDescriptorPropertyItem customDescriptorItem;
	private LinkOrderPropertyItem linkOrder;
	private ComboPropertyItem visibilityItem;
	private TextFieldPropertyItem customURLNameItem;
	private PageURLFragmentPropertyItem pageURLFragmentItem;

	public PagePropertySection() {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		// This one count is passed to the constructor of every item below, so changing it changes
		// all rows together.
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		linkOrder = new LinkOrderPropertyItem(externalEditorsCount);
		linkOrder.createControls(gridComposite, this);
		visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount);
		visibilityItem.createControls(gridComposite, this);
		// The values and labels arrays are read in parallel, so each value must stay at the same
		// index as its label (for example "hide" pairs with "Hide Incoming Links"). A new policy
		// has to be added to both arrays.
		String[] values = { "", "hide", "always", "inactive" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String[] label = { "", "Hide Incoming Links", "Show Always Incoming Links", "Disable Incoming Links" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		visibilityItem.setItems(values, label, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		registerDefaultErrorIcons(visibilityItem, "Invalid visibility", ""); //$NON-NLS-1$ //$NON-NLS-2$
		homeItem = new NewBooleanPropertyItem("home", "Home", //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount) {

			// The checked state comes from page.isHomePage() rather than from an attribute on the
			// page itself. Any model that is not an IPage always shows as unchecked.
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				if (model instanceof IPage) {
					IPage page = (IPage) model;
					if (page.isHomePage()) {
						return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
					}
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		homeItem.createControls(gridComposite, this);
		landmarkItem = new NewBooleanPropertyItem("landmark", "Landmark", //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount);
		landmarkItem.createControls(gridComposite, this);
		defaultItem = new NewBooleanPropertyItem("default", "Default", //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount) {
			// This mirrors the home row: the state comes from page.isDefaultPage(), and non-page
			// models show as unchecked.
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				if (model instanceof IPage) {
					IPage page = (IPage) model;
					if (page.isDefaultPage()) {
						return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
					}
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		defaultItem.createControls(gridComposite, this);
		protectedItem = new NewBooleanPropertyItem("protected", "Protected", //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount);
		protectedItem.createControls(gridComposite, this);
		secureItem = new BooleanInheritingPropertyItem("secure", "Secure", //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount);
		secureItem.createControls(gridComposite, this);
		localizedItem = new BooleanInheritingPropertyItem("localized", //$NON-NLS-1$
				"Localized", externalEditorsCount); //$NON-NLS-1$
		localizedItem.createControls(gridComposite, this);
		ignoreMasterPageItem = new NewBooleanPropertyItem("ignoreMasterPage", //$NON-NLS-1$
				"Ignore Master Page", externalEditorsCount); //$NON-NLS-1$
		ignoreMasterPageItem.createControls(gridComposite, this);
		customDescriptorItem = new CustomDescriptorPropertyItem(
				"customDescriptor", "Custom Descriptor", externalEditorsCount); //$NON-NLS-1$ //$NON-NLS-2$
		customDescriptorItem.createControls(gridComposite, this);
		customURLNameItem = new TextFieldPropertyItem("customURLName", //$NON-NLS-1$
				"Custom URL Name", false, externalEditorsCount); //$NON-NLS-1$
		customURLNameItem.createControls(gridComposite, this);
		// Text typed into the custom URL name row goes through the shared CustomURLValidator
		// instance before it is accepted.
		customURLNameItem.setPropertyValidator(CustomURLValidator.getDefault());

		pageURLFragmentItem = new PageURLFragmentPropertyItem(
				externalEditorsCount, "URL Fragment", "Choose URL Fragment", ""); //$NON-NLS-1$ //$NON-NLS-2$
		pageURLFragmentItem.createControls(gridComposite, this);
	}

	/**
	 * The steps run in a fixed order: each item reloads from the selection, then rows are enabled
	 * or disabled by parent type, and finally everything is locked if the project is not editable.
	 * When model is null, most rows are disabled. Protected and ignore-master-page stay enabled in
	 * the Area, HybridModule and plain-parent branches.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		linkOrder.refresh(models, model, commonParent, null);
		// Reordering only makes sense with at least two non-transport Link children. For example,
		// two navigation links plus one transport link gives 2 > 1, so the row is enabled; a
		// single link leaves it disabled.
		linkOrder.setEnabled(model != null
				&& model.selectElements("Link[@type != 'transport']").size() > 1); //$NON-NLS-1$
		homeItem.refresh(models, model, commonParent, null);
		landmarkItem.refresh(models, model, commonParent, null);
		defaultItem.refresh(models, model, commonParent, null);
		secureItem.refresh(models, model, commonParent, null);
		protectedItem.refresh(models, model, commonParent, null);
		localizedItem.refresh(models, model, commonParent, null);
		ignoreMasterPageItem.refresh(models, model, commonParent, null);
		customDescriptorItem.refresh(models, model, commonParent, null);
		customURLNameItem.refresh(models, model, commonParent, null);
		pageURLFragmentItem.refresh(models, model, commonParent, null);
		landmarkItem.setEnabled(true);
		// With no model, the visibility combo is blanked and disabled. Otherwise it shows the
		// element's own @linkVisibilityPolicy together with the inherited policy. defaultIfEmpty
		// turns both a null and an empty inherited value into "hide".
		if (model == null) {
			visibilityItem.setText("", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			visibilityItem.setEnabled(false);
		} else {
			String inheritedValue = WebModelHelper
					.getLinkVisibilityPolicy(model);
			visibilityItem.setText(model.valueOf("@linkVisibilityPolicy"), //$NON-NLS-1$
					StringUtils.defaultIfEmpty(inheritedValue, "hide"), ""); //$NON-NLS-1$ //$NON-NLS-2$
			visibilityItem.setEnabled(true);
		}
		// The branches are tested in order, so an element that matches more than one of these
		// interfaces gets the settings of the first branch it matches.
		if (commonParent instanceof IArea) {
			homeItem.setEnabled(model != null);
			defaultItem.setEnabled(model != null);
			landmarkItem.setEnabled(model != null);
			secureItem.setEnabled(model != null);
			protectedItem.setEnabled(true);
			localizedItem.setEnabled(model != null);
			ignoreMasterPageItem.setEnabled(true);
			customDescriptorItem.setEnabled(model != null);
			customURLNameItem.setEnabled(model != null);
		} else if (commonParent instanceof IHybridModule) {
			homeItem.setEnabled(false);
			defaultItem.setEnabled(false);
			landmarkItem.setEnabled(false);
			secureItem.setEnabled(model != null);
			protectedItem.setEnabled(true);
			localizedItem.setEnabled(model != null);
			ignoreMasterPageItem.setEnabled(true);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		} else if (commonParent instanceof IAlternative) {
			homeItem.setEnabled(false);
			defaultItem.setEnabled(model != null);
			landmarkItem.setEnabled(false);
			secureItem.setEnabled(false);
			protectedItem.setEnabled(!belongToModule(model, IContentModule.class));
			localizedItem.setEnabled(false);
			ignoreMasterPageItem.setEnabled(false);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		} else if (commonParent instanceof IAbstractPage) {
			homeItem.setEnabled(false);
			defaultItem.setEnabled(false);
			landmarkItem.setEnabled(false);
			secureItem.setEnabled(false);
			protectedItem.setEnabled(false);
			localizedItem.setEnabled(false);
			ignoreMasterPageItem.setEnabled(false);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		} else if (commonParent != null) {
			homeItem.setEnabled(model != null);
			defaultItem.setEnabled(false);
			landmarkItem.setEnabled(model != null);
			secureItem.setEnabled(model != null);
			protectedItem.setEnabled(true);
			localizedItem.setEnabled(model != null);
			ignoreMasterPageItem.setEnabled(true);
			customDescriptorItem.setEnabled(model != null);
			customURLNameItem.setEnabled(model != null);
		} else {
			homeItem.setEnabled(false);
			defaultItem.setEnabled(false);
			landmarkItem.setEnabled(false);
			secureItem.setEnabled(false);
			protectedItem.setEnabled(false);
			localizedItem.setEnabled(false);
			ignoreMasterPageItem.setEnabled(false);
			customDescriptorItem.setEnabled(false);
			customURLNameItem.setEnabled(false);
		}
		// Id, name and custom URL name are locked through setReadOnly, and the remaining items
		// through setEditable(false). Nothing in this method switches them back when the project
		// is editable.
		if (!isEditableProject) {
			idItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			homeItem.setEditable(false);
			landmarkItem.setEditable(false);
			defaultItem.setEditable(false);
			protectedItem.setEditable(false);
			secureItem.setEditable(false);
			localizedItem.setEditable(false);
			ignoreMasterPageItem.setEditable(false);
			customDescriptorItem.setEditable(false);
			linkOrder.setEditable(false);
			visibilityItem.setEditable(false);
			customURLNameItem.setReadOnly(true);
			pageURLFragmentItem.setEditable(false);
		}
	}

	/**
	 * A null model yields no command. The value for the three flags handled here must be a
	 * Boolean, because it is cast without a check. Any other property is passed to the inherited
	 * builder, and isSingleModel is dropped on that call.
	 */
	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value,
			boolean isSingleModel) {
		if (model == null) {
			return null;
		}
		if ("landmark".equals(propertyId)) { //$NON-NLS-1$
			// The element's own @id goes to SetLandmarkCommand together with the new flag and the
			// model id.
			String areaId = model.valueOf("@id"); //$NON-NLS-1$
			boolean valueToSet = ((Boolean) value).booleanValue();
			return new SetLandmarkCommand(model, valueToSet, areaId, model
					.getModelId(), getEditPartViewer());
		}

		// The default flag lives on the parent element. Checking it on a page with id "page3" sets
		// the parent's defaultPage to "page3" and clears defaultArea. Unchecking it writes null to
		// both attributes.
		if ("default".equals(propertyId)) { //$NON-NLS-1$
			String pageId = ((Boolean) value).booleanValue() ? model.valueOf("@id") : null; //$NON-NLS-1$
			Command cmd = new SetAttributePairCommand(model.getParentElement(),
					"defaultPage", "defaultArea", pageId, null, model //$NON-NLS-1$ //$NON-NLS-2$
							.getModelId(), getEditPartViewer());
			cmd.setLabel("Change Default Page"); //$NON-NLS-1$
			return cmd;
		}

		// The home flag is written to the homePage attribute of the nearest SiteView ancestor.
		// Checking it stores the page's @id there, and unchecking it stores null.
		if ("home".equals(propertyId)) { //$NON-NLS-1$
			String pageId = ((Boolean) value).booleanValue() ? model.valueOf("@id") : null; //$NON-NLS-1$
			return new SetAttributeCommand(model
					.selectSingleElement("ancestor::SiteView"), "homePage", //$NON-NLS-1$ //$NON-NLS-2$
					pageId, model.getModelId(), getEditPartViewer());
		}
		return super.getCommand(propertyId, model, value);
	}

}
