package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.IRelationshipRoleCondition;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.ui.commands.units.AddSubVRuleCommand;
import com.cyderex.ide.units.UnitsImages;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a SubElement to a ValidationContainer
 */
public class AddSubVRuleAction extends LazySelectionAction {

	private IValidationContainer validationContainer;

	private ISubElement vRuleElement;

	/**
	 * Constructs a new {@code AddSubVRuleAction} action.
	 * 
	 * @param part - The action work bench part
	 */
	public AddSubVRuleAction(IWorkbenchPart part, ISubElement vRuleElement, IValidationContainer validationContainer) {
		super(part);
		this.vRuleElement = vRuleElement;
		this.validationContainer = validationContainer;
		// The three condition kinds get fixed labels and unit images. Any other sub-element takes
		// its label and image from the components viewers.
		String label = null;
		if (vRuleElement instanceof IKeyCondition) {
			label = "Key Condition";
			setImageDescriptor(
					UnitsImages.getDescriptor(UnitsImages.Key.KEY_CONDITION));
		} else if (vRuleElement instanceof IAttributesCondition) {
			label = "Attributes Condition";
			setImageDescriptor(UnitsImages
					.getDescriptor(UnitsImages.Key.ATTRIBUTES_CONDITION));
		} else if (vRuleElement instanceof IRelationshipRoleCondition) {
			label = "Relationship Role Condition";
			setImageDescriptor(
					UnitsImages.getDescriptor(UnitsImages.Key.REL_ROLE_CONDITION));
		} else {
			label = ComponentsViewers.LABEL_PROVIDER.getText(vRuleElement);
			setImageDescriptor(ComponentsUI.getDefault()
					.getImageDescriptor(vRuleElement));
		}
		setText(label);
		// The menu text is the bare label, while the description adds "Add".
		setDescription("Add "+label);
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		// Elements of non-editable projects are rejected before any type checks.
		if(!MFMultiEditor.isEditableProject(model)) {
			return false;
		}
		if (!(model instanceof IAbstractVRuleElement)) {
			return false;
		}
		IValidationContainer holder = VRuleHelper.getValidationContainer(
				(IAbstractVRuleElement) model);
		// This is an identity comparison: the selected rule must belong to the same validation
		// container instance given at construction.
		if (holder != validationContainer)
			return false;
		// A MaxCard of exactly "1" allows one such child. Any other value, including none, allows
		// any number.
		if ("1".equals(vRuleElement.getStringValue(ISubElement.MaxCard.class))) {
			if (model.selectSingleElement(vRuleElement.getElementName()) == null) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		// There is no recheck here; the action relies on enablement having validated the
		// selection.
		AddSubVRuleCommand cmd = new AddSubVRuleCommand(model, vRuleElement);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
