/*
 * Exercises the web project editor's property pages and graph-editor actions on a fixture model
 * made by editing, as text, the model the wizard writes. webModel builds that fixture. selected
 * wraps an element the way a viewer reports it, which check feeds both to the tabbed property
 * registry and to a property page of its own, and which WebUnitTypesTest reuses. selectInDiagram
 * goes through the real Properties view instead, waiting for the display thread before it reads
 * the view. Each test opens the editor and closes it in finally, so a failing assertion does not
 * leave it open for the next test.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.bpm.BPMWorkbench;
import com.cyderex.commons.application.tests.webapp.WebApplicationProject;
import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.SectionDescriptor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabDescriptor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyRegistry;
import com.cyderex.ide.ui.actions.FieldWizardAction;
import com.cyderex.ide.ui.editors.SiteViewEditor;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.Test;

/**
 * The Properties view of the web project editor, as the editor fills it: a property page for the editor's contributor id,
 * whose registry reads the tabs and sections the ide.ui bundle declares, given an element selected as the editor's viewers
 * select it (an edit part of it). And the plug-in actions the graph editors add to their context menu, and a unit selected
 * in the site view diagram as a click selects it.
 */
public class WebPropertiesTest {

	/**
	 * Contributor id handed to check; it names the property contributions that the registry reads.
	 */
	public static final String WEB_EDITOR = "com.cyderex.ide.ui.editors.WebProjectEditor";

	/**
	 * A web project made by the wizard, with an entity, a site view, a page, an index and an entry unit and a link (placed in
	 * the diagram as the editor places them), read behind the licence check.
	 */
	static IMFRootElement webModel(String name) throws Exception {
		// String.replace swaps every occurrence of the closing tag, and a missing tag leaves the
		// model unchanged, so the fixture would then silently lack those elements; the ids given
		// here are what the tests' XPaths select.
		return WebApplicationProject.registerBehindCheck(WebProjectTest.editModel(WebProjectTest.webProject(name), model -> model
				.replace("</DataModel>", "<Entity id='ent1' name='Product'><Attribute id='att1' name='oid' key='true' type='integer'/></Entity></DataModel>")
				.replace("</WebModel>", "<SiteView id='sv1' name='Shop' homePage='page1'><Page id='page1' name='Home' gr:x='20' gr:y='20'><ContentUnits>"
						+ "<IndexUnit id='iu1' name='Products' entity='ent1' gr:x='20' gr:y='40'><Link id='ln1' name='Details' to='page2'/></IndexUnit>"
						+ "<EntryUnit id='enu1' name='Search' gr:x='160' gr:y='40'/></ContentUnits></Page>"
						+ "<Page id='page2' name='Details' gr:x='350' gr:y='20'/></SiteView></WebModel>")));
	}

	/** The element selected as the outline's tree viewer selects it: its edit part. */
	static StructuredSelection selected(IMFElement element) {
		// AbstractTreeEditPart is abstract, hence the empty anonymous body; the part is never
		// added to a viewer and only carries the element as its model.
		return new StructuredSelection(new AbstractTreeEditPart(element) {
		});
	}

