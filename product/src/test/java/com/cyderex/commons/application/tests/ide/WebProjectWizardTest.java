/*
 * Drives the web project wizard, looked up by id in the workbench's new wizard registry, through
 * its pages without opening the dialog, and then checks both the file it writes and the explorer
 * tree. Widgets are found by walking each page's control tree depth first, so the test depends on
 * the order in which the pages create their Text and Combo widgets. After Finish it reads Model.wr
 * from the new project and looks for the database attributes. It then expands the explorer two
 * levels to see under which parent the project is listed.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * File > New > CydeRex > Web Project: the wizard of the new wizard registry, its pages filled as a user fills them
 * (project name, a PostgreSQL database), Finish; the project is made with its database, and the CydeRex Explorer shows
 * it in its group, not at the top level.
 */
public class WebProjectWizardTest {

	@Test
	public void wizardMakesAProjectWithItsDatabase() throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		assertTrue(ui(() -> {
			INewWizard wizard = (INewWizard) workbench.getNewWizardRegistry().findWizard("com.cyderex.ide.ui.wizards.WebProjectWizard").createWizard();
			wizard.init(workbench, StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
			// create() builds the page controls; without it getControl() would return null and the
			// casts in texts() and combo() would fail.
			dialog.create();
			// The first Text of the project page is taken as the name field, and "shop" is the
			// name the project is later looked up by.
			texts(wizard.getPage("NewProjectPage")).get(0).setText("shop");
			IWizardPage database = wizard.getPage("NewDatabasePage");
			Combo type = combo((Composite) database.getControl());
			// If "PostgreSQL" were not offered, indexOf gives -1 and SWT ignores select(-1), so
			// the failure would only show in the Model.wr check.
			type.select(type.indexOf("PostgreSQL"));
			// name, URL, sample URL, username, password
			texts(database).get(1).setText("jdbc:postgresql://127.0.0.1:5432/cyderex");
			// Index 3 is the username in the order above; the sample URL at index 2 is left as the
			// page fills it.
			texts(database).get(3).setText("cyderex");
			// performFinish's boolean is the lambda's result, so assertTrue fails when the wizard
			// refuses to finish.
			return wizard.performFinish();
		}));
		IProject shop = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		String model = IOUtils.toString(shop.getFile("Model.wr").getContents(), "UTF-8");
		assertTrue(model, model.contains("type=\"PostgreSQL\" url=\"jdbc:postgresql://127.0.0.1:5432/cyderex\" username=\"cyderex\""));

		// A fixed pause, since the test has no other signal that the explorer has caught up with
		// the new project.
		Thread.sleep(1000);
		List<String> topLevel = ui(() -> {
			TreeViewer viewer = ((WRExplorerView) workbench.getActiveWorkbenchWindow().getActivePage()
					.showView(IWRUIConstants.ID_WR_EXPLORER_VIEW)).getViewer();
			// Expanding two levels makes each top-level item's children exist as TreeItems that
			// the loop can read.
			viewer.expandToLevel(2);
			List<String> names = new ArrayList<String>();
			for (TreeItem item : viewer.getTree().getItems()) {
				names.add(item.getText());
				for (TreeItem child : item.getItems()) {
					// Children are recorded as "parent/child" paths; a group "Web Projects"
					// holding shop yields both "Web Projects" and "Web Projects/shop".
					names.add(item.getText() + "/" + child.getText());
				}
			}
			return names;
		});
		assertFalse(topLevel.toString(), topLevel.contains("shop"));
		assertTrue(topLevel.toString(), topLevel.contains("Web Projects/shop"));
	}

	private static List<Text> texts(IWizardPage page) {
		List<Text> texts = new ArrayList<Text>();
		collect((Composite) page.getControl(), Text.class, texts);
		return texts;
	}

	private static Combo combo(Composite composite) {
		List<Combo> combos = new ArrayList<Combo>();
		collect(composite, Combo.class, combos);
		return combos.get(0);
	}

	/**
	 * Walks children in getChildren order; a matching control is not searched further, and other
	 * composites are searched recursively, so list indexes follow creation order.
	 */
	private static <T extends Control> void collect(Composite composite, Class<T> type, List<T> found) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Composite) {
				collect((Composite) child, type, found);
			}
		}
	}
}
