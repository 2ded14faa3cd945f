/*
 * Lets the user pick a validation rule for the selected model element and attach it. run resolves
 * the element and builds search criteria from it. getValidationRule fetches the matching rules and
 * adjusts the list according to whether old-style rules are enabled for the element's root. It
 * then shows the list in a single-selection filtered dialog. A chosen old-style rule is handed
 * back to the AddOldValidationRuleAction that produced it. Any other choice becomes an
 * AddVRuleCommand executed on the editor's command stack. Enablement is delegated entirely to
 * AddVRuleCommand.calculateEnabled.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.eclipse.ui.dialogs.FilteredListSelectionDialogBuilder;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.ui.commands.AddVRuleCommand;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

public final class AddVRuleAction extends LazySelectionAction {

	public AddVRuleAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		setImageDescriptor(ValidationImage.VALIDATION_RULE.getDescriptor());
	}
	
	/**
	 * Returns null when the element has no unit property holder, which differs from an empty list.
	 * Otherwise it creates one action for each sub-unit type that is not an ISelector and whose
	 * element name is in OLD_VALIDATION_RULE_TAGS. Each action gets a selection holding just this
	 * model element, so running it later acts on that element.
	 */
	private final List<AddOldValidationRuleAction> getAddOldValidationRuleAction(IMFElement model) {
	    IUnitPropertyHolder unitPropertyHolder = UnitHelper.getUnitPropertyHolder(model);
	    if (unitPropertyHolder == null) { return null; }
	    List<AddOldValidationRuleAction> actions = Lists.newArrayList();
	    for (ISubUnitType subUnitType : unitPropertyHolder.getSubUnitTypes()) {
	      if (! (subUnitType instanceof ISelector) && AddOldValidationRuleAction.OLD_VALIDATION_RULE_TAGS.contains(subUnitType.getElementName())) {
	        AddOldValidationRuleAction addOldValidationRuleAction = new AddOldValidationRuleAction(getWorkbenchPart(), subUnitType);
	        addOldValidationRuleAction.setSelection(new StructuredSelection(model));
	        actions.add(addOldValidationRuleAction);
	      }
	    }
	    return actions;
	}

	@SuppressWarnings("restriction")
    private final IValidationRule getValidationRule(ValidationSearchCriteria validationSearchCriteria, IMFElement model) {
		ILabelProvider labelProvider = ComponentsViewers.LABEL_PROVIDER;
		// The rules are copied into a new mutable list so entries can be removed or appended below
		// without altering what findValidationRules returned.
		List<IValidationRule> validationRules = Lists.newArrayList(ComponentsCore.getDefault().findValidationRules(validationSearchCriteria));
		boolean enableOldFrameWork = AddOldValidationRuleAction.enableOldValidationRules(model.getRootElement());
		// With old rules disabled, rules whose name is in NEW_OLD_CUSTOM_VALIDATION_RULE_TAGS are
		// hidden. They are removed through the iterator to avoid a
		// ConcurrentModificationException.
		if (! enableOldFrameWork) {
		    for (Iterator<IValidationRule> iterator = validationRules.iterator(); iterator.hasNext(); ) {
		        IValidationRule vRule = iterator.next();
		        if (AddOldValidationRuleAction.NEW_OLD_CUSTOM_VALIDATION_RULE_TAGS.contains(vRule.getName())) {
		            iterator.remove();
		        }
		    }
		} else {
		    List<AddOldValidationRuleAction> oldActions = getAddOldValidationRuleAction(model);
		    // A null list, meaning there is no property holder, adds nothing, and actions without
		    // an old rule are skipped.
		    if (oldActions != null && !oldActions.isEmpty()) {
		        for (AddOldValidationRuleAction addOldValidationRuleAction : oldActions) {
		            if (addOldValidationRuleAction != null && addOldValidationRuleAction.oldValidationRule != null) {
		                validationRules.add(addOldValidationRuleAction.oldValidationRule);
		            }
		        }
		    }
		}
		// An empty list shows an information message and returns null, so run stops without
		// creating a command.
		if (validationRules.isEmpty()) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), getText(), "No available validation rule found.");
			return null;
		}
		FilteredItemsSelectionDialog dialog = new FilteredListSelectionDialogBuilder()
				.shell(Workbenches.getActiveShell()).title("Select Validation Rule")
				.singleSelection().items(validationRules)
				.listLabelProvider(labelProvider)
				.detailsLabelProvider(labelProvider).build();
		if (dialog.open() != Window.OK)
			return null;
		Object[] result = dialog.getResult();
		// Cancel, a null result or a first entry that is not an IValidationRule all yield null.
		// The contains check additionally rejects anything that was not among the offered rules.
		if (result == null || !(result[0] instanceof IValidationRule))
			return null;
		IValidationRule validationRule = (IValidationRule) result[0];
		if (!validationRules.contains(validationRule))
			return null;
		return validationRule;
	}

	public void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (model == null)
			return;
		ValidationSearchCriteria validationSearchCriteria = VRuleHelper
				.buildValidationSearchCriteria(model);
		IValidationRule validationRule = getValidationRule(
				validationSearchCriteria, model);
		if (validationRule == null)
			return;
		// Old-style entries carry the action that created them, so choosing one runs that action
		// and bypasses AddVRuleCommand.
		if (validationRule instanceof AddOldValidationRuleAction.OldValidationRule) {
			AddOldValidationRuleAction action = ((AddOldValidationRuleAction.OldValidationRule) validationRule).action;
			action.run();
			return;
		}
		SelectionCommand cmd = new AddVRuleCommand(validationRule);
		cmd.setSelection(((IStructuredSelection) getSelection())
				.toList());
		// As in the other editor actions, the part is cast to MFGraphEditor, and its adapted
		// command stack executes the command.
		MFGraphEditor graphEditor = (MFGraphEditor) getWorkbenchPart();
		cmd.setEditor(graphEditor);
		((CommandStack) graphEditor.getAdapter(CommandStack.class)).execute(
				cmd);
	}

	protected boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		return AddVRuleCommand.calculateEnabled(model);
	}
}
