/*
 * Points the workspace variable deploy_loc at a temporary folder, keeping the original variables
 * so they can be restored. It creates a project whose local folder holds welcome.html and first
 * checks that the editor refuses the unregistered model. It then registers the model behind the
 * check, reopens the editor, selects plan dpl1 in the outline tree and runs ExecutePlanAction on
 * the UI thread. The plan's jobs finish asynchronously, so the WAR is polled for before the copied
 * application and the archive's entries are checked.
 */
package com.cyderex.commons.application.tests.webapp;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.UnsupportedProjectNatureExceptionHandler;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.actions.ExecutePlanAction;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Execute Plan (ExecutePlanAction of the web project editor, on the deployment plan selected in the outline) runs
 * the plan's jobs with their Ant builds: without a licence the editor refuses the model, so no plan can be chosen;
 * behind the licence check the plan generates the web application into the deployment folder (the variable
 * deploy_loc, the project's folder under it), copies the local web application there and packs it as a WAR.
 */
public class ExecutePlanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void executePlanGeneratesCopiesAndPacksTheApplicationBehindTheLicenceCheck() throws Exception {
		File local = tmp.newFolder("local");
		// This file is how the copy of the local web application is recognised, both in the
		// deployed folder and inside the WAR.
		Files.write(new File(local, "welcome.html").toPath(), "<p>Shop</p>".getBytes());
		File deploy = tmp.newFolder("deploy");
		Map<String, String> variables = WRVariablesUtils.getVariables();
		// Changed on a copy, so the original map stays intact for the restore in the finally
		// block.
		Map<String, String> deployment = new HashMap<String, String>(variables);
		deployment.put(WRVariablesUtils.DEPLOY_LOC_VAR, deploy.getPath());
		WRVariablesUtils.storeVariables(deployment);
		WebApplicationProject web = WebApplicationProject.create("genPlan", local);
		try {
			MFMultiEditor editor = web.openEditor();
			// This attribute on the input model marks that the converter refused the model, so
			// there is no plan to choose.
			assertEquals(UnsupportedProjectNatureExceptionHandler.class.getName(), editor.getInputModel().valueOf("@wrModelConverterExceptionHandler"));
			// Closed before registration so that the next openEditor reads the registered model
			// and not the refused one.
			web.close();

			IMFRootElement model = WebApplicationProject.registerBehindCheck(web.modelFile());
			IMFElement plan = model.getElementById("dpl1");
			MFMultiEditor projectEditor = web.openEditor();
			ui(() -> {
				IWorkbenchPage page = projectEditor.getSite().getPage();
				MFGraphEditor graphEditor = projectEditor.getEditor(projectEditor.getInputModel());
				projectEditor.activateEditor(graphEditor);
				page.showView(IPageLayout.ID_OUTLINE, null, IWorkbenchPage.VIEW_ACTIVATE);
				MFGraphContentOutlinePage outline = (MFGraphContentOutlinePage) graphEditor.getAdapter(IContentOutlinePage.class);
				EditPartViewer tree = (EditPartViewer) outline.getAdapter(EditPartViewer.class);
				// The tree's edit-part registry is keyed by model element, so dpl1's element maps
				// to the outline node to select.
				outline.setSelection(new StructuredSelection((EditPart) tree.getEditPartRegistry().get(plan)));
				((ActionRegistry) graphEditor.getAdapter(ActionRegistry.class)).getAction(ExecutePlanAction.class.getName()).run();
				return null;
			});
			File war = new File(deploy, "genPlan.war");
			// Waits at most 600 × 500 ms, that is 300 seconds, for the jobs to write the WAR.
			for (int i = 0; i < 600 && !war.isFile(); i++) {
				Thread.sleep(500);
			}
			// The final check is made while holding JobsSchedulerThread.LOCK, so it waits for any
			// other holder of that lock to release it.
			synchronized (JobsSchedulerThread.LOCK) {
				assertTrue(war.isFile());
			}
			// The plan deploys to the project's folder under deploy_loc, here deploy/genPlan.
			File application = new File(deploy, "genPlan");
			assertTrue(new File(application, "welcome.html").isFile());
			try (JarFile archive = new JarFile(war)) {
				assertNotNull(archive.getEntry("WEB-INF/web.xml"));
				assertNotNull(archive.getEntry("welcome.html"));
			}
			web.checkApplication(application);
		} finally {
			web.close();
			// Restored even on failure, so later runs see the workspace's original variables.
			WRVariablesUtils.storeVariables(variables);
		}
	}
}
