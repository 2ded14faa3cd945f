/*
 * Provides a Parameters ordering item for processes. Its edit link opens a dialog over the process
 * parameters and, on OK, applies the returned child edits as one command sent through the property
 * section. Non-process selections and processes without a parameters node are ignored.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.ui.commands.EditProcessParametersCommand;
import com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditMFChildInfo;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class ParametersOrderingPropertyItem extends OrderingPropertyItem {

	public ParametersOrderingPropertyItem(int externalEditorsCount) {
		super("parameterOrder", "Parameters", "Parameters/Parameter", externalEditorsCount);
	}

	@Override
	protected ImageHyperlink createOrderingHyperlink(Composite parent,
			final MFPropertySection propSection) {
		return createEditHyperlink(parent, propSection);
	}

	@Override
	protected void performEditLink(MFPropertySection propSection, Shell shell) {
		IMFElement elem = propSection.getSingleModel();
		if (!(elem instanceof IProcess)) {
			return;
		}
		IProcess process = (IProcess) elem;
		IParameters parameters = process.getParameters();
		if (parameters == null) {
			return;
		}
		EditProcessParametersDialog dialog = new EditProcessParametersDialog(shell, process);
		if (dialog.open() == EditProcessParametersDialog.OK) {
			// A null result means there is nothing to apply, and each entry is cast to
			// EditMFChildInfo.
			Object[] res = dialog.getResult();
			if (res == null) {
				return;
			}
			List<EditMFChildInfo> editChildInfoList = new ArrayList<AbstractEditChildrenCommand.EditMFChildInfo>();
			for (Object obj : res) {
				editChildInfoList.add((EditMFChildInfo)obj);
			}
			AbstractMFCommand cmd = new EditProcessParametersCommand(parameters, editChildInfoList);
			// Recorded under the parameterOrder attribute with an undo label built from the item
			// label, e.g. "Change Parameters".
			propSection.valueChanged(attrName, cmd, "Change " + getLabelText());
		}
	}

}
