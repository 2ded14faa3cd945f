/*
 * Edits the main properties of a site view. createControls builds the items in a grid: id, name,
 * home page, landmarks, visibility policy, home flag, protected, secure, localized, custom URL
 * name and running profiles. refresh casts the selection to a site view and loads each item. Some
 * items pull values directly with valueOf, and the others refresh themselves. getCommand turns an
 * edit into a command, with one exception: the home flag is written to the parent element rather
 * than to the view itself.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomURLValidator;
import com.cyderex.ide.ui.properties.items.HomePagePropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarksPropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class SiteViewPropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private HomePagePropertyItem homePageItem;
	private NewBooleanPropertyItem homeSiteViewItem;
	private NewBooleanPropertyItem protectedItem;
	private NewBooleanPropertyItem secureItem;
    private NewBooleanPropertyItem localizedItem;
	private LandmarksPropertyItem landmarksItem;
	private ComboPropertyItem visibilityItem;
	private TextFieldPropertyItem customURLNameItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		homePageItem = new HomePagePropertyItem("Home Page", externalEditorsCount);
		homePageItem.createControls(gridComposite, this);

		landmarksItem = new LandmarksPropertyItem(externalEditorsCount);
		landmarksItem.createControls(gridComposite, this);

		visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", externalEditorsCount);
		visibilityItem.createControls(gridComposite, this);
		// The arrays pair by index; the empty value means no explicit policy is set on this view.
		String values[] = {"", "hide", "always", "inactive"};
		String label[] = {"", "Hide Incoming Links", "Show Always Incoming Links", "Disable Incoming Links"};
		visibilityItem.setItems(
				values, 
				label, 
				"", 
				"",
				""
		);
		// The error icon is registered with the tooltip text "Invalid visibility".
		registerDefaultErrorIcons(visibilityItem, "Invalid visibility", "");

		// getSingleState returns CHECKED only when the model is an ISiteView that reports itself
		// as the home view. Any other model yields UNCHECKED, so this override never produces a
		// third state.
		homeSiteViewItem = new NewBooleanPropertyItem("homeSiteView", "Home", externalEditorsCount) {
	    	protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
	    		if (model instanceof ISiteView) {
		    		ISiteView siteView = (ISiteView) model;
		    		if (siteView.isHomeSiteView()) {
		    			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
		    		}
	    		}
	    		return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
	    };
		homeSiteViewItem.createControls(gridComposite, this);
		
		protectedItem = new NewBooleanPropertyItem("protected", "Protected", externalEditorsCount);
		protectedItem.createControls(gridComposite, this);
		
		secureItem = new NewBooleanPropertyItem("secure", "Secure", externalEditorsCount);
		secureItem.createControls(gridComposite, this);
		
        // The field is declared as NewBooleanPropertyItem, but it holds the inheriting subclass.
        localizedItem = new BooleanInheritingPropertyItem("localized", "Localized", externalEditorsCount);
        localizedItem.createControls(gridComposite, this);
		
		customURLNameItem = new TextFieldPropertyItem("customURLName", "Custom URL Name", false, externalEditorsCount);
    	customURLNameItem.createControls(gridComposite, this);
    	// Text typed into this field is checked by the shared CustomURLValidator instance.
    	customURLNameItem.setPropertyValidator(CustomURLValidator.getDefault());
		
		runningProfilesItem = new RunningProfilesPropertyItem("runningProfiles", "Running Profiles", true, externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// A non-ISiteView selection throws a ClassCastException here, before any item is
		// refreshed.
		ISiteView siteView = (ISiteView) model;
		idItem.refresh(models, siteView, commonParent, null);
		nameItem.setText(siteView.valueOf("@name"));
		homePageItem.refresh(models, siteView, commonParent, null);
		landmarksItem.refresh(models, siteView, commonParent, null);
		// If the helper returns null or an empty string, the inherited value falls back to "hide".
		// For example, with no explicit attribute and no inherited policy, the combo shows an
		// empty own value and "hide" as the inherited value.
		String inheritedValue = WebModelHelper.getLinkVisibilityPolicy(model);
		visibilityItem.setText(
				model.valueOf("@linkVisibilityPolicy"),
				StringUtils.defaultIfEmpty(inheritedValue, "hide"),
				"");
		homeSiteViewItem.refresh(models, siteView, commonParent, null);
		protectedItem.refresh(models, model, commonParent, null);
		secureItem.refresh(models, model, commonParent, null);
		localizedItem.refresh(models, model, commonParent, null);
		customURLNameItem.refresh(models, model, commonParent, null);
		runningProfilesItem.refresh(models, model, commonParent, null);
		// Every item except id and running profiles is locked. Name and custom URL name use
		// setReadOnly; the others use setEditable(false).
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			homePageItem.setEditable(false);
			landmarksItem.setEditable(false);
			visibilityItem.setEditable(false);
			homeSiteViewItem.setEditable(false);
			protectedItem.setEditable(false);
			secureItem.setEditable(false);
			localizedItem.setEditable(false);
			customURLNameItem.setReadOnly(true);
		}		
	}

    @Override
    public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
        // A null model or a multi-selection yields no command.
        if (model != null && isSingleModel) {
            if ("homeSiteView".equals(propertyId)) {
            	// The value must be a non-null Boolean, or the unboxing throws. Checking the flag
            	// stores this view's @id in the parent's homeSiteView attribute; unchecking stores
            	// null. The command then targets the parent element.
            	value = (Boolean) value ? model.valueOf("@id") : null;
            	model = model.getParentElement();
            }
            // All other properties, and the redirected home flag, go to the three-argument
            // getCommand of the superclass.
            return super.getCommand(propertyId, model, value);
        }
        return null;
    }

}