	/**
	 * Shows the element in a property page built for the contributor and checks that the registry's tabs and sections
	 * (tab:section, in order) are the expected ones, that the page's first tab shows the element's name and that a new
	 * name set through the section reaches the model (and the page shows it).
	 */
	public static void check(String contributorId, IMFElement element, String expected) throws Exception {
		ui(() -> {
			StructuredSelection selection = selected(element);
			StringBuilder tabs = new StringBuilder();
			// The expected string compares order too, so it depends on the map iterating tabs, and
			// each list holding sections, in their declared order.
			for (Map.Entry<TabDescriptor, List<SectionDescriptor>> tab : TabbedPropertyRegistry.read(contributorId).getTabs(null, selection).entrySet()) {
				for (SectionDescriptor section : tab.getValue()) {
					// Only the section id's last dotted segment is kept: "a.b.PagePropertySection"
					// becomes "PagePropertySection", and entries are space-joined with no leading
					// space.
					tabs.append(tabs.length() > 0 ? " " : "").append(tab.getKey().getId()).append(':')
							.append(section.getId().substring(section.getId().lastIndexOf('.') + 1));
				}
			}
			// The element's id is the failure message, so a mismatch names which element's tabs
			// differ.
			assertEquals(element.valueOf("@id"), expected, tabs.toString());

			// A throwaway shell hosts the page's controls; page and shell are disposed in finally
			// even when an assertion fails.
			Shell shell = new Shell(Display.getCurrent());
			// The page gets the contributor id through a lambda and a CommandStack of its own.
			MFTabbedPropertySheetPage page = new MFTabbedPropertySheetPage(() -> contributorId, new CommandStack());
			try {
				page.createControl(shell);
				page.selectionChanged(null, selection);
				String name = element.valueOf("@name");
				// The first section of the current tab is taken as the one showing the name, and
				// it must be a GEF property section.
				AbstractGEFPropertySection<?> general = (AbstractGEFPropertySection<?>) page.getCurrentTab().getSections()[0];
				assertTrue(texts(general).toString(), texts(general).contains(name));
				// Renames through the section, for example "Home" to "Home2", then checks that the
				// model attribute and the section's text field both show the new name.
				general.valueChanged("name", name + "2", null);
				assertEquals(name + "2", element.valueOf("@name"));
				assertTrue(texts(general).toString(), texts(general).contains(name + "2"));
			} finally {
				page.dispose();
				shell.dispose();
			}
			return null;
		});
	}

	/**
	 * Selects the element in the diagram as a click does (its edit part in the graph viewer, which the outline follows), the
	 * Outline and Properties views shown beside the editor; fails unless the display thread answers within 10 s. Returns
	 * the element that the Properties view then shows.
	 */
	public static Object selectInDiagram(MFMultiEditor editor, MFGraphEditor graph, IMFElement element) throws Exception {
		IWorkbenchPage page = editor.getSite().getPage();
		ui(() -> {
			// VIEW_VISIBLE shows Outline and Properties without activating them, and the editor is
			// activated afterwards so it becomes the selection source.
			page.showView(IPageLayout.ID_OUTLINE, null, IWorkbenchPage.VIEW_VISIBLE);
			page.showView(IPageLayout.ID_PROP_SHEET, null, IWorkbenchPage.VIEW_VISIBLE);
			page.activate(editor);
			editor.activateEditor(graph);
			EditPartViewer viewer = graph.getGraphicalViewer();
			// The edit part registry maps the model element to its edit part in the graph viewer,
			// and selecting that part is what a click does.
			viewer.select((EditPart) viewer.getEditPartRegistry().get(element));
			return null;
		});
		// asyncExec queues countDown behind runnables already posted, so once the latch opens, the
		// selection updates queued before it have run; the await gives up after 10 seconds.
		CountDownLatch answered = new CountDownLatch(1);
		Display.getDefault().asyncExec(answered::countDown);
		assertTrue("the display thread answers", answered.await(10, TimeUnit.SECONDS));
		return ui(() -> {
			MFTabbedPropertySheetPage properties = (MFTabbedPropertySheetPage) ((PropertySheet) page.findView(IPageLayout.ID_PROP_SHEET)).getCurrentPage();
			// The first section's single model is the element the Properties view shows, and
			// callers compare it with assertSame.
			return ((AbstractGEFPropertySection<?>) properties.getCurrentTab().getSections()[0]).getSingleModel();
		});
	}

