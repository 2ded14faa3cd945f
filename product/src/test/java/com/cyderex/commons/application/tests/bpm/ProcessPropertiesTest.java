package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.ui.actions.EditProcessParametersAction;
import com.cyderex.bpm.ui.editors.ProjectEditor;
import com.cyderex.bpm.ui.properties.BPMProjectPublishPropertySection;
import com.cyderex.commons.application.tests.ide.WebPropertiesTest;
import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;

/**
 * The Properties view of the process editor, as WebPropertiesTest checks the web one: the tabs and sections the bpm.ui
 * bundle declares for the editor's contributor id, for a task, a gateway and a pool of a process read as the editor reads it;
 * the plug-in action of its diagram's context menu; and a task selected in the diagram as a click selects it.
 */
public class ProcessPropertiesTest {

	@Rule
	public final BPMWorkbench.BPMPerspective perspective = new BPMWorkbench.BPMPerspective();

	@Test
	public void taskGatewayAndPoolShowTheirTabsAndEditTheModel() throws Exception {
		IFile file = BPMWorkspace.write(BPMWorkspace.createProject("bpmProperties"), "Processes/Order.bpm", BPMWorkspace.BPM
				+ "<BPMProject id='prj' uuid='pprops' name='Order'" + BPMWorkspace.GR + "><Pool id='pool' uuid='pool1' name='Office' "
				+ "laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'><Task id='check' uuid='t1' name='Check order'/>"
				+ "<ExclusiveGateway id='gw' uuid='g1' name='Valid?'/></Lane></Pool></BPMProject>");
		IMFRootElement root = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;
		String editor = "com.cyderex.bpm.ui.editors.BPMProjectEditor";
		WebPropertiesTest.check(editor, root.selectSingleElement("//Task"),
				"general:TaskPropertySection duration:TaskDurationPropertySection appearance:GenericTaskAppearancePropertySection");
		WebPropertiesTest.check(editor, root.selectSingleElement("//ExclusiveGateway"),
				"general:ExclusiveGatewayPropertySection publish:ExclusiveGatewayPublishPropertySection");
		WebPropertiesTest.check(editor, root.selectSingleElement("//Pool"), "general:PoolPropertySection");
	}

