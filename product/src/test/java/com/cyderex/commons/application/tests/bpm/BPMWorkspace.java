/*
 * Creates business modelling projects and their files in the running workspace for the tests.
 * createProject waits until the model UI plug-in reports its initialization done, then recreates
 * the project from scratch with a single nature; write then puts a file's content in place, making
 * any missing folders first. Both pass no progress monitor.
 */
package com.cyderex.commons.application.tests.bpm;

import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Business modelling projects in the running workspace, made as the project wizard makes them: the BPM nature, whose
 * configure() installs the BPM builder, and the model files written into them.
 */
public final class BPMWorkspace {

	/** The head of a process file: the version of the process model that the file is written in. */
	public static final String BPM = "<?xml version='1.0' encoding='UTF-8'?><?bpm version=\"1.0.0\"?>";

	/** The graph namespace of the process files. */
	public static final String GR = " xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'";

	private BPMWorkspace() {
	}

	/**
	 * A new open project with the BPM nature (an older one of the same name is deleted first), once the workbench has
	 * run the model UI initializers (which register the BPM persisters, as before a user's first action).
	 */
	public static IProject createProject(String name) throws CoreException, InterruptedException {
		return createProject(name, BusinessModelingNature.NATURE_ID);
	}

	/** The same with the given nature (the units nature, for a units project). */
	public static IProject createProject(String name, String natureId) throws CoreException, InterruptedException {
		// Up to 120 checks 500 ms apart give the 60 s named below; the flag is checked before the
		// first sleep, so an initialized plug-in costs no wait.
		for (int i = 0; i < 120 && !MFUIPlugin.getDefault().isInitDone(); i++) {
			Thread.sleep(500);
		}
		if (!MFUIPlugin.getDefault().isInitDone()) {
			throw new IllegalStateException("the model UI initializers did not run within 60 s");
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			// Deleted with force and with its contents, so files from an earlier run never carry
			// over into this one.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// setNatureIds replaces the whole list, so the project ends up with exactly this one
		// nature.
		description.setNatureIds(new String[] { natureId });
		project.setDescription(description, null);
		return project;
	}

	/** Writes the file (and its folders) in the project. */
	public static IFile write(IProject project, String path, String content) throws CoreException {
		IFile file = project.getFile(new Path(path));
		createFolders(file.getParent());
		// Encoded as UTF-8, the encoding that the BPM header declares.
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// force is true, so the content is replaced even when the file is out of sync with the
			// disk; no local history is kept.
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	/**
	 * Recurses up to the first folder that exists, then creates the missing ones top-down, since a
	 * folder cannot be made inside a missing one; the recursion stops at the project, which is not
	 * an IFolder.
	 */
	private static void createFolders(IContainer container) throws CoreException {
		if (container instanceof IFolder && !container.exists()) {
			createFolders(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}
}
