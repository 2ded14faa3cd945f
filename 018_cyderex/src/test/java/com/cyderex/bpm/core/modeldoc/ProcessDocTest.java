/*
 * Builds a small process model in memory, wraps it in a documentation context modeled on the BPM
 * job's, and checks which models get documentation sheets and what the generated pages list.
 * ProcessContext feeds the project through getElements and stubs every workspace-dependent hook
 * with empty or null answers, and mode supplies a proxy generation mode. Single sheets are
 * rendered through page, which writes the pages to a temporary directory and parses the first one
 * back with dom4j.
 */
package com.cyderex.bpm.core.modeldoc;

import static org.junit.Assert.*;

import com.cyderex.bpm.core.operations.EmbeddedSubprocessClipboardHandler;
import com.cyderex.bpm.core.operations.ParallelGatewayClipboardHandler;
import com.cyderex.bpm.model.*;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMDocContext;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.*;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The model documentation for a process: the documentation context, built the way the BPM job's
 * context is (its models and diagram models from the process handlers' XPath conditions), lists
 * the process, its pool, lanes and task as documented models; the process page lists its pool, the
 * lane page its task and gateway, the task page its associated event.
 * The job's BPMDocContext also reads the workspace's referenced files, so the test context is the
 * BPM base context with no UUID references.
 */
public class ProcessDocTest {

	static final class ProcessContext extends AbstractBPMDocContext {
		ProcessContext(IMFElement root, GenerationSettings settings) {
			// The root list and the element set come from getElements with the job's comparator,
			// so sheet order follows the job's ordering.
			this(getElements(Collections.singletonList(root), null, BPMDocContext.OBJECT_COMPARATOR), settings);
		}
		private ProcessContext(Pair<List<IMFElement>, Set<IMFElement>> elements, GenerationSettings settings) {
			super(elements.first, elements.second, null, mode(settings), settings, MFUIPlugin.ImageFormat.PNG, false,
					BPMDocContext.OBJECT_COMPARATOR, new StringWriter());
		}
		/**
		 * The overrides below answer every UUID, id, label and appendix query with empty lists,
		 * empty strings or null, so these lookups need no workspace; getText returns an element's
		 * name attribute.
		 */
		public List<Pair<String, IMFElement>> getUUIdRefs(String uuidRefs) { return Collections.emptyList(); }
		public UnmodifiablePair<String, String> computeUUIdAnchor(IMFElement element, String uuid) { return null; }
		public Map<String, IMFElement> getUUIdRefsMap() { return Collections.emptyMap(); }
		public String getLabelSelectorExpression(IMFElement selector, String xmlAttrValue) { return xmlAttrValue; }
		protected List<ModelDocAttributeType> createModelDocAttributeTypes() { return new ArrayList<ModelDocAttributeType>(); }
		public String getText(Object e) { return e instanceof IMFElement ? ((IMFElement) e).valueOf("@name") : String.valueOf(e); }
		public String getPropertyLabel(Object property) { return getText(property); }
		public String getImagePath(Object element) { return ""; }
		public List<Pair<String, IMFElement>> getIdRefs(IMFRootElement r, String v, String c) { return Collections.emptyList(); }
		public String getLabelDerivationQuery(IMFElement element) { return ""; }
		public Comparator<IMFElement> getFlatElementComparator() { return getHierarchicalElementComparator(); }
		public ModelDocPropertyFactory getModelDocPropertyFactory() { return BPMDocPropertyFactory.INSTANCE; }
		public ModelDocAppendix createModelDocAppendix(AppendixInfo appendixInfo) { return null; }
		public AbstractAppendixPage createAppendixPage(AppendixInfoKind kind) { return null; }
	}

	/** The job's generation mode as far as the context uses it: page file names and comment types. */
	static IGenerationMode mode(GenerationSettings settings) {
		// Only two methods of the mode are answered: computeTargetFileName appends ".html" to its
		// first argument, and getGenerationModeKindFactory comes from the settings. Every other
		// call returns null.
		return (IGenerationMode) Proxy.newProxyInstance(ProcessDocTest.class.getClassLoader(),
				new Class<?>[] { IGenerationMode.class }, (proxy, method, args) -> {
					String name = method.getName();
					return name.equals("computeTargetFileName") ? args[0] + ".html"
							: name.equals("getGenerationModeKindFactory") ? settings.getGenerationModeKindFactory() : null;
				});
	}

	@Test
	public void processSheetsListTheLanesAndTheTask() throws Exception {
		BPMTestModels.registerWithImages();
		IBPMProject project = (IBPMProject) BPMTestModels.load(IBPMElement.MODEL_ID, "<BPMProject id='prj' uuid='p1'/>");
		// One undo history collects all the edits that build the model.
		RedoUndoOperations ops = new RedoUndoOperations();
		IPool pool = BPMTestModels.add(IPool.class, project, "pool1", ops);
		ILane lane = BPMTestModels.add(ILane.class, pool, "lane1", ops);
		BPMTestModels.add(ILane.class, pool, "lane2", ops);
		ITask task = BPMTestModels.add(ITask.class, lane, "task1", ops);
		Operations.changeAttributeValue(task, "name", "Approve order", ops, project);
		BPMTestModels.add(IParallelGateway.class, lane, "and1", ops);
		// Its timer child therefore appears on the task's sheet, as the check on the fourth sheet
		// shows.
		IMFElement events = EmbeddedSubprocessClipboardHandler.createAssociatedEvents(); // a container without id
		Operations.addNode(events, task, null, false, ops, project);
		BPMTestModels.add(IIntermediateCatchingTimer.class, events, "timer1", ops);

		GenerationSettings settings = BPMGenerationSettingsFactory.INSTANCE.createEmptySettings(false);
		IModelDocContext context = new ProcessContext(project, settings);

		List<String> models = new ArrayList<String>();
		for (IModelDocContext.ModelInfo info : context.getModelInfoList()) {
			models.add(info.model.valueOf("@id"));
		}
		// Sheets follow depth-first order: the lane1 subtree, with its task, comes before lane2.
		assertEquals(Arrays.asList("prj", "pool1", "lane1", "task1", "lane2"), models); // a gateway has no sheet
		// an activity is drawn with its flows' nodes (BPMModelDocDiagramCreator), the process has no diagram
		assertEquals(Collections.singleton(task), context.getDiagramModels(task));
		assertTrue(context.getDiagramModels(project).isEmpty());

		// each sheet lists the documented elements right under its model
		Document processPage = page(context, context.getModelInfoList().get(0));
		assertEquals("BPMProject", processPage.valueOf("/Page/@elementTag"));
		assertEquals(1, processPage.selectNodes("//SummarySection/Div/Div[@className='PoolSummary']//Item").size());
		Document lanePage = page(context, context.getModelInfoList().get(2));
		assertEquals("Lane", lanePage.valueOf("/Page/@elementTag"));
		// Elements are labelled by their name attribute through getText, which is why the task is
		// found by 'Approve order' rather than by its id.
		assertEquals(1, lanePage.selectNodes("//SummarySection//Item[@label='Approve order']").size());
		assertEquals(1, page(context, context.getModelInfoList().get(3)).selectNodes(
				"//Div[@className='IntermediateCatchingTimerSummary']/Div[@className='Node']").size());
		String gateways = "//Div[@className='ParallelGatewaySummary']";
		assertEquals(1, lanePage.selectNodes(gateways).size());
		// The flag is static, so it is restored in finally; otherwise a failed assertion would
		// leave gateways hidden for every later test in the JVM.
		ParallelGatewayClipboardHandler.ENABLE_FOR_MODEL_DOC = false; // the setting that leaves them out
		try {
			// A fresh page is generated because the first lanePage was built while the flag was
			// still on.
			assertTrue(page(context, context.getModelInfoList().get(2)).selectNodes(gateways).isEmpty());
		} finally {
			ParallelGatewayClipboardHandler.ENABLE_FOR_MODEL_DOC = true;
		}
	}

	/** The page of a model, made as the context's createModelDoc makes it (without a workspace revision). */
	static Document page(IModelDocContext context, IModelDocContext.ModelInfo info) throws Exception {
		ModelDoc doc = new ModelDoc("prj", "", context.getMode());
		// Only this one sheet is added, so the first created page is that sheet's page.
		doc.addModelDocSheet(info.modelDocSheetHandler.createModelDocSheet(info.model, info.id, context, info.sheetKind));
		// Each call writes into a new temporary directory, so pages of separate calls cannot
		// collide.
		File dir = Files.createTempDirectory("bpmdoc").toFile();
		return new SAXReader().read(doc.createPages(dir).get(0));
	}
}
