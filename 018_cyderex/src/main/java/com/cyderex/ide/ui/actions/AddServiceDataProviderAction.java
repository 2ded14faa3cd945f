package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.commands.AddServiceDataProviderCommand;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a service data provider of one fixed type to the selected service data providers element.
 */
public final class AddServiceDataProviderAction extends LazySelectionAction {

	private IServiceDataProviderType serviceDataProviderType;

	public AddServiceDataProviderAction(IWorkbenchPart part, IServiceDataProviderType serviceDataProviderType) {
		super(part);
		this.serviceDataProviderType = serviceDataProviderType;
		setText("Add " + serviceDataProviderType.getLabel());
		setDescription("Add " + serviceDataProviderType.getLabel());
		setImageDescriptor(serviceDataProviderType.getIconDescriptor());
	}

	@Override
	protected boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IServiceDataProviders)) {
			return false;
		}
		
		// A type that allows one instance is disabled once a ServiceDataProvider child has the
		// same type. For example, type "X" is searched as ServiceDataProvider[string(@type) =
		// 'X'].
		if (!serviceDataProviderType.canHaveMultipleInstances()) {
			if (model.selectSingleElement("ServiceDataProvider[string(@type) = '" + serviceDataProviderType.getType() +  "']") != null) {
				return false;
			}
		}
		
		return true;
	}

	public void run() {
		// The check is repeated here so the cast below and the single-instance rule hold even if
		// enablement was not recomputed for the current selection.
		if (!calculateEnabled()) {
			return;
		}
		
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		AddGenericElementCommand cmd = new AddServiceDataProviderCommand((IServiceDataProviders) model, serviceDataProviderType);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
