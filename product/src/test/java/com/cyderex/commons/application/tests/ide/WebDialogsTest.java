package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ui.dialogs.MessageDialogWithDetails;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.ComputedUnitsDialog;
import com.cyderex.ide.ui.dialogs.CouplingDialog;
import com.cyderex.ide.ui.dialogs.EditLogGroupsDialog;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart.LogGroup;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.junit.Test;

/**
 * Dialogs of the web project editor, each made on the workbench's shell and driven without blocking as its fields and
 * buttons are (create(), then what a key does), then read as their callers read them; its question with details is
 * opened as the editor opens it and answered by a button.
 */
public class WebDialogsTest {

	/**
	 * A project made by the wizard whose page Home lists the products (iu1), with a link to a create unit (cru1) outside the page
	 * that carries the constant URL keyword "home".
	 */
	static IWebProject model() throws Exception {
		IProject project = project();
		if (!project.exists()) {
			WebProjectTest.webProject(project.getName());
			WebProjectTest.editModel(project, model -> model
					.replace("</DataModel>", "<Entity id='ent1' name='Product'><Attribute id='att1' name='oid' key='true' type='integer'/></Entity></DataModel>")
					.replace("</WebModel>", "<SiteView id='sv1' name='Shop' homePage='page1'><Page id='page1' name='Home'><ContentUnits>"
							+ "<IndexUnit id='iu1' name='Products' entity='ent1'><Link id='ln1' name='Create' to='cru1' type='normal'><LinkParameter id='lp1' name='home' sourceValue='home' keyword='true'/></Link></IndexUnit>"
							+ "<DataUnit id='dau1' name='Product' entity='ent1'/></ContentUnits></Page>"
							+ "<OperationUnits><CreateUnit id='cru1' name='Create' entity='ent1'/></OperationUnits></SiteView></WebModel>"));
		}
		return Ui.model(project);
	}

	static IProject project() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject("webDialogs");
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	@Test
	public void aFileNamedAtTheTopOfTheFolderGetsTheExtension() throws Exception {
		model();
		IProject project = project();
		IFile chosen = ui(() -> {
			WorkspaceFileSelectionDialog dialog = new WorkspaceFileSelectionDialog(shell(), new WorkbenchLabelProvider(),
					toTest -> true, "css", false, null, true);
			dialog.setInput(project);
			dialog.create();
			try {
				List<Text> fields = Ui.find(dialog.getShell(), Text.class);
				Text name = fields.get(fields.size() - 1);
				name.setText("site");
				name.notifyListeners(SWT.KeyUp, new Event()); // as typing ends
				return (IFile) dialog.getFirstResult();
			} finally {
				dialog.close();
			}
		});
		assertEquals(project.getFile("site.css"), chosen);
	}

	@Test
	public void aThirdButtonOfTheQuestionWithDetailsEndsItWithItsIndex() throws Exception {
		Set<Shell> before = Ui.shells();
		FutureTask<Integer> answer = new FutureTask<Integer>(() -> MessageDialogWithDetails.open(shell(), "File Changed",
				"Model.wr has been changed.", MessageDialog.QUESTION, new String[] { "Yes", "No", "Later" }, 0, false, true, "Model.wr"));
		Ui.async(answer);
		try {
			Ui.press(Ui.button(Ui.newShell(before), "Later"));
			assertEquals(2, answer.get(30, TimeUnit.SECONDS).intValue());
		} finally {
			Ui.closeDialogs();
		}
	}

	@Test
	public void theComputedUnitsOfALinkToAUnitOutsideAPageOpen() throws Exception {
		IGenericLink link = (IGenericLink) model().getElementById("ln1");
		assertNull(ui(() -> {
			ComputedUnitsDialog dialog = new ComputedUnitsDialog(shell(), link, new HashSet<String>(Arrays.asList("iu1")));
			dialog.create();
			dialog.close();
			return null;
		}));
	}

	/** A constant keyword opened with F2 and confirmed with Enter, unchanged, stays in the Keywords tab. */
	@Test
	public void aConstantKeywordConfirmedUnchangedStays() throws Exception {
		IWebProject model = model();
		IGenericLink link = (IGenericLink) model.getElementById("ln1");
		IPreferenceStore store = WRUIPlugin.getDefault().getPreferenceStore();
		store.setValue("MODELING_SHOW_URL_KEYWORDS", true);
		((MFElement) model).setAttribute("enableURLKeywords", "true");
		try {
			List<String> rows = ui(() -> {
				CouplingDialog dialog = new CouplingDialog(shell());
				try {
					dialog.init(link);
				} catch (Throwable e) {
					throw new Exception(e);
				}
				dialog.create();
				try {
					Table keywords = null;
					for (Table table : Ui.find(dialog.getShell(), Table.class)) {
						for (TableItem item : table.getItems()) {
							if ("home".equals(item.getText(0))) {
								keywords = table;
								table.setSelection(item);
							}
						}
					}
					assertNotNull("no keyword home", keywords);
					Set<Shell> before = new HashSet<Shell>(Arrays.asList(dialog.getShell().getShells()));
					Event f2 = new Event();
					f2.keyCode = SWT.F2;
					keywords.notifyListeners(SWT.KeyDown, f2); // opens the keyword's editor
					for (Shell editor : dialog.getShell().getShells()) {
						if (!before.contains(editor)) {
							Event enter = new Event();
							enter.character = SWT.CR;
							Ui.find(editor, Text.class).get(0).notifyListeners(SWT.KeyDown, enter);
						}
					}
					List<String> texts = new ArrayList<String>();
					for (TableItem item : keywords.getItems()) {
						texts.add(item.getText(0));
					}
					return texts;
				} finally {
					dialog.close();
				}
			});
			assertTrue(rows.toString(), rows.contains("home"));
		} finally {
			store.setToDefault("MODELING_SHOW_URL_KEYWORDS");
			((MFElement) model).setAttribute("enableURLKeywords", (String) null);
		}
	}

	/** The log groups confirmed with OK as they were give null, which the caller reads as no change. */
	@Test
	public void logGroupsConfirmedUnchangedAreNoChange() throws Exception {
		LogGroup thread = new LogGroup(1);
		thread.addColumn(LogColumn.THREAD);
		Object[] result = { "not closed" };
		CountDownLatch closed = new CountDownLatch(1);
		Set<Shell> before = Ui.shells();
		Ui.async(() -> {
			result[0] = EditLogGroupsDialog.editGroups(Arrays.asList(thread));
			closed.countDown();
		});
		Ui.press(Ui.button(Ui.newShell(before), "OK"));
		assertTrue(closed.await(30, TimeUnit.SECONDS));
		assertNull(result[0]);
	}
}