	/**
	 * A unit selected in the site view diagram as a click selects it: the diagram keeps its site view, with the page and
	 * its units, the unit's context menu has its Add items, and the Properties view shows the unit.
	 */
	@Test
	public void aUnitSelectedInTheSiteViewDiagramKeepsTheDiagram() throws Exception {
		// The assertSame calls below compare instances, so the editor must show the very elements
		// this root holds.
		IMFRootElement root = webModel("webSelection");
		WebProjectEditor editor = Ui.openWebProject(WebProjectTest.webProject("webSelection"));
		try {
			IMFElement siteView = root.selectSingleElement("//SiteView");
			IMFElement unit = root.selectSingleElement("//IndexUnit");
			MFGraphEditor graph = ui(() -> editor.getEditor(siteView));
			assertSame(unit, selectInDiagram(editor, graph, unit));
			ui(() -> {
				assertSame(siteView, graph.getGraphEditorInputElement());
				// The union XPath selects page1 and each of its content units; every one must
				// still have an edit part, meaning the diagram kept drawing the page after the
				// selection.
				for (IMFElement drawn : root.<IMFElement> selectElements("//Page[@id='page1'] | //Page[@id='page1']/ContentUnits/*")) {
					assertNotNull(drawn.valueOf("@id"), graph.getGraphicalViewer().getEditPartRegistry().get(drawn));
				}
				return null;
			});
			// the Add items of the unit's context menu, as it opens
			for (String add : new String[] { "AddLinkAction", "AddPropertyAction" }) {
				// Each Add action is looked up by its full id in the context menu of the graph
				// viewer's control and must be enabled for the selected unit.
				assertTrue(add, BPMWorkbench.contextMenuAction(ui(() -> graph.getGraphicalViewer().getControl()),
						"com.cyderex.ide.ui.actions." + add).isEnabled());
			}
		} finally {
			Ui.close(editor);
		}
	}

	/**
	 * Only TextFieldPropertyItem values are collected, in item order; other kinds of property item
	 * are skipped.
	 */
	private static List<String> texts(ISection section) {
		List<String> texts = new ArrayList<String>();
		for (IPropertyItem item : ((AbstractGEFPropertySection<?>) section).getPropertyItems()) {
			if (item instanceof TextFieldPropertyItem) {
				texts.add(((TextFieldPropertyItem) item).getText());
			}
		}
		return texts;
	}

	@Test
	public void pageUnitEntityAndLinkShowTheirTabsAndEditTheModel() throws Exception {
		IMFRootElement root = webModel("webProperties");
		// Each element type has its own expected tab:section list, and the page, index unit,
		// entity and link are checked in turn.
		check(WEB_EDITOR, root.selectSingleElement("//Page[@id='page1']"), "general:PagePropertySection layout:PageLayoutPropertySection "
				+ "condition:PageConditionPropertySection appearance:ContainerAppearancePropertySection ajax:PageAJAXPropertySection "
				+ "comment:WebMLElementCommentPropertySection xml:WebMLElementLayoutXMLPropertySection");
		check(WEB_EDITOR, root.selectSingleElement("//IndexUnit"), "general:UnitPropertySection appearance:UnitAppearancePropertySection ajax:UnitAJAXPropertySection comment:WebMLElementCommentPropertySection xml:WebMLElementXMLPropertySection");
		check(WEB_EDITOR, root.selectSingleElement("//Entity"), "general:EntityPropertySection mapping:EntityMappingPropertySection "
				+ "appearance:EntityAppearancePropertySection comment:WebMLElementCommentPropertySection xml:WebMLElementXMLPropertySection");
		check(WEB_EDITOR, root.selectSingleElement("//Link"), "general:LinkPropertySection ajax:LinkAJAXPropertySection "
				+ "comment:WebMLElementCommentPropertySection xml:WebMLElementXMLPropertySection");
	}

