package com.cyderex.commons.application.tests.doc;

import static org.junit.Assert.assertEquals;

import com.cyderex.bpm.core.modeldoc.BPMGenerationSettingsFactory;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMDocContext;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMGenerationModeFactory;
import com.cyderex.commons.application.tests.bpm.BPMWorkspace;
import com.cyderex.commons.application.tests.ide.WebProjectTest;
import com.cyderex.commons.application.tests.webapp.WebApplicationProject;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocContext;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLGenerationModeFactory;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model documentation of a workspace project, through the documentation job's own context: for a process file in a
 * business modelling project, the context that GenerateBPMModelDocJob builds (BPMDocContext, with the job's settings
 * and HTML mode) gives the process, its pool, lane and task a page each, and each page lists the elements under it.
 * Likewise for a web project made by the new project wizard, through the web job's WebMLDocContext: the project's page
 * lists its site view and entity, the page's its unit. The whole jobs are ModelDocJobTest's.
 */
public class ModelDocContextTest {

	/** The job's own part of the modes: it runs the page templates through the shared Groovy registry. */
	static final IGenerationMode.IGeneratorJob JOB = (template, params, writer, monitor, ticks, log) -> GroovyHelper.REGISTRY
			.getGroovyTemplate(template, null, GroovyHelper.CLASS_LOADER).evaluate(params, writer);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void processDocumentationListsThePoolLaneAndTask() throws Exception {
		IFile file = orderProcess("bpmDoc");
		IMFRootElement root = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;

		DefaultGenerationSettings settings = BPMGenerationSettingsFactory.INSTANCE.createEmptySettings(false);
		GenerationDocInfo info = settings.getGenerationDocInfo();
		info.setProjectFile(file);
		StringWriter log = new StringWriter();
		IGenerationMode mode = BPMGenerationModeFactory.INSTANCE.getGenerationMode(Kind.MULTI_HTML,
				settings.getGenerationModeKindFactory(), info, tmp.newFolder("html"), JOB,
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

	@Test
	public void webDocumentationListsTheSiteViewPageAndUnit() throws Exception {
		IFile file = webModel("webDoc");
		IMFRootElement root = MFPlugin.getDefault().getModel(file);

		DefaultGenerationSettings settings = WebMLGenerationSettingsFactory.INSTANCE.createEmptySettings(false);
		GenerationDocInfo info = settings.getGenerationDocInfo();
		info.setProjectFile(file);
		StringWriter log = new StringWriter();
		IGenerationMode mode = WebMLGenerationModeFactory.INSTANCE.getGenerationMode(Kind.MULTI_HTML,
				settings.getGenerationModeKindFactory(), info, tmp.newFolder("webhtml"), JOB,
				Platform.getBundle("com.cyderex.ide.ui"), "DocumentGeneration", log);
		IModelDocContext context = WebMLDocContext.createWebMLDocContext(Collections.singletonList(root), null, file, mode,
				settings, MFUIPlugin.ImageFormat.PNG, false, WebMLTreeChildrenComparator.INSTANCE, log, new NullProgressMonitor());

		Map<String, Document> pages = pages(context, info);
		assertEquals(pages.keySet().toString(), Arrays.asList("sv1", "page1"), new ArrayList<String>(pages.keySet()).subList(1, 3));
		Document projectPage = pages.values().iterator().next();
		assertEquals(projectPage.asXML(), "1|1", projectPage.valueOf("concat(count(//Div[@className='SiteViewSummary']/Div[@className='Node']), '|', "
				+ "count(//Div[@className='EntitySummary']/Div[@className='Node']))"));
		assertEquals(pages.get("page1").asXML(), 1, pages.get("page1").selectNodes(
				"//SummarySection/Div/Div[@className='IndexUnitSummary']/Div[@className='Node']").size());
	}

	/** A business modelling project with the process Order: a pool with a lane holding the task "Check order". */
	public static IFile orderProcess(String projectName) throws Exception {
		IProject project = BPMWorkspace.createProject(projectName);
		return BPMWorkspace.write(project, "Processes/Order.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='porder' name='Order'"
				+ BPMWorkspace.GR + "><Pool id='pool' uuid='pool1' name='Office' laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'>"
				+ "<Task id='check' uuid='t1' name='Check order' gr:x='120' gr:y='30'/></Lane></Pool></BPMProject>");
	}

	/**
	 * The Model.wr of a web project made by the new project wizard, with an entity and a site view whose home page shows it
	 * in an index unit; its model read and registered under its file as the editor's createModel does (its load check, the
	 * model's control value with the licensed configuration, which the start check's cancelled activation leaves unset, is
	 * not run here).
	 */
	public static IFile webModel(String projectName) throws Exception {
		IFile file = WebProjectTest.editModel(WebProjectTest.webProject(projectName), model -> model
				.replace("</DataModel>", "<Entity id='ent1' name='Product'><Attribute id='att1' name='oid' key='true' type='integer'/></Entity></DataModel>")
				.replace("</WebModel>", "<SiteView id='sv1' name='Shop' homePage='page1'><Page id='page1' name='Home'>"
						+ "<ContentUnits><IndexUnit id='iu1' name='Products' entity='ent1'/></ContentUnits></Page></SiteView></WebModel>"));
		WebApplicationProject.registerBehindCheck(file);
		return file;
	}

	/** The documented models' pages, written as the job writes them into its XML folder, by model id. */
	private Map<String, Document> pages(IModelDocContext context, GenerationDocInfo info) throws Exception {
		File xml = tmp.newFolder();
		Map<String, Document> pages = new LinkedHashMap<String, Document>();
		for (IModelDocContext.ModelInfo modelInfo : context.getModelInfoList()) {
			if (modelInfo.sheetKind != ModelDocSheet.STANDARD_SHEET_KIND) { // a top-level page's layout has a sheet of its own
				continue;
			}
			for (File page : context.createModelDoc(modelInfo, info).createPages(xml)) {
				pages.put(modelInfo.model.valueOf("@id"), new SAXReader().read(page));
			}
		}
		return pages;
	}
}
