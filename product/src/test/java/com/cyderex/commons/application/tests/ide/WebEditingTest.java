/*
 * Edits one project through the same parts a user works with, then checks the model after each
 * edit. The project is made once and kept open in a shared static editor. model() builds and opens
 * it on first call, nested() switches the editor to the nested graph editor of a model element,
 * and action() selects elements and fetches an enabled context-menu action. join() runs a join and
 * answers its order dialog when one appears. The editor and model carry over between tests, and
 * the class closes the shared editor at the end; opensAgainTheProjectItSaved uses a project of its
 * own.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyList;
import com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.views.GridViewPage;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBookView;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The web project editor's jobs behind the licence check, on a project made by the wizard: each done through the nested
 * graph editor the user works in (its elements selected in its diagram, its actions as its context menu offers them), the
 * Grid view's context menu and the Properties view, then read back from the model.
 */
public class WebEditingTest {

	/**
	 * Set on the first model() call and kept for the whole class. Null means the model has not
	 * been edited and opened yet.
	 */
	static WebProjectEditor editor;

	/** A project made by the wizard, with two entities and a site view (a page listing products, a page showing one, a create unit), open in its editor. */
	static IWebProject model() throws Exception {
		IProject project = WebProjectTest.webProject("webEditing");
		// The editor also marks that the model edit was already applied, so the entities and site
		// view are inserted only once, though every test calls model().
		if (editor == null) {
			WebProjectTest.editModel(project, model -> model
					.replace("</DataModel>", "<Entity id='ent1' name='Product'><Attribute id='att1' name='oid' key='true' type='integer'/></Entity>"
							+ "<Entity id='ent2' name='Category' gr:x='300'><Attribute id='att2' name='oid' key='true' type='integer'/></Entity></DataModel>")
					.replace("</WebModel>", "<SiteView id='sv1' name='Shop'><Page id='page1' name='Home'><ContentUnits>"
							+ "<IndexUnit id='iu1' name='Products' entity='ent1' gr:x='20' gr:y='40'/></ContentUnits></Page>"
							+ "<Page id='page2' name='Details' gr:x='350'><ContentUnits><DataUnit id='dau1' name='Product' entity='ent1' gr:x='20' gr:y='40'/>"
							+ "</ContentUnits></Page><OperationUnits><CreateUnit id='cru1' name='Create' entity='ent1' gr:y='300'/></OperationUnits>"
							+ "</SiteView></WebModel>"));
			editor = Ui.openWebProject(project);
		}
		return Ui.model(project);
	}

	/** The nested editor of the element, made the editor's active page. */
	static MFGraphEditor nested(IMFElement graphElement) throws Exception {
		return ui(() -> {
			// The graph element, e.g. the data model or site view sv1, picks the nested editor,
			// which must be the active page before its diagram's selection and menu are used.
			MFGraphEditor g = editor.getEditor(graphElement);
			editor.activateEditor(g);
			return g;
		});
	}

	/** Selects the elements in the editor's diagram and returns its action with the id, as its context menu offers it. */
	static IAction action(MFGraphEditor g, String id, IMFElement... selected) throws Exception {
		// The selection is made in the diagram of the nested editor's input element; an action
		// that is found but disabled fails here with its id as the message.
		IAction action = Ui.editorAction(editor, ui(g::getGraphEditorInputElement), id, selected);
		assertTrue(id, action.isEnabled());
		return action;
	}

