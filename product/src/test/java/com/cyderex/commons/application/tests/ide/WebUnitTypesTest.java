/*
 * Exercises unit types of the web editors by the paths a user takes: context menu actions, plug-in
 * actions and wizards, and the palette. shop extends the project's model with a module view, a
 * service view and an entry unit. The select helpers open a view's graph editor, activate it and
 * replace the viewer's selection, which the action lookups then read. dialogOf and press drive the
 * dialogs an action opens by telling the new shell from those already open and polling until
 * buttons enable or the dialog closes. Each test checks the model by XPath afterwards.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.bpm.BPMWorkbench;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.AddInputCollectorUnitAction;
import com.cyderex.ide.ui.actions.AddPortAction;
import com.cyderex.ide.ui.actions.AddUnitAction;
import com.cyderex.ide.ui.actions.TransformIntoModuleAction;
import com.cyderex.ide.ui.commands.units.CompositeMFCommand;
import com.cyderex.ide.ui.editors.SiteViewEditorPaletteHandler;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;

/**
 * The unit types the web editors look up by name (the unit definitions of the bundles com.cyderex.units.*), used as
 * a user uses them in the web project opened behind the licence check: an input collector added in a module view and
 * the Input Collector Wizard finished on it, a port added in a service view (with its solicit unit), a unit
 * transformed into a content module (with its module instance unit), Edit Entry Unit adding a selection field, a
 * unit type both content and operation added to a site view (its operation units), and a site view's palette offering
 * the unit types of the runtime's services.
 */
public class WebUnitTypesTest {

	@After
	public void closeDialogs() throws Exception {
		Ui.closeDialogs();
	}

	/** Ui's shop with a module view whose content module holds a data unit, a service view, and an entry unit. */
	private static IProject shop(String name) throws Exception {
		// The text replaced is the end of the site view's last page; the data unit refers to
		// entity ent1, and the tests use the ids dau1, kcond1 and enu1.
		IProject project = Ui.shop(name, null);
		WebProjectTest.editModel(project, model -> model.replace("</ContentUnits></Page></SiteView>",
				"<EntryUnit id='enu1' name='Search'><Field id='fld1' name='text' type='string'/></EntryUnit></ContentUnits></Page></SiteView>"
						+ "<ModuleView id='mv1' name='Modules'><ContentModule id='cm1' name='Details'><ContentUnits><DataUnit id='dau1' name='Product' entity='ent1'>"
						+ "<Selector id='su1'><KeyCondition id='kcond1' name='Key' predicate='in' implied='false'/></Selector></DataUnit></ContentUnits>"
						+ "</ContentModule></ModuleView><ServiceView id='svw1' name='Services'/>"));
		return project;
	}

	/** The graph editor of the element (a view), activated, with the elements selected in its diagram. */
	private static MFGraphEditor select(WebProjectEditor editor, IMFElement view, IMFElement... selected) throws Exception {
		MFGraphEditor graph = ui(() -> editor.getEditor(view));
		// The graph editor is activated before selecting, so its context menu and actions are the
		// ones in use.
		ui(() -> editor.activateEditor(graph));
		return select(graph, selected);
	}

	/** The project's site view in its graph editor, with the elements of the XPaths selected. */
	private static MFGraphEditor siteView(IProject project, String... selected) throws Exception {
		IWebProject model = Ui.model(project);
		// Each XPath is resolved to its single element in the model before the project is opened.
		IMFElement[] elements = Arrays.stream(selected).map(model::selectSingleElement).toArray(IMFElement[]::new);
		return select(Ui.openWebProject(project), model.selectSingleElement("//SiteView"), elements);
	}

	private static MFGraphEditor select(MFGraphEditor graph, IMFElement... selected) throws Exception {
		return ui(() -> {
			EditPartViewer viewer = graph.getGraphicalViewer();
			// Deselecting first and then appending makes the given elements, in order, the whole
			// selection; with none given, nothing is selected.
			viewer.deselectAll();
			for (IMFElement element : selected) {
				viewer.appendSelection((EditPart) viewer.getEditPartRegistry().get(element));
			}
			return graph;
		});
	}

	/** The graph editor's action of that class, as its context menu opens for its selection, enabled. */
	private static IAction action(MFGraphEditor graph, Class<?> type) throws Exception {
		// The menu action is found by the class's full name, and the assertion message names its
		// simple name.
		IAction action = BPMWorkbench.contextMenuAction(ui(() -> graph.getGraphicalViewer().getControl()), type.getName());
		assertTrue(type.getSimpleName(), action.isEnabled());
		return action;
	}

