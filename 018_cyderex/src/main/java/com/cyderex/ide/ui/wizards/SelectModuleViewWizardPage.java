/*
 * Lets the user pick one of a list of module views in a combo box and reports the chosen view's
 * "@id" value. Content is built first and records whether there is exactly one view. The combo
 * lists the views in Content order, so a combo index is also a list index. createControl must run
 * before getModuleViewId can return anything but null, and the page stays incomplete until the
 * user makes a selection.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IModuleView;

import java.util.List;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Page choosing the module view that receives a new module, among the project's module views.
 */
public class SelectModuleViewWizardPage extends WizardPage {

	/**
	 * The module views offered. When there is only one, it is the aloneModuleView and no page is
	 * needed.
	 */
	public static class Content {

		public final List<IModuleView> moduleViews;

		public final IModuleView aloneModuleView;

		public Content(List<IModuleView> moduleViews) {
			this.moduleViews = moduleViews;
			// With exactly one view it is kept here; zero or several views leave this null.
			this.aloneModuleView = (moduleViews.size() == 1) ? moduleViews.get(0) : null;
		}
	}

	private final Content content;

	private Combo moduleViewCombo;

	public SelectModuleViewWizardPage(Content content, IWizard wizard) {
		super(SelectModuleViewWizardPage.class.getSimpleName());
		setTitle("Module View");
		setDescription("Select the module view that will hold the new module.");
		setWizard(wizard);
		this.content = content;
	}

	/**
	 * The id of the selected module view, or null when none is selected.
	 */
	public String getModuleViewId() {
		// Before createControl there is no combo, so the index is -1; SWT also gives -1 when
		// nothing is selected.
		int index = (moduleViewCombo == null) ? -1 : moduleViewCombo.getSelectionIndex();
		// The combo index maps straight into moduleViews because createControl built the items in
		// that order.
		return (index < 0) ? null : content.moduleViews.get(index).valueOf("@id");
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite mainComposite = DialogUtils.createComposite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(2, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		String[] items = new String[content.moduleViews.size()];
		for (int i = 0; i < items.length; i++) {
			IModuleView moduleView = content.moduleViews.get(i);
			String name = moduleView.valueOf("@name");
			// A view with a missing or empty name is shown by its id, e.g. a view with no @name
			// and @id "v2" shows "v2".
			items[i] = (name == null || name.length() == 0) ? moduleView.valueOf("@id") : name;
		}
		moduleViewCombo = DialogUtils.createComboField(mainComposite, "Module View:", items);
		moduleViewCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(getModuleViewId() != null);
			}
		});
		// The page starts incomplete and only the selection listener can complete it, so the
		// wizard cannot go on without a chosen view.
		setPageComplete(false);
		setControl(mainComposite);
	}
}
