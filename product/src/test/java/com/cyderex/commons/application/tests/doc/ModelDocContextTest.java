package com.cyderex.commons.application.tests.doc;

import static org.junit.Assert.assertEquals;

import com.cyderex.bpm.core.modeldoc.BPMGenerationSettingsFactory;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMDocContext;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMGenerationModeFactory;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.transform.groovy.GroovyHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model documentation of a workspace project, through the documentation job's own context: for a process file in a
 * business modelling project, the context that GenerateBPMModelDocJob builds (BPMDocContext, with the job's settings
 * and HTML mode) gives the process, its pool, lane and task a page each, and each page lists the elements under it.
 * The job itself also copies its style folder (DocumentGeneration/) from the bundle, which the product doesn't ship.
 */
public class ModelDocContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void processDocumentationListsThePoolLaneAndTask() throws Exception {
		for (int i = 0; i < 120 && !MFUIPlugin.getDefault().isInitDone(); i++) { // the BPM persisters
			Thread.sleep(500);
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("bpmDoc");
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { BusinessModelingNature.NATURE_ID });
		project.setDescription(description, null);
		project.getFolder("Processes").create(true, true, null);
		IFile file = project.getFile("Processes/Order.bpm");
		file.create(new ByteArrayInputStream(("<?xml version='1.0' encoding='UTF-8'?><?bpm version=\"1.0.0\"?>"
				+ "<BPMProject id='prj' uuid='porder' name='Order' xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'>"
				+ "<Pool id='pool' uuid='pool1' name='Office' laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'>"
				+ "<Task id='check' uuid='t1' name='Check order' gr:x='120' gr:y='30'/></Lane></Pool></BPMProject>")
				.getBytes(StandardCharsets.UTF_8)), true, null);
		IMFRootElement root = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;

		DefaultGenerationSettings settings = BPMGenerationSettingsFactory.INSTANCE.createEmptySettings(false);
		GenerationDocInfo info = settings.getGenerationDocInfo();
		info.setProjectFile(file);
		StringWriter log = new StringWriter();
		// the job runs the page templates through the shared Groovy registry
		IGenerationMode.IGeneratorJob job = (template, params, writer, monitor, ticks, l) -> GroovyHelper.REGISTRY
				.getGroovyTemplate(template, null, GroovyHelper.CLASS_LOADER).evaluate(params, writer);
		IGenerationMode mode = BPMGenerationModeFactory.INSTANCE.getGenerationMode(Kind.MULTI_HTML,
				settings.getGenerationModeKindFactory(), info, tmp.newFolder("html"), job,
				Platform.getBundle("com.cyderex.bpm.ui"), "DocumentGeneration", log);
		IModelDocContext context = BPMDocContext.createBPMDocContext(Collections.singletonList(root), null, file, mode,
				settings, MFUIPlugin.ImageFormat.PNG, false, BPMDocContext.OBJECT_COMPARATOR, log, new NullProgressMonitor());

		Map<String, Document> pages = pages(context, info);
		assertEquals("[prj, pool, lane, check]", pages.keySet().toString());
		assertEquals(pages.get("prj").asXML(), 1, pages.get("prj").selectNodes("//SummarySection//Item[@label='Office']").size());
		assertEquals(pages.get("pool").asXML(), 1, pages.get("pool").selectNodes("//SummarySection//Item[@label='Desk']").size());
		assertEquals(pages.get("lane").asXML(), 1, pages.get("lane").selectNodes("//SummarySection//Item[@label='Check order']").size());
		assertEquals("Task", pages.get("check").valueOf("/Page/@elementTag"));
	}

	/** The documented models' pages, written as the job writes them into its XML folder, by model id. */
	private Map<String, Document> pages(IModelDocContext context, GenerationDocInfo info) throws Exception {
		File xml = tmp.newFolder();
		Map<String, Document> pages = new LinkedHashMap<String, Document>();
		for (IModelDocContext.ModelInfo modelInfo : context.getModelInfoList()) {
			for (File page : context.createModelDoc(modelInfo, info).createPages(xml)) {
				pages.put(modelInfo.model.valueOf("@id"), new SAXReader().read(page));
			}
		}
		return pages;
	}
}