	/** The graph editor's plug-in action (context menu) whose id ends with the name, enabled for the selection. */
	private static PluginSelectionAction pluginAction(MFGraphEditor graph, String name, ISelection selection) throws Exception {
		return ui(() -> {
			for (PluginSelectionAction action : MFUIPlugin.getDefault().createPluginActions(graph)) {
				// The leading dot keeps a longer name from matching: "EditEntryUnitAction" does
				// not match an id ending "EditMultiEntryUnitAction".
				if (action.getId().endsWith("." + name)) {
					// The selection is set and the action refreshed before isEnabled is read,
					// since enablement follows the selection given here.
					action.setSelection(selection);
					action.refresh();
					assertTrue(name, action.isEnabled());
					return action;
				}
			}
			// Reached only when no plug-in action's id ends with the name.
			throw new AssertionError("no " + name);
		});
	}

	/** Runs the action, which opens a dialog: the dialog. */
	private static Shell dialogOf(IAction action) throws Exception {
		Set<Shell> before = Ui.shells();
		Ui.async(action::run);
		return Ui.newShell(before);
	}

	/** Presses the button once enabled, then waits for the dialog to close (when it is the last one) or the next page. */
	private static void press(Shell dialog, String button) throws Exception {
		Button pressed = Ui.button(dialog, button);
		// Waits up to about 5 seconds for the button to enable, then fails with the dialog's
		// description.
		for (int i = 0; i < 50 && !ui(pressed::isEnabled); i++) {
			Thread.sleep(100);
		}
		assertTrue(button + " in " + Ui.describe(dialog), ui(pressed::isEnabled));
		Ui.press(pressed);
		// Only Finish and OK wait up to 5 seconds for the dialog to close; every press ends with a
		// 300 ms pause.
		for (int i = 0; i < 50 && ("Finish".equals(button) || "OK".equals(button)) && !ui(dialog::isDisposed); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
	}

	@Test
	public void inputCollectorAddedInAModuleViewAndItsWizardFinished() throws Exception {
		IProject project = shop("unitTypesCollector");
		IWebProject model = Ui.model(project);
		IMFElement module = model.selectSingleElement("//ContentModule");
		MFGraphEditor modules = select(Ui.openWebProject(project), model.selectSingleElement("//ModuleView"));
		// the module opened in the module view's diagram, as a double click on it opens it
		assertTrue(ui(() -> modules.changeInput(module)));
		Ui.settle();
		ui(() -> {
			// Selecting the diagram's contents makes the module itself the target of the add
			// action.
			modules.getGraphicalViewer().select(modules.getGraphicalViewer().getContents());
			action(modules, AddInputCollectorUnitAction.class).run();
			return null;
		});
		// The new collector must be a direct child of the module's ContentUnits.
		IMFElement collector = module.selectSingleElement("ContentUnits/InputCollectorUnit");
		assertNotNull(collector);
		// its name shown for editing in the display thread's next turns, left as it is (Escape)
		Thread.sleep(1000);
		ui(() -> {
			Event escape = new Event();
			// The Escape event carries both the character and the keyCode; with no focus control
			// nothing is sent.
			escape.character = SWT.ESC;
			escape.keyCode = SWT.ESC;
			Control editing = Display.getCurrent().getFocusControl();
			if (editing != null) {
				editing.notifyListeners(SWT.KeyDown, escape);
			}
			return null;
		});
		Thread.sleep(500);
		// the collector's link to the data unit, as drawn in the module's diagram
		ui(() -> {
			CompositeMFCommand link = new CompositeMFCommand(collector);
			// The link from the collector to the data unit dau1 is built as one composite command
			// and executed on the element's edit domain command stack.
			link.setAttributeValue(link.addElement(ILink.class, collector), "to", "dau1");
			MFUIPlugin.getDefault().getEditDomain(collector).getCommandStack().execute(link);
			return null;
		});
		// the collector selected in the outline
		Shell wizard = dialogOf(pluginAction(modules, "InputCollectorUnitWizard", WebPropertiesTest.selected(collector)));
		ui(() -> {
			Table links = Ui.find(wizard, Table.class).get(0);
			// The first link row is selected and its listeners notified by hand, as with any
			// programmatic SWT selection.
			links.setSelection(0);
			links.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		press(wizard, "Next >");
		// the parameters page fills its table once shown: the data unit's key condition
		String inputs = "[]";
		for (int i = 0; i < 50 && inputs.equals("[]"); i++) {
			Thread.sleep(100);
			// The parameters page's table is the second one found in the dialog, polled up to
			// about 5 seconds.
			inputs = ui(() -> Arrays.toString(Ui.find(wizard, Table.class).get(1).getItems()));
		}
		assertTrue(inputs + " " + Ui.shells(), inputs.contains("Key"));
		press(wizard, "Select All");
		press(wizard, "Finish");
		assertEquals("Key", collector.valueOf("InputCollectorParameter/@name"));
		// Finish must wire the link's parameter source to the new collector parameter's id.
		assertEquals(collector.valueOf("InputCollectorParameter/@id"), model.valueOf("//Link[@to='dau1']/LinkParameter/@source"));
	}

	@Test
	public void portAddedInAServiceViewHasItsSolicitUnit() throws Exception {
		IProject project = shop("unitTypesPort");
		IWebProject model = Ui.model(project);
		IMFElement services = model.selectSingleElement("//ServiceView");
		MFGraphEditor graph = select(Ui.openWebProject(project), services);
		ui(() -> {
			graph.getGraphicalViewer().select(graph.getGraphicalViewer().getContents());
			action(graph, AddPortAction.class).run();
			return null;
		});
		assertEquals("Solicit1", model.valueOf("//ServiceView/Port/OperationUnits/SolicitUnit/@name"));
	}

	@Test
	public void unitTransformedIntoAContentModule() throws Exception {
		IProject project = shop("unitTypesTransform");
		IWebProject model = Ui.model(project);
		Shell wizard = dialogOf(action(siteView(project, "//IndexUnit"), TransformIntoModuleAction.class));
		press(wizard, "Finish");
		IMFElement instance = model.selectSingleElement("//Page[@id='page1']/ContentUnits/ModuleInstanceUnit");
		// The instance's moduleId names the new module, whose default name must be "Content Module
		// 1".
		assertEquals("Content Module 1", model.valueOf("//ModuleView/ContentModule[@id='" + instance.valueOf("@moduleId") + "']/@name"));
		assertNull(model.selectSingleElement("//Page/ContentUnits/IndexUnit"));
		// Exactly one IndexUnit must now sit somewhere inside that module.
		assertEquals("the unit moved into the module", 1, model.selectElements("//ContentModule[@id='" + instance.valueOf("@moduleId") + "']//IndexUnit").size());
	}

	@Test
	public void editEntryUnitAddsASelectionField() throws Exception {
		IProject project = shop("unitTypesEntry");
		IWebProject model = Ui.model(project);
		MFGraphEditor siteView = siteView(project, "//EntryUnit");
		Shell dialog = dialogOf(pluginAction(siteView, "EditEntryUnitAction", ui(siteView.getGraphicalViewer()::getSelection)));
		press(dialog, "Add Selection Field");
		press(dialog, "OK");
		assertEquals("text", model.valueOf("//EntryUnit/Field/@name"));
		assertEquals(1, model.selectElements("//EntryUnit/SelectionField").size());
	}

	@Test
	public void contentAndOperationUnitTypeAddedToASiteView() throws Exception {
		IProject project = shop("unitTypesAdd");
		// the site view's operation units, as a new site view has them
		WebProjectTest.editModel(project, model -> model.replace("</Page></SiteView>", "</Page><OperationUnits/></SiteView>"));
		EditPartViewer viewer = siteView(project).getGraphicalViewer();
		AddUnitAction add = ui(() -> {
			viewer.select(viewer.getContents());
			return (AddUnitAction) BPMWorkbench.contextMenuAction(viewer.getControl(), "Query Unit");
		});
		Ui.settle();
		ui(() -> {
			// the site view it was offered for (the action does not follow the selection by itself)
			add.setSelection(viewer.getSelection());
			add.run();
			return null;
		});
		assertEquals("Query1", Ui.model(project).valueOf("//SiteView/OperationUnits/QueryUnit/@name"));
	}

	@Test
	public void siteViewPaletteOffersTheRuntimesUnitTypes() throws Exception {
		MFGraphEditor siteView = siteView(shop("unitTypesPalette"));
		List<String> labels = ui(() -> {
			// the unit tools of the palette, by unit project, as the site view editor fills its palette
			SiteViewEditorPaletteHandler palette = new SiteViewEditorPaletteHandler(siteView);
			List<String> tools = new ArrayList<String>();
			for (String category : palette.getCategoryKeys()) {
				palette.getCategoryToolEntries(category).forEach(tool -> tools.add(tool.getLabel()));
			}
			return tools;
		});
		for (String type : new String[] { "Switch Unit", "Get Unit", "Login Unit", "Time Unit", "Query Unit", "Request Response Unit" }) {
			assertTrue(type + " in " + labels, labels.contains(type));
		}
		// Solicit, Input Collector and Init Job units must not be offered in a site view's
		// palette.
		assertFalse(labels.toString(), labels.contains("Solicit Unit") || labels.contains("Input Collector Unit") || labels.contains("Init Job Unit"));
	}
}
