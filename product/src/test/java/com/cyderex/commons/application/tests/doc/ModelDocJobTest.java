package com.cyderex.commons.application.tests.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.core.modeldoc.BPMGenerationSettingsFactory;
import com.cyderex.bpm.ui.jobs.GenerateBPMModelDocJob;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.ui.actions.GenerateWebMLDocAction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The documentation jobs of a web project (the web action's export, as the documentation dialog's Generate runs it)
 * and of a process (the job the process action makes), as HTML and as PDF, with the style folder and the page templates
 * of com.cyderex.ide.ui. Without diagrams: drawing them opens the model editors, which the licence check refuses here.
 */
public class ModelDocJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The settings as the documentation dialog gives them to a new user (no author, no company), in the kind. */
	private DefaultGenerationSettings settings(IGenerationSettingsFactory factory, Kind kind) throws Exception {
		DefaultGenerationSettings settings = factory.createEmptySettings(false);
		settings.setTitle("Shop");
		settings.setAuthor("");
		settings.setCompanyName("");
		settings.setKind(kind);
		settings.setTargetPath(tmp.newFolder().getPath());
		settings.setOpenCreatedFile(false);
		settings.setCustomPref(IGenerationSettingsFactory.GENERATE_DIAGRAMS.key, false);
		return settings;
	}

	/**
	 * Waits for the job; the file it opens (its kind's), after a run whose log tells of no exception (the PDF mode reads
	 * the style folder's icons/Empty1x1.png, and logs it when it can't).
	 */
	private static File written(Job job, DefaultGenerationSettings settings, String docName) throws Exception {
		job.join();
		File target = new File(settings.getTargetPath());
		String log = new String(Files.readAllBytes(new File(target, "log/" + docName + "Generation.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, job.getResult().isOK());
		assertFalse(log, log.contains("Exception"));
		return new File(target, settings.getGenerationModeKindFactory().getGenerationModeKind(settings.getKind()).getFileToOpen());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void webAndProcessDocumentationAsHtmlAndPdf() throws Exception {
		IFile web = ModelDocContextTest.webModel("webDocJob");
		DefaultGenerationSettings settings = settings(WebMLGenerationSettingsFactory.INSTANCE, Kind.MULTI_HTML);
		File index = written(GenerateWebMLDocAction.exportWebMLDoc(web, settings), settings, "CydeRexDoc");
		// the project's page links the site view's page, whose page links the home page's
		assertTrue(read(index), read(index).contains("<a href=\"sv1.html#"));
		assertTrue(read(new File(index.getParentFile(), "sv1.html")).contains("<a href=\"page1.html#"));
		assertTrue(read(new File(index.getParentFile(), "page1.html")).contains("Products"));
		assertTrue(new File(index.getParentFile(), "CydeRexDocStyle/style.css").isFile());
		settings = settings(WebMLGenerationSettingsFactory.INSTANCE, Kind.PDF);
		File pdf = written(GenerateWebMLDocAction.exportWebMLDoc(web, settings), settings, "CydeRexDoc");
		assertEquals("%PDF", read(pdf).substring(0, 4));

		IFile process = ModelDocContextTest.orderProcess("bpmDocJob");
		for (Kind kind : new Kind[] { Kind.MULTI_HTML, Kind.PDF }) {
			settings = settings(BPMGenerationSettingsFactory.INSTANCE, kind);
			Job job = new GenerateBPMModelDocJob(process, settings, MFUIRegistry.getModelPersister("bpm").readModel(process).rootElement,
					null, "ModelDoc");
			job.schedule();
			File file = written(job, settings, "BPMDoc");
			assertTrue(kind == Kind.PDF ? read(file).startsWith("%PDF") : read(new File(file.getParentFile(), "check.html")).contains("Check order"));
		}
	}
}
