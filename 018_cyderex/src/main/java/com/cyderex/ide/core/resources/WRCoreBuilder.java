/*
 * Validates the project's Groovy scripts and templates during incremental builds. The inherited
 * build loop asks isAffectedFile which files concern it, then calls cleanResource or buildResource
 * for each file and cleanProject for the whole project. Templates go through the shared template
 * registry, which is flushed for a template's path when it is cleaned; scripts are read with the
 * file's charset and verified by the shared compiler. In both cases the problems become markers
 * through WRMarker, and old markers are cleared before each new check. The static methods edit a
 * project description's build spec so the builder can be added, removed or detected by its ID.
 */
package com.cyderex.ide.core.resources;

import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The builder of web projects (script validation): it compiles the project's Groovy scripts
 * (*.groovy) and templates (*.template) and reports their problems as markers, as the units
 * builder does for unit projects. A project validates its scripts while the builder is in its
 * build spec.
 */
public class WRCoreBuilder extends AbstractIncrementalBuilder {

	/**
	 * The builder id that the build spec holds for this builder; addBuilder, removeBuilder and
	 * isBuilderPresent all look it up by this value.
	 */
	public static final String ID = "com.cyderex.ide.core.wrcorebuilder";
	private static final String SCRIPT_FILE_EXT = "groovy";
	private static final String TEMPLATE_FILE_EXT = "template";

	@Override
	protected void cleanProject(IProject project, boolean removed, IProgressMonitor monitor) {
		// When removed is true the markers are left alone; otherwise every problem marker of the
		// project is cleared.
		if (!removed) {
			WRMarker.clearAllProblems(project);
		}
	}

	@Override
	protected boolean isAffectedFile(IFile file) {
		// Extensions compare case-sensitively, so a file ending in ".GROOVY" is not affected; a
		// file without an extension gives null and fails both tests.
		return SCRIPT_FILE_EXT.equals(file.getFileExtension()) || TEMPLATE_FILE_EXT.equals(file.getFileExtension());
	}

	@Override
	protected void cleanResource(IFile file, boolean removed, IProgressMonitor monitor) {
		if (!removed) {
			WRMarker.clearProblems(file);
		}
		// The template is flushed from the registry even when the file was removed, so the
		// registry drops what it holds for that path; a file with no local location (getLocation
		// is null) is skipped.
		if (TEMPLATE_FILE_EXT.equals(file.getFileExtension()) && file.getLocation() != null) {
			try {
				GroovyHelper.REGISTRY.flushGroovyTemplate(file.getLocation().toFile(), GroovyHelper.CLASS_LOADER);
			} catch (IOException e) {
				WRUIStartupPlugin.logException(e, "Cannot clean removed template " + file.getFullPath(), "com.cyderex.ide.core",
						IStatus.WARNING);
			}
		}
	}

	@Override
	protected boolean buildResource(IFile file, IProgressMonitor monitor) {
		// Old markers are cleared first, so a file that now compiles, or no longer exists, ends up
		// with no problem markers.
		WRMarker.clearProblems(file);
		if (!file.exists() || file.getLocation() == null) {
			return false;
		}
		// A template's problems come either from the template the registry returns or, when
		// compilation fails outright, from the TransformException.
		if (TEMPLATE_FILE_EXT.equals(file.getFileExtension())) {
			try {
				GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(file.getLocation().toFile(), null,
						GroovyHelper.CLASS_LOADER);
				WRMarker.addTemplateProblems(file, template.getProblems());
			} catch (TransformException e) {
				WRMarker.addTemplateProblems(file, e.getProblems());
			}
		} else {
			Reader reader = null;
			try {
				InputStream in = file.getContents();
				reader = new InputStreamReader(in, file.getCharset());
				// verifyScript is given only the reader, and its problems become markers. A read
				// failure is logged and leaves the file with no markers, since they were already
				// cleared above.
				WRMarker.addScriptProblems(file, GroovyHelper.COMPILER.verifyScript(reader, null, null, null, null));
			} catch (IOException | CoreException e) {
				WRUIStartupPlugin.logException(e, "Error reading file to compile", "com.cyderex.ide.core");
			} finally {
				// Closing the reader also closes the stream from getContents; a failure to close
				// is ignored.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// closed anyway
					}
				}
			}
		}
		// Returns false on every path, whatever the file held.
		return false;
	}

	public static void cleanRemoved(IProject project, IProgressMonitor monitor) throws CoreException {
		cleanRemoved(project, monitor, WRCoreBuilder.class);
	}

	/** Adds the builder (first) to the build spec unless it is there; whether it was added. */
	public static boolean addBuilder(IProjectDescription description) {
		ICommand[] commands = description.getBuildSpec();
		boolean found = findBuilder(ID, commands) >= 0;
		if (!found) {
			ICommand command = description.newCommand();
			command.setBuilderName(ID);
			// ArrayUtils.add at index 0 puts the new command before the existing ones, e.g. the
			// spec [A, B] becomes [this builder, A, B].
			description.setBuildSpec((ICommand[]) ArrayUtils.add(commands, 0, command));
		}
		return !found;
	}

	public static void removeBuilder(IProjectDescription description) {
		ICommand[] commands = description.getBuildSpec();
		int foundPos = findBuilder(ID, commands);
		if (foundPos >= 0) {
			// Only the entry at foundPos is removed, and the other commands keep their order; a
			// negative index from findBuilder means absent and leaves the spec as it was.
			description.setBuildSpec((ICommand[]) ArrayUtils.remove(commands, foundPos));
		}
	}

	public static boolean isBuilderPresent(IProjectDescription description) {
		return findBuilder(ID, description.getBuildSpec()) >= 0;
	}
}
