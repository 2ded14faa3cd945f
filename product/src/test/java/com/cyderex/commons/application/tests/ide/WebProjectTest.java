/*
 * Creates web projects through the new web project wizard's own createProject, with its project
 * description and a parameter map shaped like the one its pages fill. Other tests reuse webProject
 * to get a project, and editModel to change its Model.wr while keeping the control value valid.
 * The test checks the nature, that the core builder comes first in the build spec, the model's
 * default locale, and that the stored control value equals the computed one.
 */
package com.cyderex.commons.application.tests.ide;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.ide.core.WebProjectNature;
import com.cyderex.ide.core.resources.WRCoreBuilder;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * A new web project made the way the new web project wizard makes it (its description and its project creation, with
 * the template the ide.ui bundle ships): the web project nature, the core builder, and a Model.wr that the web model
 * reads, whose control value is the one the web model's load check expects.
 */
public class WebProjectTest {

	/** Creates the web project (the wizard's path, without its pages) unless it exists. */
	public static IProject webProject(String name) throws CoreException {
		// An existing project is returned as it is, so tests sharing a name share one project
		// whatever settings made it.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			// An empty database map and the locale it_IT.
			create(project, new HashMap<String, Object>(), "it", "IT");
		}
		return project;
	}

	/** Creates the project as the new web project wizard does, with the database settings and the locale of its pages. */
	public static void create(IProject project, Map<String, Object> db, String language, String country) throws CoreException {
		Map<String, Object> locale = new HashMap<String, Object>();
		locale.put("language", language);
		locale.put("country", country);
		// db, rtDB and locale are the keys createProject reads. rtDB is always an empty map here.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("db", db);
		params.put("rtDB", new HashMap<String, Object>());
		params.put("locale", locale);
		new WebProjectWizard().createProject(WebProjectWizard.createProjectDescription(project.getName(), null), project, params,
				new NullProgressMonitor());
	}

	/** Edits the text of the project's Model.wr, then writes it with the control value the web model's load check expects. */
	public static IFile editModel(IProject project, UnaryOperator<String> edit) throws Exception {
		IFile file = project.getFile("Model.wr");
		// Reads the file's bytes from disk as UTF-8 before the edit is applied.
		String model = edit.apply(new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8));
		Document document = new SAXReader().read(new StringReader(model));
		// The edit changes the document's content, so the control code is recomputed. Without
		// this, loading the model would fail its check.
		WebMLModelConverter.updateControlCode(document);
		// Written with force true and no local history.
		file.setContents(new ByteArrayInputStream(document.asXML().getBytes(StandardCharsets.UTF_8)), true, false, null);
		return file;
	}

	@Test
	public void newWebProjectHasNatureBuilderAndModel() throws Exception {
		IProject project = webProject("NewWebProject");
		assertTrue(project.hasNature(WebProjectNature.NATURE_ID));
		assertTrue(project.getNature(WebProjectNature.NATURE_ID) instanceof WebProjectNature);
		// Index 0 means the core builder is the first command in the build spec.
		assertEquals(0, AbstractIncrementalBuilder.findBuilder(WRCoreBuilder.ID, project.getDescription().getBuildSpec()));

		InputStream in = project.getFile("Model.wr").getContents();
		Document document;
		try {
			// The stream is closed in finally even when parsing fails.
			document = new SAXReader().read(in);
		} finally {
			in.close();
		}
		// The model is read with the model's own reader and bound by its factory, as the web model
		// loads it.
		IWebProject model = (IWebProject) MFRegistry.getModelFactory(IWebMLElement.MODEL_ID)
				.bindDocument(MFPlugin.createReader(IWebMLElement.MODEL_ID).read(project.getFile("Model.wr").getContents()));
		assertEquals("it", model.getWebModel().getLocaleList().get(0).valueOf("@language"));
		assertTrue(model.getWebModel().getLocaleList().get(0).isDefaultLocale());
		// where the project editor adds databases and web service providers
		assertNotNull(model.getServiceDataProviders());
		String control = document.getRootElement().element("WebModel").attributeValue("control");
		// The stored control attribute must equal the first part of the value computed from the
		// same document.
		assertEquals(WebMLModelConverter.computeControlValue(document).first, control);
	}
}
