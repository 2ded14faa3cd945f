/*
 * STAND-IN for org.eclipse.update.internal.ui.wizards.InstallWizard2 of the old Eclipse update UI
 * (org.eclipse.update.ui), which no Maven registry serves. Only the members 018's UpdateHelper
 * calls: one page that lists the found features, checked; Finish runs the install operations of
 * the checked ones.
 */
package org.eclipse.update.internal.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.search.UpdateSearchRequest;

public class InstallWizard2 extends Wizard {

	private final UpdateSearchRequest searchRequest;
	private final IInstallFeatureOperation[] operations;
	private Table table;

	public InstallWizard2(UpdateSearchRequest searchRequest, IInstallFeatureOperation[] operations,
			boolean isUpdate) {
		this.searchRequest = searchRequest;
		this.operations = operations == null ? new IInstallFeatureOperation[0] : operations;
		setWindowTitle(isUpdate ? "Updates" : "Install");
		setNeedsProgressMonitor(true);
	}

	public UpdateSearchRequest getSearchRequest() {
		return searchRequest;
	}

	@Override
	public void addPages() {
		// This stub shows one page, with every found feature checked. The update UI's own install
		// wizard also leads the user through review, licence and install-location pages before
		// Finish.
		addPage(new WizardPage("features", "Features to install", null) {
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout());
				table = new Table(composite, SWT.CHECK | SWT.BORDER);
				table.setLayoutData(new GridData(GridData.FILL_BOTH));
				for (IInstallFeatureOperation operation : operations) {
					IFeature feature = operation.getFeature();
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(feature.getLabel() + " " + feature.getVersionedIdentifier());
					item.setData(operation);
					item.setChecked(true);
				}
				setControl(composite);
			}
		});
	}

	@Override
	public boolean performFinish() {
		final List<IInstallFeatureOperation> selected = new ArrayList<IInstallFeatureOperation>();
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				selected.add((IInstallFeatureOperation) item.getData());
			}
		}
		try {
			getContainer().run(true, false, monitor -> install(selected, monitor));
			return true;
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), getWindowTitle(), String.valueOf(e.getTargetException().getMessage()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	private static void install(List<IInstallFeatureOperation> selected, IProgressMonitor monitor)
			throws InvocationTargetException {
		SubMonitor sub = SubMonitor.convert(monitor, "Installing", selected.size());
		for (IInstallFeatureOperation operation : selected) {
			try {
				operation.execute(sub.split(1), null);
			} catch (CoreException e) {
				throw new InvocationTargetException(e);
			}
		}
	}
}