	/**
	 * The plug-in action of the process diagram editor's context menu, created as the editor creates it, for a process
	 * opened behind the licence check: the process parameters, the one of the process model.
	 */
	@Test
	public void processEditorHasTheProcessParametersAction() throws Exception {
		IFile file = BPMWorkspace.write(BPMWorkspace.createProject("bpmActions"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		MFMultiEditor editor = perspective.openBehindCheck(file);
		List<PluginSelectionAction> actions = ui(() -> MFUIPlugin.getDefault().createPluginActions((ProjectEditor) editor.getGraphEditorList().get(0)));
		assertEquals(1, actions.size());
		assertTrue(actions.get(0) instanceof EditProcessParametersAction);
	}

	/** A task selected in the process diagram as a click selects it: the display thread answers, the Properties view shows the task. */
	@Test
	public void aTaskSelectedInTheDiagramShowsItsProperties() throws Exception {
		IFile file = BPMWorkspace.write(BPMWorkspace.createProject("bpmSelection"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		MFMultiEditor editor = perspective.openBehindCheck(file);
		MFGraphEditor graph = ui(() -> editor.getGraphEditorList().get(0));
		IMFElement task = ui(() -> graph.getRootModelElement().selectSingleElement("//Task"));
		assertSame(task, WebPropertiesTest.selectInDiagram(editor, graph, task));
	}

	/**
	 * A task that takes its values from a global task (one the workspace lacks here) shown in the Properties view: the
	 * section fills it, and locks the code that the global task gives.
	 */
	@Test
	public void aTaskOfAGlobalTaskShowsItsProperties() throws Exception {
		IFile file = BPMWorkspace.write(BPMWorkspace.createProject("bpmGlobalTask"), "Processes/Order.bpm",
				XPDLExchangeTest.PROCESS.replace("<Task ", "<Task globalTask='gtmissing' "));
		IMFElement task = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement.selectSingleElement("//Task");
		inPropertyPage(task, (page, selection) -> {
			AbstractGEFPropertySection<?> general = (AbstractGEFPropertySection<?>) page.getCurrentTab().getSections()[0];
			List<String> disabled = new ArrayList<String>();
			for (IPropertyItem item : general.getPropertyItems()) {
				if (item instanceof AbstractPropertyItem && !((AbstractPropertyItem<?>) item).isEnabled()) {
					disabled.add(((AbstractPropertyItem<?>) item).getLabelText());
				}
			}
			assertTrue(disabled.toString(), disabled.contains("Code"));
		});
	}

	/**
	 * A signal end node with its signal set, of a process that no editor holds to edit (the Properties view refreshes it
	 * as a read-only project's): the section locks its signal and input coupling, as the message end's section locks its
	 * target message and input coupling.
	 */
	@Test
	public void aSignalEndOfAReadOnlyProcessLocksItsSignalAndCoupling() throws Exception {
		IFile file = BPMWorkspace.write(BPMWorkspace.createProject("bpmSignalEnd"), "Processes/Order.bpm",
				XPDLExchangeTest.PROCESS.replace("<EndEvent ", "<EndSignal signal='sstock' "));
		IMFElement end = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement.selectSingleElement("//EndSignal");
		inPropertyPage(end, (page, selection) -> {
			Map<String, AbstractPropertyItem<?>> items = new HashMap<String, AbstractPropertyItem<?>>();
			for (IPropertyItem item : ((AbstractGEFPropertySection<?>) page.getCurrentTab().getSections()[0]).getPropertyItems()) {
				if (item instanceof AbstractPropertyItem) {
					items.put(((AbstractPropertyItem<?>) item).getLabelText(), (AbstractPropertyItem<?>) item);
				}
			}
			// the first link of each: Select Signal, Select (the coupling dialog)
			assertFalse(items.get("Signal").getPropertyHyperlink(0).isEnabled());
			assertFalse(items.get("Input Coupling").getPropertyHyperlink(0).isEnabled());
		});
	}

	/**
	 * The publish style of a process that no editor holds to edit (refreshed as a read-only project's) is locked. The
	 * Publish tab shows only with a licence, so its section is made here on the page, as the page makes its sections.
	 */
	@Test
	public void thePublishStyleOfAReadOnlyProcessIsLocked() throws Exception {
		IFile file = BPMWorkspace.write(BPMWorkspace.createProject("bpmPublish"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		IMFElement project = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;
		inPropertyPage(project, (page, selection) -> {
			BPMProjectPublishPropertySection publish = new BPMProjectPublishPropertySection();
			Composite composite = page.getWidgetFactory().createComposite(page.getControl().getParent());
			publish.createControls(composite, page);
			publish.setInput(null, selection);
			publish.refresh();
			AbstractPropertyItem<?> style = (AbstractPropertyItem<?>) publish.getPropertyItems().get(0);
			assertEquals("Publish Style", style.getLabelText());
			assertFalse(style.getFocusableControls().get(0).isEnabled());
		});
	}

	/** What a test checks on the property page. */
	private interface PageCheck {
		void check(MFTabbedPropertySheetPage page, StructuredSelection selection) throws Exception;
	}

	/**
	 * Shows the element in a property page of the process editor's contributor, selected as the outline selects it, and
	 * runs the check on the page.
	 */
	private static void inPropertyPage(IMFElement element, PageCheck check) throws Exception {
		ui(() -> {
			Shell shell = new Shell(Display.getCurrent());
			MFTabbedPropertySheetPage page = new MFTabbedPropertySheetPage(() -> "com.cyderex.bpm.ui.editors.BPMProjectEditor", new CommandStack());
			try {
				page.createControl(shell);
				StructuredSelection selection = new StructuredSelection(new AbstractTreeEditPart(element) {
				});
				page.selectionChanged(null, selection);
				check.check(page, selection);
			} finally {
				page.dispose();
				shell.dispose();
			}
			return null;
		});
	}
}
