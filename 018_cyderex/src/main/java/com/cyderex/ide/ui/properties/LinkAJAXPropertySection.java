/*
 * Builds and maintains the AJAX tab of a link's property sheet. createControls adds one item per
 * AJAX attribute to a single grid, and refresh reloads each item from the selection and enables it
 * according to its dependencies. The ajaxEnabled switch gates every other item; ajaxOpenWindow
 * further gates the window items, ajaxWindowUseTitle the title items, and ajaxOpenWaitingDialog
 * the dialog items. createControls must run before refresh, because refresh dereferences the item
 * fields that it creates. When the project is not editable, every item is made read-only after the
 * enable pass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.ui.properties.items.ComputedUnitsItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class LinkAJAXPropertySection extends AbstractWebMLPropertySection {

	/**
	 * Master switch: its attribute gates the enabled state of every other item in refresh.
	 */
	private NewBooleanPropertyItem enabledItem;
	/**
	 * Gates the window group together with enabledItem.
	 */
	private NewBooleanPropertyItem openWindowItem;
	private TextFieldPropertyItem windowTitleItem;
	private TextFieldPropertyItem windowWidthItem;
	private TextFieldPropertyItem windowHeightItem;
	private NewBooleanPropertyItem windowResizableItem;
	private NewBooleanPropertyItem windowAutoResizingItem;
	private NewBooleanPropertyItem windowClosableItem;
	private NewBooleanPropertyItem windowMaximizableItem;
	private NewBooleanPropertyItem windowMinimizableItem;
	private NewBooleanPropertyItem windowDraggableItem;
	private NewBooleanPropertyItem windowModalItem;
	private TextFieldPropertyItem windowClassNameItem;
	private NewBooleanPropertyItem closeWindowItem;
	/**
	 * Gates the five waiting dialog items.
	 */
	private NewBooleanPropertyItem openWaitingDialogItem;
	private TextFieldPropertyItem waitingDialogMessageItem;
	private TextFieldPropertyItem waitingDialogMinDurationItem;
	private TextFieldPropertyItem waitingDialogWidthItem;
	private TextFieldPropertyItem waitingDialogHeightItem;
	private TextFieldPropertyItem waitingDialogClassNameItem;
	/**
	 * Gates useLinkLabelAsTitleItem and, through it, windowTitleItem.
	 */
	private NewBooleanPropertyItem useLinkTitleItem;
	private ComboPropertyItem windowShowEffectItem;
	private ComboPropertyItem windowHideEffectItem;
	private NewBooleanPropertyItem showWindowBeforeRequestItem;
	private NewBooleanPropertyItem useLinkLabelAsTitleItem;
	private TextFieldPropertyItem ajaxOnFailureCallbackItem;
	/**
	 * Also enabled only for non-transport links that lie outside any content module.
	 */
	private ComputedUnitsItem computedUnitsItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		// Every item here is built with 2 external editors, the same count the computed-units-only
		// section uses.
		int externalEditorsCount = 2;

		// Items are created in this order, which is also the order in which they appear in the
		// grid, so a new item must be inserted where it should show.
		enabledItem = new NewBooleanPropertyItem("ajaxEnabled", "Enable AJAX", externalEditorsCount);
		enabledItem.createControls(gridComposite, this);

		computedUnitsItem = new ComputedUnitsItem("ajaxComputedUnits", "Computed Units", externalEditorsCount);
		computedUnitsItem.createControls(gridComposite, this);
		
		ajaxOnFailureCallbackItem = new TextFieldPropertyItem("ajaxOnFailureCallback", "On Failure Callback", false, externalEditorsCount);
		ajaxOnFailureCallbackItem.createControls(gridComposite, this);

		openWindowItem = new NewBooleanPropertyItem("ajaxOpenWindow",  "Open Window", externalEditorsCount);
		openWindowItem.createControls(gridComposite, this);

		showWindowBeforeRequestItem = new NewBooleanPropertyItem("ajaxShowWindowBeforeRequest",  "Show Window Before Request", externalEditorsCount);
		showWindowBeforeRequestItem.createControls(gridComposite, this);
		
		closeWindowItem = new NewBooleanPropertyItem("ajaxCloseWindow",  "Close Window", externalEditorsCount);
		closeWindowItem.createControls(gridComposite, this);

		useLinkTitleItem = new NewBooleanPropertyItem("ajaxWindowUseTitle",  "Use Title", externalEditorsCount);
		useLinkTitleItem.createControls(gridComposite, this);

		// Anonymous subclass that overrides only the single-selection state; for all other cases
		// the base item decides.
		useLinkLabelAsTitleItem = new NewBooleanPropertyItem("ajaxWindowUseLinkAsTitle",  "Use Link As Title", externalEditorsCount) {
			// an empty attribute value is shown as checked
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				if ("".equals(model.valueOf("@" + attrName)))
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				// For any other value, including a missing one, the base item decides.
				return super.getSingleState(model, data);
			}
		};
		useLinkLabelAsTitleItem.createControls(gridComposite, this);

		windowTitleItem = new TextFieldPropertyItem("ajaxWindowTitle", "Window Title", false, externalEditorsCount);
		windowTitleItem.createControls(gridComposite, this);

		windowWidthItem = new TextFieldPropertyItem("ajaxWindowWidth", "Window Width", false, externalEditorsCount);
		windowWidthItem.createControls(gridComposite, this);

		windowHeightItem = new TextFieldPropertyItem("ajaxWindowHeight", "Window Height", false, externalEditorsCount);
		windowHeightItem.createControls(gridComposite, this);

		windowResizableItem = new NewBooleanPropertyItem("ajaxWindowResizable",  "Resizable", externalEditorsCount);
		windowResizableItem.createControls(gridComposite, this);

		windowAutoResizingItem = new NewBooleanPropertyItem("ajaxWindowAutoResizing",  "Auto Resizing", externalEditorsCount);
		windowAutoResizingItem.createControls(gridComposite, this);

		windowClosableItem = new NewBooleanPropertyItem("ajaxWindowClosable",  "Closable", externalEditorsCount);
		windowClosableItem.createControls(gridComposite, this);

		windowMaximizableItem = new NewBooleanPropertyItem("ajaxWindowMaximizable",  "Maximizable", externalEditorsCount);
		windowMaximizableItem.createControls(gridComposite, this);

		windowMinimizableItem = new NewBooleanPropertyItem("ajaxWindowMinimizable",  "Minimizable", externalEditorsCount);
		windowMinimizableItem.createControls(gridComposite, this);
		
		windowDraggableItem = new NewBooleanPropertyItem("ajaxWindowDraggable",  "Draggable", externalEditorsCount);
		windowDraggableItem.createControls(gridComposite, this);

		windowModalItem = new NewBooleanPropertyItem("ajaxWindowModal",  "Modal", externalEditorsCount);
		windowModalItem.createControls(gridComposite, this);

		windowClassNameItem = new TextFieldPropertyItem("ajaxWindowClassName", "Class", false, externalEditorsCount);
		windowClassNameItem.createControls(gridComposite, this);
		
		// No entries are set here; fillWindowEffectsItem supplies them on each refresh.
		windowShowEffectItem = new ComboPropertyItem("ajaxWindowShowEffect", "Show Effect", externalEditorsCount, true);
		windowShowEffectItem.createControls(gridComposite, this);
		// Enabled at creation; refresh then sets the real state from enabledWindowGroup.
		windowShowEffectItem.setEnabled(true);

		windowHideEffectItem = new ComboPropertyItem("ajaxWindowHideEffect", "Hide Effect", externalEditorsCount, true);
		windowHideEffectItem.createControls(gridComposite, this);
		windowHideEffectItem.setEnabled(true);

		// The waiting dialog items depend on ajaxOpenWaitingDialog, not on ajaxOpenWindow.
		openWaitingDialogItem = new NewBooleanPropertyItem("ajaxOpenWaitingDialog", "Open Waiting Dialog", externalEditorsCount);
		openWaitingDialogItem.createControls(gridComposite, this);

		waitingDialogMessageItem = new TextFieldPropertyItem("ajaxWaitingDialogMessage", "Dialog Message", false, externalEditorsCount);
		waitingDialogMessageItem.createControls(gridComposite, this);

		waitingDialogMinDurationItem = new TextFieldPropertyItem("ajaxWaitingDialogMinDuration", "Dialog Show Time", false, externalEditorsCount);
		waitingDialogMinDurationItem.createControls(gridComposite, this);

		waitingDialogWidthItem = new TextFieldPropertyItem("ajaxWaitingDialogWidth", "Dialog Width", false, externalEditorsCount);
		waitingDialogWidthItem.createControls(gridComposite, this);

		waitingDialogHeightItem = new TextFieldPropertyItem("ajaxWaitingDialogHeight", "Dialog Height", false, externalEditorsCount);
		waitingDialogHeightItem.createControls(gridComposite, this);

		waitingDialogClassNameItem = new TextFieldPropertyItem("ajaxWaitingDialogClassName", "Dialog Class Name", false, externalEditorsCount);
		waitingDialogClassNameItem.createControls(gridComposite, this);
		
	}

	/**
	 * Each item is refreshed from the selection before its enabled state is set. Every enable flag
	 * is read from model alone, so with several elements selected the dependency state follows
	 * that one element.
	 */
	protected void refresh( List<IMFElement> models,IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {

		// The master switch is refreshed first, and refresh never changes its own enabled state.
		enabledItem.refresh(models,model, commonParent, null);

		// Any value other than exactly "true" disables AJAX, and with it every dependent item.
		boolean enableAJAX = "true".equals(model.valueOf("@ajaxEnabled"));
		
		// Non-null when a ContentModule encloses the link at any depth.
		boolean ctnModInternalLink = model.selectSingleElement("ancestor::ContentModule") != null;
		
		computedUnitsItem.refresh(models,model, commonParent, null);
		// For example, with AJAX on, a type other than "transport" and no enclosing module, the
		// item is enabled; a "transport" link, or one inside a ContentModule, stays disabled.
		computedUnitsItem.setEnabled(enableAJAX && !model.valueOf("@type").equals("transport") && !ctnModInternalLink);
		
		ajaxOnFailureCallbackItem.refresh(models,model, commonParent, null);
		ajaxOnFailureCallbackItem.setEnabled(enableAJAX);
		
		// Open Window depends only on the master switch.
		openWindowItem.refresh(models,model, commonParent, null);
		openWindowItem.setEnabled(enableAJAX);

		// Window items need both flags: ajaxOpenWindow "true" with ajaxEnabled "false" still gives
		// false, so a saved open-window setting stays greyed out while AJAX is off.
		boolean enabledWindowGroup = "true".equals(model.valueOf("@ajaxOpenWindow")) && enableAJAX;
		
		useLinkTitleItem.refresh(models,model, commonParent, null);
		useLinkTitleItem.setEnabled(enabledWindowGroup);
		
		// Third level of gating: the title choices need AJAX on, the window opened, and
		// ajaxWindowUseTitle set to "true".
		boolean useTitle = "true".equals(model.valueOf("@ajaxWindowUseTitle")) && enabledWindowGroup; 
		
		useLinkLabelAsTitleItem.refresh(models,model, commonParent, null);
		useLinkLabelAsTitleItem.setEnabled(useTitle); 
		
		windowTitleItem.refresh(models,model, commonParent, null);
		// Title text is enabled only when the link label is not used as the title. An empty
		// ajaxWindowUseLinkAsTitle is shown as checked and is not "false", so it keeps this field
		// disabled, consistent with the checkbox.
		windowTitleItem.setEnabled(useTitle && "false".equals(model.valueOf("@ajaxWindowUseLinkAsTitle"))); 
		
		windowWidthItem.refresh(models,model, commonParent, null);
		windowWidthItem.setEnabled(enabledWindowGroup); 

		windowHeightItem.refresh(models,model, commonParent, null);
		windowHeightItem.setEnabled(enabledWindowGroup); 
		
		windowResizableItem.refresh(models,model, commonParent, null);
		windowResizableItem.setEnabled(enabledWindowGroup); 
		
		windowAutoResizingItem.refresh(models,model, commonParent, null);
		windowAutoResizingItem.setEnabled(enabledWindowGroup); 

		windowClosableItem.refresh(models,model, commonParent, null);
		windowClosableItem.setEnabled(enabledWindowGroup); 

		windowMaximizableItem.refresh(models,model, commonParent, null);
		windowMaximizableItem.setEnabled(enabledWindowGroup); 

		windowMinimizableItem.refresh(models,model, commonParent, null);
		windowMinimizableItem.setEnabled(enabledWindowGroup); 
		
		windowDraggableItem.refresh(models,model, commonParent, null);
		windowDraggableItem.setEnabled(enabledWindowGroup); 

		windowModalItem.refresh(models,model, commonParent, null);
		windowModalItem.setEnabled(enabledWindowGroup); 

		windowClassNameItem.refresh(models,model, commonParent, null);
		windowClassNameItem.setEnabled(enabledWindowGroup);
		
		// These two follow only ajaxEnabled, not the window flag, although they sit among the
		// window settings in the grid.
		showWindowBeforeRequestItem.refresh(models,model, commonParent, null);
		showWindowBeforeRequestItem.setEnabled(enableAJAX);

		closeWindowItem.refresh(models,model, commonParent, null);
		closeWindowItem.setEnabled(enableAJAX);
			
		// Entries are set before the two combos refresh, so the combos already hold their entries
		// when they read the model value.
		fillWindowEffectsItem(model);
		windowShowEffectItem.refresh(models,model, commonParent, null);
		windowShowEffectItem.setEnabled(enabledWindowGroup);
		windowHideEffectItem.refresh(models,model, commonParent, null);
		windowHideEffectItem.setEnabled(enabledWindowGroup);

		openWaitingDialogItem.refresh(models,model, commonParent, null);
		openWaitingDialogItem.setEnabled(enableAJAX);
		
		// Dialog items need AJAX on and ajaxOpenWaitingDialog set to "true"; the window flags do
		// not affect them.
		boolean enabledopenWaitingDialogGroup = "true".equals(model.valueOf("@ajaxOpenWaitingDialog")) && enableAJAX;
			
		waitingDialogMessageItem.refresh(models,model, commonParent, null);
		waitingDialogMessageItem.setEnabled(enabledopenWaitingDialogGroup); 

		waitingDialogMinDurationItem.refresh(models,model, commonParent, null);
		waitingDialogMinDurationItem.setEnabled(enabledopenWaitingDialogGroup); 
		
		waitingDialogWidthItem.refresh(models,model, commonParent, null);
		waitingDialogWidthItem.setEnabled(enabledopenWaitingDialogGroup); 

		waitingDialogHeightItem.refresh(models,model, commonParent, null);
		waitingDialogHeightItem.setEnabled(enabledopenWaitingDialogGroup); 

		waitingDialogClassNameItem.refresh(models,model, commonParent, null);
		waitingDialogClassNameItem.setEnabled(enabledopenWaitingDialogGroup);

		// Text items are locked with setReadOnly and the boolean and combo items with
		// setEditable(false); this runs after the enable pass and only when the project is not
		// editable.
		if (!isEditableProject){	
			enabledItem.setEditable(false);
			computedUnitsItem.setEditable(false);
			ajaxOnFailureCallbackItem.setReadOnly(true);
			openWindowItem.setEditable(false);
			openWindowItem.setEditable(false);
			useLinkTitleItem.setEditable(false);
			useLinkLabelAsTitleItem.setEditable(false);
			windowTitleItem.setReadOnly(true);
			windowWidthItem.setReadOnly(true);
			windowHeightItem.setReadOnly(true);
			windowResizableItem.setEditable(false);
			windowAutoResizingItem.setEditable(false);
			windowClosableItem.setEditable(false);
			windowMaximizableItem.setEditable(false);
			windowMinimizableItem.setEditable(false);
			windowDraggableItem.setEditable(false);
			windowModalItem.setEditable(false);
			windowClassNameItem.setReadOnly(true);
			windowShowEffectItem.setEditable(false);
			windowHideEffectItem.setEditable(false);
			showWindowBeforeRequestItem.setEditable(false);
			closeWindowItem.setEditable(false);
			openWaitingDialogItem.setEditable(false);
			waitingDialogMessageItem.setReadOnly(true);
			waitingDialogMinDurationItem.setReadOnly(true);
			waitingDialogWidthItem.setReadOnly(true);
			waitingDialogHeightItem.setReadOnly(true);
			waitingDialogClassNameItem.setReadOnly(true);
		}
		
	}
	
	/**
	 * Rebuilds both effect lists. Labels and values are index-aligned, so each label is shown for
	 * the value at the same index.
	 */
	private void fillWindowEffectsItem(IMFElement model) {

		String[] labels = new String[] { "None", "Appear", "BlindDown", "SlideDown", "Grow" };
		String[] values = new String[] { "Element.show", "", "Effect.BlindDown", "Effect.SlideDown", "Effect.Grow" };
		// The third argument is values[1], the empty-valued entry labelled Appear; the hide list
		// passes its empty-valued Fade entry in the same place.
		windowShowEffectItem.setItems(values, labels, values[1], "", "<Undefined>");

		labels = new String[] { "None", "Fade", "BlindUp", "SlideUp", "Shrink" };
		values = new String[] { "Element.hide", "", "Effect.BlindUp", "Effect.SlideUp", "Effect.Shrink" };
		// Same layout as the show list, but None maps to Element.hide instead of Element.show.
		windowHideEffectItem.setItems(values, labels, values[1], "", "<Undefined>");
	}
}