	/** Runs a join as a click does and answers OK in its "Choose Connection Order" dialog, if it asks. */
	static void join(IAction join) throws Exception {
		Set<Shell> before = Ui.shells();
		// The join runs without waiting, since its dialog, when it opens, blocks until answered
		// from this thread.
		Ui.async(join::run);
		Shell dialog = null;
		// Looks up to 30 times at 100 ms, about three seconds, for a new dialog. A join that asks
		// nothing leaves dialog null, and the method returns after this wait.
		for (int i = 0; i < 30 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = ui(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					// Skips shells open before the join, hidden shells, and shells not owned by a
					// JFace Window, so the workbench window or a tooltip is never taken for the
					// dialog.
					if (!before.contains(shell) && shell.isVisible() && shell.getData() instanceof Window) {
						return shell;
					}
				}
				return null;
			});
		}
		if (dialog != null) {
			Ui.press(Ui.button(dialog, "OK"));
			// Waits up to five seconds for the dialog to close, so the join has applied its change
			// before the caller counts it.
			for (int i = 0; i < 50 && !ui(dialog::isDisposed); i++) {
				Thread.sleep(100);
			}
		}
	}

	/** The links of the model, as source>target. */
	static String links() throws Exception {
		StringBuilder b = new StringBuilder();
		// Lists each link as the id of its parent, '>' and its target, e.g. "iu1>dau1 ", for use
		// as a failure message.
		for (IMFElement e : model().selectElements("//Link")) {
			b.append(e.getParentElement().valueOf("@id")).append('>').append(e.valueOf("@to")).append(' ');
		}
		return b.toString();
	}

	static int count(String xpath) throws Exception {
		// The XPath count() yields a number, converted to int; a count of 0 is a normal result,
		// not an error.
		return model().numberValueOf("count(" + xpath + ")").intValue();
	}

	@Test
	public void joinsTwoEntitiesWithARelationshipAndTwoUnitsWithLinks() throws Exception {
		IWebProject model = model();
		MFGraphEditor data = nested(model.getDataModel());
		// Exactly one relationship is expected between ent1 and ent2, in the data model's own
		// nested diagram.
		join(action(data, "com.cyderex.ide.ui.actions.JoinWithRelationshipAction", model.getElementById("ent1"), model.getElementById("ent2")));
		assertEquals(1, count("//Relationship"));
		MFGraphEditor site = nested(model.getElementById("sv1"));
		join(action(site, "com.cyderex.ide.ui.actions.JoinWithLinkAction", model.getElementById("dau1"), model.getElementById("iu1")));
		// dau1 is selected first and iu1 second, and the link must end up as a child of dau1
		// pointing to iu1; on failure, the model's links are the message.
		assertEquals(links(), 1, count("//DataUnit[@id='dau1']/Link[@to='iu1']"));
		join(action(site, "com.cyderex.ide.ui.actions.JoinWithOKLinkAction", model.getElementById("cru1"), model.getElementById("page1")));
		assertEquals(1, count("//CreateUnit/OKLink[@to='page1']"));
	}

	/** Add Grid on a page, then the Grid view's Row After on a cell: the Properties view refreshes its layout sections on the new row. */
	@Test
	public void addsAGridRowInTheGridView() throws Exception {
		IWebProject model = model();
		MFGraphEditor site = nested(model.getElementById("sv1"));
		// VIEW_VISIBLE shows the Grid view without activating it, so the site view editor stays
		// the active part when Add Grid runs.
		PageBookView view = ui(() -> (PageBookView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("com.cyderex.ide.ui.grid.views.GridView", null, IWorkbenchPage.VIEW_VISIBLE));
		ui(() -> {
			action(site, "com.cyderex.ide.ui.actions.AddGridAction", model.getElementById("page1")).run();
			return null;
		});
		// Rows are counted after Add Grid, so the final check expects exactly one more row,
		// whatever number the new grid starts with.
		int rows = count("//Page[@id='page1']/layout:Grid/layout:Row");
		GraphicalViewer grid = ui(() -> {
			// the Grid view draws the grid of the page selected in the editor
			site.getGraphicalViewer().setSelection(new StructuredSelection(site.getGraphicalViewer().getEditPartRegistry().get(model.getElementById("page1"))));
			return ((GridViewPage) view.getCurrentPage()).getGridGraphicalViewer();
		});
		// A fixed pause lets the Grid view draw the selected page's grid before its edit parts are
		// looked up.
		Thread.sleep(1000);
		ui(() -> {
			// The cell's edit part is found through the grid viewer's registry, keyed by model
			// element; null means the view has not drawn the new grid.
			EditPart cell = (EditPart) grid.getEditPartRegistry().get(model.selectSingleElement("//Page[@id='page1']/layout:Grid//layout:Cell"));
			assertNotNull("the Grid view draws the new grid's cells", cell);
			view.getSite().getPage().activate(view); // as a click in it does
			grid.select(cell);
			return null;
		});
		Thread.sleep(500);
		IAction rowAfter = ui(() -> {
			MenuManager menu = new MenuManager();
			((ContextMenuProvider) grid.getContextMenu()).buildContextMenu(menu);
			for (IContributionItem add : menu.getItems()) {
				IContributionItem item = add instanceof MenuManager ? ((MenuManager) add).find("com.cyderex.ide.ui.actions.AddRowAfterAction") : null;
				if (item != null) {
					return ((ActionContributionItem) item).getAction();
				}
			}
			throw new AssertionError("no Add > Row After in the Grid view's menu on " + grid.getSelection());
		});
		ui(() -> {
			rowAfter.run();
			return null;
		});
		assertEquals(rows + 1, count("//Page[@id='page1']/layout:Grid/layout:Row"));
	}

	/** The i18n tab's Bundle Store Type set to Database adds the predefined entities of the database bundle to the data model. */
	@Test
	public void keepsTheLocalisationBundleInTheDatabase() throws Exception {
		IWebProject model = model();
		MFGraphEditor project = nested(model);
		// Selecting the project diagram's top element gives the Properties view the project's
		// tabs; the page is cast to the tabbed page to reach its tab list.
		MFTabbedPropertySheetPage page = ui(() -> {
			GraphicalViewer viewer = project.getGraphicalViewer();
			viewer.setSelection(new StructuredSelection(viewer.getContents()));
			return (MFTabbedPropertySheetPage) ((PageBookView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("org.eclipse.ui.views.PropertySheet")).getCurrentPage();
		});
		ui(() -> {
			// showView activated the Properties view, so the editor is activated again before the
			// tabs are driven.
			editor.getSite().getPage().activate(editor);
			for (TabbedPropertyList.ListElement tab : Ui.find(page.getControl(), TabbedPropertyList.ListElement.class)) {
				if (tab.getId().equals("i18n")) {
					// A mouse-down on the i18n tab switches to it as a click would; the combo is
					// then searched only in that tab's composite.
					tab.notifyListeners(SWT.MouseDown, new Event());
				}
			}
			for (CCombo2 store : Ui.find(page.getCurrentTab().getComposite(), CCombo2.class)) {
				// Every combo that offers Database is set to it, with a Selection event sent so
				// its listeners see the change.
				if (store.indexOf("Database") >= 0) {
					store.select(store.indexOf("Database"));
					store.notifyListeners(SWT.Selection, new Event());
				}
			}
			return null;
		});
		assertEquals("Database", model.valueOf("@bundleStoreType"));
		// Attribute names are compared in document order, joined by commas, so an extra, missing
		// or reordered attribute fails the check.
		assertEquals("localeKey,messageKey,message", String.join(",", model.getDataModel().selectElements("Entity[@id='BundleMessage']/Attribute")
				.stream().map(attribute -> attribute.valueOf("@name")).toArray(String[]::new)));
	}

	/** A unit renamed in the Properties view and saved with the editor's Save: closed and forgotten, the project opens again in its editor with the new name. */
	@Test
	public void opensAgainTheProjectItSaved() throws Exception {
		IProject project = Ui.shop("webReopened", null);
		WebProjectEditor shop = Ui.openWebProject(project);
		IWebProject model = Ui.model(project);
		WebPropertiesTest.selectInDiagram(shop, ui(() -> shop.getEditor(model.getElementById("sv1"))), model.getElementById("iu1"));
		ui(() -> {
			PageBookView properties = (PageBookView) shop.getSite().getPage().findView("org.eclipse.ui.views.PropertySheet");
			((AbstractGEFPropertySection<?>) ((MFTabbedPropertySheetPage) properties.getCurrentPage()).getCurrentTab().getSections()[0]).valueChanged("name", "Goods", null);
			shop.doSave(null);
			// doSave(null) saves without a progress monitor, and closeEditor with false does not
			// offer to save again.
			return shop.getSite().getPage().closeEditor(shop, false);
		});
		// closing its last editor forgot the model, as closing the project does: it is read again from the files saved
		WebProjectEditor again = Ui.openWebProject(project);
		IMFRootElement read = ui(again::getInputModel);
		// A different root object shows the model was read anew, and the name shows the saved
		// files held the rename.
		assertNotSame(model, read);
		assertEquals("Goods", read.getElementById("iu1").valueOf("@name"));
		Ui.close(again);
	}

	@AfterClass
	public static void close() throws Exception {
		Ui.close(editor);
	}
}
