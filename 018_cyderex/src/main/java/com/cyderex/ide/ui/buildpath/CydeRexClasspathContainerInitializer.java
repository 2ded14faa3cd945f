/*
 * Supplies JDT with the library container for paths made of the CYDEREX_CONTAINER id plus one
 * numeric segment, e.g. com.cyderex.ide.ui.CYDEREX_CONTAINER/3. initialize checks the path and
 * turns its second segment into a mask. CydeRexClassPath builds the entries for that mask, and
 * initialize wraps them in the nested container and registers it for the requesting project.
 * Access rules are reported as unsupported and source attachments as read-only for every container
 * path.
 */
package com.cyderex.ide.ui.buildpath;

import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class CydeRexClasspathContainerInitializer extends
		ClasspathContainerInitializer {
	public static final String CYDEREX_CONTAINER_ID = "com.cyderex.ide.ui.CYDEREX_CONTAINER";
	/**
	 * Both statuses carry an empty message, so only the codes ATTRIBUTE_NOT_SUPPORTED and
	 * ATTRIBUTE_READ_ONLY tell them apart.
	 */
	private static final IStatus NOT_SUPPORTED = new Status(IStatus.ERROR,
			"com.cyderex.ide.ui", ATTRIBUTE_NOT_SUPPORTED, new String(), null);
	private static final IStatus READ_ONLY = new Status(IStatus.ERROR,
			"com.cyderex.ide.ui", ATTRIBUTE_READ_ONLY, new String(), null);

	private static class CydeRexContainer implements IClasspathContainer {

		private final IClasspathEntry[] fEntries;
		private final IPath fPath;

		public CydeRexContainer(IPath path, IClasspathEntry[] entries) {
			fPath = path;
			fEntries = entries;
		}

		public IClasspathEntry[] getClasspathEntries() {
			return fEntries;
		}

		public String getDescription() {
			return "CydeRex Library";
		}

		public int getKind() {
			return IClasspathContainer.K_APPLICATION;
		}

		public IPath getPath() {
			return fPath;
		}

	}

	public CydeRexClasspathContainerInitializer() {
	}

	public void initialize(IPath containerPath, IJavaProject project)
			throws CoreException {
		// Paths of any other shape are left unresolved rather than rejected.
		if (!isValidContainerPath(containerPath))
			return;
		IClasspathEntry cpEntries[] = getClasspathEntries(containerPath);
		IClasspathContainer container = new CydeRexContainer(containerPath,
				cpEntries);
		// setClasspathContainer takes parallel arrays, so the one project and its container sit at
		// the same index.
		IJavaProject javaProjects[] = { project };
		IClasspathContainer containers[] = { container };
		JavaCore.setClasspathContainer(containerPath, javaProjects, containers,
				null);
	}

	public IStatus getAccessRulesStatus(IPath containerPath, IJavaProject project) {
		return NOT_SUPPORTED;
	}

	public IStatus getSourceAttachmentStatus(IPath containerPath,
			IJavaProject project) {
		return READ_ONLY;
	}

	/**
	 * Equal container paths compare equal, so the same path on different projects counts as one
	 * container.
	 */
	public Object getComparisonID(IPath containerPath, IJavaProject project) {
		return containerPath;
	}

	private static boolean isValidContainerPath(IPath path) {
		// Exactly two segments are required: the literal id and the configuration. A path holding
		// only the id fails here.
		if (path != null && path.segmentCount() == 2
				&& "com.cyderex.ide.ui.CYDEREX_CONTAINER".equals(path
						.segment(0)))
			return true;
		else
			return false;
	}

	private IClasspathEntry[] getClasspathEntries(IPath containerPath) {
		String containerConf = containerPath.segment(1);
		// a units project's as any other's: its container page always chooses the commons libraries and the runtime
		int mask = Integer.parseInt(containerConf);
		CydeRexClassPath wrClasspath = new CydeRexClassPath(mask);
		return wrClasspath.getClasspathEntries();
	}
}
