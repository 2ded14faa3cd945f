/*
 * Builds and refreshes the property sheet for a page inside a hybrid module: id, name, link order,
 * link visibility policy and several boolean flags. createControls creates every item once in a
 * single grid, refresh copies the selected page's values into them and enables or disables each
 * one, and getCommand turns a user edit into a model command. Most items are disabled while the
 * page is the module's content page. Being the content page is stored on the enclosing
 * HybridModule, not on the page, so that flag is read through isContentPage and written to the
 * ancestor.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.commands.SetLandmarkCommand;
import com.cyderex.ide.ui.properties.items.CustomURLValidator;
import com.cyderex.ide.ui.properties.items.LinkOrderPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class HybridModulePagePropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private NewBooleanPropertyItem contentPageItem;
	private NewBooleanPropertyItem landmarkItem;
	private NewBooleanPropertyItem protectedItem;
	private NewBooleanPropertyItem secureItem;
	private NewBooleanPropertyItem localizedItem;
	private NewBooleanPropertyItem ignoreMasterPageItem;
	private LinkOrderPropertyItem linkOrder;
	private ComboPropertyItem visibilityItem;
	private TextFieldPropertyItem customURLNameItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount=1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		linkOrder = new LinkOrderPropertyItem(externalEditorsCount);
		linkOrder.createControls(gridComposite, this);

		visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", externalEditorsCount);
		visibilityItem.createControls(gridComposite, this);
		// The two arrays are parallel: values[i] is the stored attribute value and label[i] its
		// caption, so "always" is shown as Show Always Incoming Links; the leading empty pair
		// gives a blank choice.
		String[] values  = new String[] {"", "hide", "always", "inactive"};
		String[] label  = new String[] {"", "Hide Incoming Links", "Show Always Incoming Links", "Disable Incoming Links"};
		visibilityItem.setItems(values, label, "", "", "");
		registerDefaultErrorIcons(visibilityItem, "Invalid visibility", "");
		
		// The checkbox state comes from isContentPage rather than from an attribute on the page,
		// which matches getCommand: it writes the page id to the HybridModule ancestor, not to the
		// page.
		contentPageItem = new NewBooleanPropertyItem("contentPage", "Content Page", externalEditorsCount) {				
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				if (((IPage)model).isContentPage()){
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		contentPageItem.createControls(gridComposite, this);
		
		landmarkItem = new NewBooleanPropertyItem("landmark", "Landmark", externalEditorsCount);
		landmarkItem.createControls(gridComposite, this);
		
		protectedItem = new NewBooleanPropertyItem("protected", "Protected", externalEditorsCount);
		protectedItem.createControls(gridComposite, this);
		
		secureItem = new NewBooleanPropertyItem("secure", "Secure", externalEditorsCount);
		secureItem.createControls(gridComposite, this);
		
		localizedItem = new NewBooleanPropertyItem("localized", "Localized", externalEditorsCount);
		localizedItem.createControls(gridComposite, this);		
		
		ignoreMasterPageItem = new NewBooleanPropertyItem("ignoreMasterPage", "Ignore Master Page", externalEditorsCount);
		ignoreMasterPageItem.createControls(gridComposite, this);
		
		customURLNameItem = new TextFieldPropertyItem("customURLName", "Custom URL Name", false, externalEditorsCount);
		customURLNameItem.createControls(gridComposite, this);
		customURLNameItem.setPropertyValidator(CustomURLValidator.getDefault());
	}


	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// Unchecked cast, so the section must only be shown for IPage models; isContentPage is
		// read once here and reused below to disable most items.
		IPage page = (IPage)model;
		idItem.refresh(models, model, commonParent, null);		
		nameItem.setText(page.valueOf("@name"));
		boolean isContentPage = page.isContentPage();
		
		linkOrder.refresh(models, page, commonParent, null);
		// Link order needs at least two links to order; for example, one regular Link plus one of
		// type transport gives a count of 1, so the item stays disabled. It is also disabled on a
		// content page.
		linkOrder.setEnabled(page.selectElements("Link[@type != 'transport']").size() > 1 && !isContentPage);
		
		String inheritedValue = WebModelHelper.getLinkVisibilityPolicy(model); 
		// The page's own attribute and the policy inherited through WebModelHelper both go to the
		// combo; when the inherited value is null or empty, StringUtils.defaultIfEmpty substitutes
		// "hide".
		visibilityItem.setText(model.valueOf("@linkVisibilityPolicy"), StringUtils.defaultIfEmpty(inheritedValue, "hide"), "");	
		visibilityItem.setEnabled(!isContentPage);
		
		contentPageItem.refresh(models, model, commonParent, null);
		// Only a page whose direct parent is an IHybridModule gets an enabled content page
		// checkbox.
		contentPageItem.setEnabled(model.getParentElement() instanceof IHybridModule);
		
		landmarkItem.refresh(models, model, commonParent, null);
		landmarkItem.setEnabled(!isContentPage);
		
		secureItem.refresh(models, model, commonParent, null);
		secureItem.setEnabled(!isContentPage);
		
		protectedItem.refresh(models, model, commonParent, null);
		protectedItem.setEnabled(!isContentPage);
		
		localizedItem.refresh(models, model, commonParent, null);
		localizedItem.setEnabled(!isContentPage);
		
		ignoreMasterPageItem.refresh(models, model, commonParent, null);
		ignoreMasterPageItem.setEnabled(!isContentPage);
		
		customURLNameItem.refresh(models, model, commonParent, null);
		
		// Locks every item when the project is not editable; nothing in this block unlocks them
		// for an editable project.
		if (!isEditableProject){
			idItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			contentPageItem.setEditable(false);
			landmarkItem.setEditable(false);
			protectedItem.setEditable(false);
			secureItem.setEditable(false);
			localizedItem.setEditable(false);
			ignoreMasterPageItem.setEditable(false);
			linkOrder.setEditable(false);
			visibilityItem.setEditable(false);
			customURLNameItem.setEditable(false);
		}
		// This runs after the read-only block and depends only on the page not being a content
		// page.
		customURLNameItem.setEnabled(model instanceof IPage && !((IPage)model).isContentPage());
	}
	
	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		// A command is built only for a single non-null selection; a null model or a multi-element
		// selection returns null.
		if (model != null  && isSingleModel) {
			IPage page = (IPage)model;
			if ("landmark".equals(propertyId)) {
				String areaId = page.valueOf("@id");
				// The value must be a Boolean, and a null value would fail on unboxing; the page's
				// own id is passed as the landmark area id.
				boolean valueToSet = (Boolean)value;
				return new SetLandmarkCommand(page, valueToSet, areaId, page.getModelId(), getEditPartViewer());
			} 
			if ("contentPage".equals(propertyId)){				
				// Checking stores this page's id in the contentPage attribute of the HybridModule
				// ancestor, and unchecking stores null; because the module holds one such
				// attribute, checking a page replaces the previous content page.
				String contentPageId = (Boolean)value ? page.valueOf("@id"): null;
				return new SetAttributeCommand(
						page.selectSingleElement("ancestor::HybridModule"), 
						"contentPage", contentPageId, page.getModelId(), getEditPartViewer());
			}
			// Every other property id goes to the superclass's three-argument getCommand.
			return super.getCommand(propertyId, page, value);
		}
		return null;
	}
}
