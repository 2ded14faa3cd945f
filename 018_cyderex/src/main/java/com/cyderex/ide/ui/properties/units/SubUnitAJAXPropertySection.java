/*
 * Builds and refreshes a property-sheet section with three groups of editors for a sub-unit's AJAX
 * settings: events, autocompletion and an upload page. createControls builds every item once, in a
 * fixed order, on one grid composite. refresh then reloads each item from the selected model. It
 * turns each group's on/off switch on only when the sub-unit type supports that feature. The rest
 * of a group is enabled only when the model's matching attribute is also "true". The item fields
 * are the state both methods share, so createControls must run before refresh.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.SubUnitClipboardHandler;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.properties.items.OutgoingNoTransportLinkPropertyItem;
import com.cyderex.ide.ui.properties.items.PagePropertyItem;
import com.cyderex.ide.ui.properties.items.WebMLIdRefByXPathPropertyItem;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Property section for the SubUnit AJAX page.
 * 
 */
public final class SubUnitAJAXPropertySection extends AbstractWebMLPropertySection {

	// Event
	private NewBooleanPropertyItem eventEnabledItem;
	/**
	 * Its options are set again on every refresh by fillEventTypeItem.
	 */
	private ComboPropertyItem eventTypeItem;
	private OutgoingNoTransportLinkPropertyItem eventLinkItem;
	private NewBooleanPropertyItem eventIndicatorItem;
	private NewBooleanPropertyItem eventAlwaysFireItem;
	// Autocompletion
	private NewBooleanPropertyItem autocompleteEnabledItem;
	private ComboPropertyItem autocompleteTypeItem;
	private OutgoingNoTransportLinkPropertyItem autocompleteLinkItem;
	/**
	 * Its XPath depends on the selected model and is reset on every refresh before the item
	 * reloads.
	 */
	private WebMLIdRefByXPathPropertyItem autocompleteDependingItem;
	private NewBooleanPropertyItem autocompleteIndicatorItem;
	private TextFieldPropertyItem autocompleteTokensItem;
	private TextFieldPropertyItem autocompleteMinCharsItem;
	private TextFieldPropertyItem autocompleteUpdateElementItem;
	private TextFieldPropertyItem autocompleteAfterUpdateElementItem;
	// Upload page
	private NewBooleanPropertyItem ajaxUploadEnabledItem;
	/**
	 * Picks the page used for the AJAX upload; the width and height fields below belong to the
	 * same group.
	 */
	private PagePropertyItem ajaxUploadPageItem;
	private TextFieldPropertyItem ajaxUploadPageWidthItem;
	private TextFieldPropertyItem ajaxUploadPageHeightItem;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls
	 * (org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.
	 * properties.tabbed.TabbedPropertySheetPage)
	 */
	public final void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// The same value goes to every item built below, so all rows are created with the same
		// number of external editors.
		int externalEditorsCount = 3;
		// Event
		eventEnabledItem = new NewBooleanPropertyItem("ajaxEventEnabled",
				"Enable Event", externalEditorsCount);
		eventEnabledItem.createControls(gridComposite, this);
		eventTypeItem = new ComboPropertyItem("ajaxEventType", "Event Type",
				externalEditorsCount, true);
		eventTypeItem.createControls(gridComposite, this);
		// Shows the default error icon with the message "Invalid value" when the combo holds a
		// value it does not accept.
		registerDefaultErrorIcons(eventTypeItem, "Invalid value", "");
		eventTypeItem.setEnabled(true);
		eventLinkItem = new OutgoingNoTransportLinkPropertyItem(
				"ajaxEventLink", "Event Link", externalEditorsCount);
		eventLinkItem.createControls(gridComposite, this);
		eventIndicatorItem = new NewBooleanPropertyItem("ajaxEventIndicator",
				"Event Indicator", externalEditorsCount);
		eventIndicatorItem.createControls(gridComposite, this);
		eventAlwaysFireItem = new NewBooleanPropertyItem("ajaxEventAlwaysFire",
				"Always Fire Event", externalEditorsCount);
		eventAlwaysFireItem.createControls(gridComposite, this);
		// Autocompletion
		autocompleteEnabledItem = new NewBooleanPropertyItem(
				"ajaxAutocompleteEnabled", "Enable Autocompletion",
				externalEditorsCount);
		autocompleteEnabledItem.createControls(gridComposite, this);
		autocompleteTypeItem = new ComboPropertyItem("ajaxAutocompleteType",
				"Autocompletion Type", externalEditorsCount, true);
		autocompleteTypeItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(autocompleteTypeItem, "Invalid value", "");
		// Labels and values pair by index. "Normal" stores the empty string and "Selection Field"
		// stores "selectionField", so the two arrays must keep the same length and order.
		String[] autocompleteTypeLabels = { "Normal", "Selection Field" };
		String[] autocompleteTypeValues = { "", "selectionField" };
		// The default is autocompleteTypeValues[0], the empty string, which is the value that
		// "Normal" stands for.
		autocompleteTypeItem.setItems(autocompleteTypeValues,
				autocompleteTypeLabels, autocompleteTypeValues[0], "",
				"<Undefined>");
		// This only sets the state at creation; refresh replaces it with the result of the group
		// check.
		autocompleteTypeItem.setEnabled(true);
		autocompleteLinkItem = new OutgoingNoTransportLinkPropertyItem(
				"ajaxAutocompleteLink", "Autocompletion Link",
				externalEditorsCount);
		autocompleteLinkItem.createControls(gridComposite, this);
		autocompleteDependingItem = new WebMLIdRefByXPathPropertyItem(
				"ajaxAutocompleteDepending", "Depends on Field",
				"Depends on field Selection", "Choose Depends on field:",
				externalEditorsCount);
		autocompleteDependingItem.createControls(gridComposite, this);
		autocompleteIndicatorItem = new NewBooleanPropertyItem(
				"ajaxAutocompleteIndicator", "Autocomplete Indicator",
				externalEditorsCount);
		autocompleteIndicatorItem.createControls(gridComposite, this);
		autocompleteTokensItem = new TextFieldPropertyItem(
				"ajaxAutocompleteTokens", "Autocomplete Tokens", false,
				externalEditorsCount);
		autocompleteTokensItem.createControls(gridComposite, this);
		autocompleteMinCharsItem = new TextFieldPropertyItem(
				"ajaxAutocompleteMinChars", "Autocomplete Min Chars", false,
				externalEditorsCount);
		autocompleteMinCharsItem.createControls(gridComposite, this);
		autocompleteUpdateElementItem = new TextFieldPropertyItem(
				"ajaxAutocompleteUpdateElement", "Autoc. Update Callback",
				false, externalEditorsCount);
		autocompleteUpdateElementItem.createControls(gridComposite, this);
		autocompleteAfterUpdateElementItem = new TextFieldPropertyItem(
				"ajaxAutocompleteAfterUpdateElement",
				"Autoc. After Update Callback", false, externalEditorsCount);
		autocompleteAfterUpdateElementItem.createControls(gridComposite, this);
		// Upload page
		ajaxUploadEnabledItem = new NewBooleanPropertyItem(
				"ajaxUploadEnabled", "Upload Enabled", externalEditorsCount);
		ajaxUploadEnabledItem.createControls(gridComposite, this);
		// Uses the same page image for both image arguments, with "Jump to Page" as the action
		// label.
		ajaxUploadPageItem = new PagePropertyItem("ajaxUploadPage",
				"Upload Page", true, false, false, externalEditorsCount,
				"Jump to Page", WebMLImages.get(WebMLImages.Key.PAGE),
				WebMLImages.get(WebMLImages.Key.PAGE));
		ajaxUploadPageItem.createControls(gridComposite, this);
		ajaxUploadPageWidthItem = new TextFieldPropertyItem(
				"ajaxUploadPageWidth", "Upload Page Width", false,
				externalEditorsCount);
		ajaxUploadPageWidthItem.createControls(gridComposite, this);
		ajaxUploadPageHeightItem = new TextFieldPropertyItem(
				"ajaxUploadPageHeight", "Upload Page Height", false,
				externalEditorsCount);
		ajaxUploadPageHeightItem.createControls(gridComposite, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#refresh(
	 * java.util.List, com.cyderex.commons.mf.IMFElement,
	 * com.cyderex.commons.mf.IMFElement, boolean,
	 * com.cyderex.commons.mf.IMFRootElement,
	 * org.eclipse.core.resources.IProject[])
	 */
	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// All three flags start false. If the model is not an ISubUnit, every switch and group
		// stays disabled.
		boolean enableEvents = false;
		boolean enableAutocomplete = false;
		boolean enableUpload = false;
		if (model instanceof ISubUnit) {
			ISubUnitType subUnitType = UnitHelper
					.getSubUnitType((ISubUnit) model);
			// What the sub-unit type supports decides whether each group's switch can be used at
			// all.
			enableEvents = subUnitType.isEnableAjaxEvents();
			enableAutocomplete = subUnitType.isEnableAjaxAutocomplete();
			enableUpload = subUnitType.isEnableAjaxUpload();
		}
		// Event
		eventEnabledItem.refresh(models, model, commonParent, null);
		// The switch depends only on what the type supports. This lets the user turn a group on
		// even while its other items are disabled.
		eventEnabledItem.setEnabled(enableEvents);
		// Only the exact string "true" counts. For example, if the type allows events but the
		// attribute is missing or "false", the result is false and the four event items below are
		// disabled.
		boolean enabledEventsGroup = "true".equals(model
				.valueOf("@ajaxEventEnabled"))
				&& enableEvents;
		// The option list is set before refresh, so the refresh checks the stored value against
		// the current list.
		fillEventTypeItem(model);
		eventTypeItem.refresh(models, model, commonParent, null);
		eventTypeItem.setEnabled(enabledEventsGroup);
		eventLinkItem.refresh(models, model, commonParent, null);
		eventLinkItem.setEnabled(enabledEventsGroup);
		eventIndicatorItem.refresh(models, model, commonParent, null);
		eventIndicatorItem.setEnabled(enabledEventsGroup);
		eventAlwaysFireItem.refresh(models, model, commonParent, null);
		eventAlwaysFireItem.setEnabled(enabledEventsGroup);
		// Autocompletion
		autocompleteEnabledItem.refresh(models, model, commonParent, null);
		autocompleteEnabledItem.setEnabled(enableAutocomplete);
		boolean enabledAutocompleteGroup = "true".equals(model
				.valueOf("@ajaxAutocompleteEnabled"))
				&& enableAutocomplete;
		autocompleteTypeItem.refresh(models, model, commonParent, null);
		autocompleteTypeItem.setEnabled(enabledAutocompleteGroup);
		autocompleteLinkItem.refresh(models, model, commonParent, null);
		autocompleteLinkItem.setEnabled(enabledAutocompleteGroup);
		// The XPath is set before the item refreshes, so the refresh uses the candidates that fit
		// this model.
		autocompleteDependingItem
				.setXPath(SubUnitClipboardHandler
						.getAjaxAutocompleteDependingXPath(model));
		autocompleteDependingItem.refresh(models, model, commonParent, null);
		autocompleteDependingItem.setEnabled(enabledAutocompleteGroup);
		autocompleteIndicatorItem.refresh(models, model, commonParent, null);
		autocompleteIndicatorItem.setEnabled(enabledAutocompleteGroup);
		autocompleteTokensItem.refresh(models, model, commonParent, null);
		autocompleteTokensItem.setEnabled(enabledAutocompleteGroup);
		autocompleteMinCharsItem.refresh(models, model, commonParent, null);
		autocompleteMinCharsItem.setEnabled(enabledAutocompleteGroup);
		autocompleteUpdateElementItem.refresh(models, model, commonParent, null);
		autocompleteUpdateElementItem.setEnabled(enabledAutocompleteGroup);
		autocompleteAfterUpdateElementItem.refresh(models, model, commonParent, null);
		autocompleteAfterUpdateElementItem.setEnabled(enabledAutocompleteGroup);
		// Upload page
		ajaxUploadEnabledItem.refresh(models, model, commonParent, null);
		ajaxUploadEnabledItem.setEnabled(enableUpload);
		// Same rule as the other groups: the upload items are enabled only if the type allows
		// upload and the attribute is exactly "true".
		boolean enabledUploadGroup = "true".equals(model
				.valueOf("@ajaxUploadEnabled"))
				&& enableUpload;
		ajaxUploadPageItem.refresh(models, model, commonParent, null);
		ajaxUploadPageItem.setEnabled(enabledUploadGroup);
		ajaxUploadPageWidthItem.refresh(models, model, commonParent, null);
		ajaxUploadPageWidthItem.setEnabled(enabledUploadGroup);
		ajaxUploadPageHeightItem.refresh(models, model, commonParent, null);
		ajaxUploadPageHeightItem.setEnabled(enabledUploadGroup);
		// Locking runs after all the setEnabled calls. Text fields are locked with setReadOnly;
		// boolean, combo, link and page items use setEditable.
		if (!isEditableProject) {
			eventEnabledItem.setEditable(false);
			eventTypeItem.setEditable(false);
			eventLinkItem.setEditable(false);
			eventIndicatorItem.setEditable(false);
			eventAlwaysFireItem.setEditable(false);
			autocompleteEnabledItem.setEditable(false);
			autocompleteTypeItem.setEditable(false);
			autocompleteLinkItem.setEditable(false);
			autocompleteDependingItem.setEditable(false);
			autocompleteIndicatorItem.setEditable(false);
			autocompleteTokensItem.setReadOnly(true);
			autocompleteMinCharsItem.setReadOnly(true);
			autocompleteUpdateElementItem.setReadOnly(true);
			autocompleteAfterUpdateElementItem.setReadOnly(true);
			ajaxUploadEnabledItem.setEditable(false);
			ajaxUploadPageItem.setEditable(false);
			ajaxUploadPageWidthItem.setReadOnly(true);
			ajaxUploadPageHeightItem.setReadOnly(true);
		}
	}

	/**
	 * Labels and values pair by index. "On Change" stores the empty string, which is also the
	 * default passed to setItems, so an unset attribute shows as "On Change".
	 */
	private void fillEventTypeItem(IMFElement model) {
		String[] eventTypeLabels = { "On Change", "On Blur", "On Focus",
				"On Keypress", "On KeyUp" };
		String[] eventTypeValues = { "", "blur", "focus", "keypress", "keyup" };
		eventTypeItem.setItems(eventTypeValues, eventTypeLabels,
				eventTypeValues[0], "", "<Undefined>");
	}

    /**
     * Fields, selection fields and multi-selection fields share one help context. Every other
     * sub-unit type falls back to the inherited help id.
     */
    @Override
    protected String getHelpContextId(IMFElement model) {
    	// Casts without checking, so the model must be an ISubUnit. Comparing the element name
    	// with equals means the help id depends on that name's exact spelling.
    	String subType = UnitHelper.getSubUnitType((ISubUnit) model).getElementName();
    	if (subType.equals("Field") || subType.equals("SelectionField") || subType.equals("MultiSelectionField")) //TODO: generalize
            return "com.cyderex.ide.ui.FieldsAJAXPropertySection";
    	
        return super.getHelpContextId(model);
    }

}