	/**
	 * The plug-in actions of the site view editor's context menu, created as the editor creates them, for the web project
	 * opened behind the licence check: those of the web model. The field wizard is enabled for the entry unit selected in
	 * the diagram (not for the index unit); run, it opens on the data model's entities, then lists the chosen entity's
	 * attributes, and Finish adds them to the unit as fields.
	 */
	@Test
	public void pluginActionsOfTheSiteViewEditorAndTheFieldWizardOnAnEntryUnit() throws Exception {
		IMFRootElement root = webModel("webActions");
		WebProjectEditor editor = Ui.openWebProject(WebProjectTest.webProject("webActions"));
		IMFElement unit = root.selectSingleElement("//EntryUnit");
		PluginSelectionAction wizardAction = ui(() -> {
			SiteViewEditor siteView = (SiteViewEditor) editor.getEditor(root.selectSingleElement("//SiteView"));
			editor.activateEditor(siteView);
			List<String> ids = new ArrayList<String>();
			PluginSelectionAction fieldWizard = null;
			// Records each action id's last segment; the ternary keeps the earlier value unless
			// the action is a FieldWizardAction, so the last one found is kept.
			for (PluginSelectionAction action : MFUIPlugin.getDefault().createPluginActions(siteView)) {
				ids.add(action.getId().substring(action.getId().lastIndexOf('.') + 1));
				fieldWizard = action instanceof FieldWizardAction ? action : fieldWizard;
			}
			// The whole list, order included, must match exactly.
			assertEquals("[InputCollectorUnitWizard, OutputCollectorUnitWizard, OKCollectorUnitWizard, KOCollectorUnitWizard, "
					+ "ParameterCollectorUnitWizard, EditEntityAction, FieldWizardAction, EditEntryUnitAction, EditMultiEntryUnitAction, "
					+ "InputAdapterTemplateWizardAction, AdapterTemplateWizardAction, OutputAdapterTemplateWizardAction]", ids.toString());
			EditPartViewer viewer = (EditPartViewer) siteView.getAdapter(EditPartViewer.class);
			// The index unit is selected first, then the entry unit; enabled must equal whether
			// the entry unit is selected, and the entry unit stays selected for the run below.
			for (String selected : new String[] { "//IndexUnit", "//EntryUnit" }) {
				viewer.select((EditPart) viewer.getEditPartRegistry().get(root.selectSingleElement(selected)));
				fieldWizard.setSelection(viewer.getSelection());
				fieldWizard.refresh();
				assertEquals(selected, selected.equals("//EntryUnit"), fieldWizard.isEnabled());
			}
			return fieldWizard;
		});
		// A snapshot of the open shells, so the wizard can be told apart as the shell that is new
		// after the run.
		Set<Shell> before = Ui.shells();
		ui(() -> {
			wizardAction.run();
			return null;
		});
		Shell dialog = Ui.newShell(before);
		try {
			ui(() -> {
				Tree entities = Ui.find(dialog, Tree.class).get(0);
				// The first entity whose label starts with "Product"; get() throws
				// NoSuchElementException if there is none.
				TreeItem product = Arrays.stream(entities.getItems()).filter(item -> item.getText().startsWith("Product")).findFirst().get();
				entities.setSelection(product);
				// SWT's setSelection sends no Selection event, so the listeners are notified by
				// hand, as a click would notify them.
				entities.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			Ui.press(Ui.button(dialog, "Next >"));
			// the fields page fills its table once shown (the press runs in the display thread's next turn)
			String fields = "[]";
			// Polls up to 50 times at 100 ms, about 5 seconds, until the table has items.
			for (int i = 0; i < 50 && fields.equals("[]"); i++) {
				Thread.sleep(100);
				fields = ui(() -> Arrays.toString(Ui.find(dialog, Table.class).get(0).getItems()));
			}
			// The first row must be the oid attribute's item.
			assertTrue(fields, fields.matches("\\[TableItem \\{oid.*\\}\\]"));
			Ui.press(Ui.button(dialog, "Select All"));
			Ui.press(Ui.button(dialog, "Finish"));
			// Waits up to about 5 seconds for Finish to close the dialog before reading the unit.
			for (int i = 0; i < 50 && !ui(() -> dialog.isDisposed()); i++) {
				Thread.sleep(100);
			}
			// The field's name and modifiable flag joined by a space, so the only passing value is
			// "oid true".
			assertEquals("oid true", unit.valueOf("Field/@name") + " " + unit.valueOf("Field/@modifiable"));
		} finally {
			// Dialogs and the editor are closed even when an assertion above fails.
			Ui.closeDialogs();
			Ui.close(editor);
		}
	}
}
