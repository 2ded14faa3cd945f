/*
 * Prepares Groovy templates and scripts in the background at startup. A system UI job does nothing
 * but schedule a second job of LONG priority. That second job gathers template files from three
 * bundles and from the unit types of two unit projects, plus layout script texts from one unit
 * project. It then builds a webapp tag provider and passes every item to the shared GroovyHelper
 * registry, discarding the returned objects. Failures on single items are skipped, while a missing
 * provider or cancellation ends the run early; each return gives OK.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.webapp.WebAppGroovyTagProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;

public class WRInitJob extends UIJob {

	public WRInitJob() {
		super("Starting CydeRex initialization");
		// A system job is kept out of the user's progress views.
		setSystem(true);
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		// The work runs in a plain Job on a worker thread, keeping the UI thread free; LONG
		// priority lets shorter jobs run first.
		Job job = new RealJob();
		job.setPriority(Job.LONG);
		job.schedule();
		return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
	}

	private final static class RealJob extends Job {

		public RealJob() {
			super("Initializing CydeRex");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Templates are gathered in this order: every .template in the helpers and webapp
			// bundles, five fixed core files, then unit-type templates of the content and
			// operation projects. Only the content project supplies scripts.
			List<File> templateFiles = new ArrayList<File>();
			List<String> scripts = new ArrayList<String>();
			Bundle helpersBundle = Platform.getBundle("com.cyderex.generator.helpers");
			Bundle webAppBundle = Platform.getBundle("com.cyderex.generator.webapp");
			Bundle wrCoreBundle = Platform.getBundle("com.cyderex.ide.core");
			templateFiles.addAll(getBundleTemplates(helpersBundle));
			templateFiles.addAll(getBundleTemplates(webAppBundle));
			// getBundleFile returns null for a missing entry or on IOException, so the list may hold null entries.
			templateFiles.add(getBundleFile(wrCoreBundle, "Logic/LinkInputOutput.template"));
			templateFiles.add(getBundleFile(wrCoreBundle, "Layout/AllLayoutElements.template"));
			templateFiles.add(getBundleFile(wrCoreBundle, "Layout/LayoutAttributes.template"));
			templateFiles.add(getBundleFile(wrCoreBundle, "Layout/LayoutFields.template"));
			templateFiles.add(getBundleFile(wrCoreBundle, "Layout/LayoutLinks.template"));
			addInputOutputTemplates(templateFiles, "com.cyderex.units.content");
			addInputOutputTemplates(templateFiles, "com.cyderex.units.operation");
			addLayoutScripts(scripts, "com.cyderex.units.content");
			// The provider is built only after both lists are filled. A null provider ends the job
			// with OK before any item is loaded.
			IGroovyTagProvider tagProvider = getTagProvider();
			if(tagProvider == null) {
				return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
			}
			// One work unit per item, so 12 templates and 3 scripts give a total of 15.
			monitor.beginTask("", templateFiles.size() + scripts.size());
			try {
				for(File templateFile: templateFiles) {
					// Cancellation is checked before each item and still ends with OK, not a
					// cancel status.
					if(monitor.isCanceled()) {
						return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
					}
					try {
						// A Throwable from any single item is dropped so the remaining items are
						// still processed.
						GroovyHelper.REGISTRY.getGroovyTemplate(templateFile, tagProvider, GroovyHelper.CLASS_LOADER);
					} catch(Throwable ignored) {
					}
					monitor.worked(1);
				}
				for(String script: scripts) {
					if(monitor.isCanceled()) {
						return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
					}
					try {
						GroovyHelper.REGISTRY.getGroovyScript(script, GroovyHelper.CLASS_LOADER, null);
					} catch(Throwable ignored) {
					}
					monitor.worked(1);
				}
			} finally {
				// done runs in finally, so the monitor is closed on the early cancel returns too.
				monitor.done();
			}
			return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
		}
		
		/**
		 * An unknown project adds nothing. Each unit type adds its input template and then its
		 * output template, skipping null files.
		 */
		private void addInputOutputTemplates(List<File> templateFiles, String unitProjectName) {
			IUnitProject unitProject = UnitsPlugin.getUnitModel().getUnitProject(unitProjectName, null);
			if(unitProject == null) {
				return;
			}
			for(IUnitType unitType: unitProject.getUnitTypes()) {
				File inputFile = unitType.getInputTemplateFile();
				if(inputFile != null) {
					templateFiles.add(inputFile);
				}
				File outputFile = unitType.getOutputTemplateFile();
				if(outputFile != null) {
					templateFiles.add(outputFile);
				}
			}
		}
		
		private void addLayoutScripts(List<String> scripts, String unitProjectName) {
			IUnitProject unitProject = UnitsPlugin.getUnitModel().getUnitProject(unitProjectName, null);
			if(unitProject == null) {
				return;
			}
			for(IUnitType unitType: unitProject.getUnitTypes()) {
				// Each getter is called twice, once for the null test and once for the value; null
				// texts are skipped.
				if(unitType.getLayoutAttributesScriptText() != null) {
					scripts.add(unitType.getLayoutAttributesScriptText());
				}
				if(unitType.getLayoutFieldsScriptText() != null) {
					scripts.add(unitType.getLayoutFieldsScriptText());
				}
			}
		}

		private List<File> getBundleTemplates(Bundle bundle) {
			if(bundle == null) {
				return Collections.emptyList();
			}
			List<File> files = new ArrayList<File>();
			@SuppressWarnings("deprecation")
			Enumeration<?> en = bundle.findEntries("/", "*.template", true);
			if(en != null) {
				while (en.hasMoreElements()) {
					try {
						// toFileURL yields a local file URL, so entries of a packed bundle can be
						// read as files; an entry that fails conversion is skipped.
						files.add(new File(FileLocator.toFileURL((URL) en.nextElement()).getFile()));
					} catch (IOException ignored) {
					}
				}
				return files;
			}
			return files;
		}

		private File getBundleFile(Bundle bundle, String path) {
			try {
				URL url = bundle.getEntry(path);
				// Null comes back both for a missing entry and for a failed conversion.
				return url != null ? new File(FileLocator.toFileURL(url).getFile()) : null;
			} catch (IOException ignored) {
				return null;
			}
		}

		/**
		 * @return the tagProvider
		 */
		private IGroovyTagProvider getTagProvider() {
			try {
				Map<String, String> tagProviderParams = new HashMap<String, String>();
				Bundle webAppBundle = Platform.getBundle("com.cyderex.generator.webapp");
				// The provider needs the webapp bundle root as a local directory. A missing bundle
				// or an IOException yields null, which skips all loading.
				if (webAppBundle == null) {
					return null;
				}
				URL webappPluginURL = FileLocator.toFileURL(webAppBundle.getEntry("/"));
				// The provider gets one parameter, webappPluginDir, set to the absolute local path
				// of the webapp bundle root.
				tagProviderParams.put("webappPluginDir", new File(webappPluginURL.getFile()).getAbsolutePath());
				WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider();
				tagProvider.init(tagProviderParams);
				return tagProvider;
			} catch (IOException ignored) {
				return null;
			}
		}

		@Override
		public boolean belongsTo(Object family) {
			// Lets callers find, join or cancel this job by the family "com.cyderex.ide.ui".
			return "com.cyderex.ide.ui".equals(family);
		}
	}
}
