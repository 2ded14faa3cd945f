/*
 * Shows a deployment plan's tasks as an ordered property that is edited only through a dialog,
 * labelled by looking up the attribute name in the clipboard handler's label map. A disabled text
 * control sits in the section. An edit link opens the task dialog for the single selected plan.
 * When the dialog is confirmed, its result becomes an edit command, which is passed to the
 * property section as the new value instead of a plain string. Only deployment tasks count as
 * valid elements.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.DeploymentPlanClipboardHandler;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.ui.commands.EditDeploymentTasksCommand;
import com.cyderex.ide.ui.dialogs.EditDeploymentTasksDialog;
import com.cyderex.ide.ui.dialogs.EditDeploymentTasksHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class DeploymentTasksPropertyItem extends
		AbstractOrderPropertyItem {

	public DeploymentTasksPropertyItem(String attrName,
			int externalEditorsCount) {
		super(attrName, DeploymentPlanClipboardHandler.LABEL_MAP.get(attrName), null, 
			  null, externalEditorsCount);
	}

	@Override
	protected final Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {
		Text fileText = propSection.getWidgetFactory().createText(parent, "");
		return fileText;
	}

	// the text is always read-only; tasks are edited through the dialog
	@Override
	protected void setEnabledCtrl(boolean enabled) {
		// Passing false whatever the argument keeps the text disabled even when the section
		// enables its controls.
		super.setEnabledCtrl(false);
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, int index) {
		// Only slot 0 gets the edit link; other indices get none.
		if (index == 0) {
			final ImageHyperlink editLink = createEditHyperlink(parent,
					propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IDeploymentPlan deploymentPlan = (IDeploymentPlan) propSection
							.getSingleModel();
					// Without a single model there is no plan to edit, and the click does nothing.
					if (deploymentPlan == null) {
						return;
					}
					AbstractMFCommand cmd = editDeploymentTasks(editLink.getShell(), deploymentPlan);
					// A null command means the dialog was cancelled or gave no result, so the
					// model is left unchanged.
					if (cmd != null) {
						propSection.valueChanged(attrName, cmd, "Change "
								+ getLabelText());
					}
				}
			});
			return editLink;
		}
		return null;
	}

	private final AbstractMFCommand editDeploymentTasks(Shell shell, IDeploymentPlan deploymentPlan) {
		AbstractMFCommand cmd = null;
		EditDeploymentTasksDialog dialog = new EditDeploymentTasksDialog(shell, deploymentPlan);
		if (dialog.open() == Window.OK) {
			Object[] res = dialog.getResult();
			// A confirmed dialog with no result is treated the same as a cancel.
			if (res == null) {
				return null;
			}
			List<EditDeploymentTasksHelper.Task> infos = new ArrayList<EditDeploymentTasksHelper.Task>(); 
			// Each result entry is cast to a task description; the command receives them in the
			// dialog's result order.
			for (Object obj : res)
				infos.add((EditDeploymentTasksHelper.Task)obj);
			cmd = new EditDeploymentTasksCommand(deploymentPlan, infos);
		}
		return cmd;
	}
	
	@Override
	public boolean isValidElement(IMFElement element) {
		// Limits the elements the ordered property accepts to deployment tasks.
		return element instanceof IDeploymentTask;
	}
}
