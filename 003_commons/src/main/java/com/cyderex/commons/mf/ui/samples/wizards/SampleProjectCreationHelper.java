/*
 * Copies a folder tree from a plug-in bundle into a workspace project. copyResources gathers every
 * entry under the path, then turns each file entry's location relative to the root into a project
 * file, creating any missing folders first with mkdirs.
 */
package com.cyderex.commons.mf.ui.samples.wizards;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

@SuppressWarnings("javadoc")
public class SampleProjectCreationHelper {

	public static void copyResources(String path, IProject targetProject, IProgressMonitor monitor, String pluginId) 
		throws URISyntaxException, CoreException, IOException {
		try {
			Bundle samples = Platform.getBundle(pluginId);
			URL zappifiedReviewsRoot = samples.getEntry(path);
			// A missing root path raises IllegalArgumentException; the finally block still ends
			// the monitor.
			if(zappifiedReviewsRoot == null) {
				throw new IllegalArgumentException("Unable to find resource '"+path+"' in samples plug-in '"+pluginId+"'");
			}
			String rootFolder = zappifiedReviewsRoot.toURI().toString();
    		// Collected into a set so the monitor total matches the number of entries iterated.
    		Set<URL> resources = new HashSet<URL>();
    		Enumeration<?> e = samples.findEntries(path, "*", true);
    		while (e.hasMoreElements()){
    			resources.add((URL) e.nextElement());
    		}
			monitor.beginTask("Copying resources", resources.size());
    		for (URL url : resources) {
    			String sPath = url.toURI().toString();
    			// Skips directory entries, CVS metadata and entries outside the root. If the root
    			// URI string is R and an entry is R + "src/a.txt", the project file is
    			// "src/a.txt".
    			if(!sPath.endsWith("/") && !sPath.contains("/CVS/") && sPath.startsWith(rootFolder)) {
    				IFile file = targetProject.getFile(sPath.substring(rootFolder.length()));
    				mkdirs(file.getParent());
    				InputStream in = url.openStream();
    				try{
    					file.create(in, true, null);
    				} finally {
    					IOUtils.closeQuietly(in);
    				}
    			}
    			// Skipped entries still count as one unit of work, so the monitor reaches its
    			// total.
    			monitor.worked(1);
    		}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Creates missing folders from the top down by recursing into the parent first. It stops at
	 * the first container that exists or is not a folder, such as the project itself.
	 */
	public static void mkdirs(IContainer container) throws CoreException {
		if(container != null && !container.exists() && container instanceof IFolder) {
			IContainer parent = container.getParent();
			if(parent != null && parent instanceof IFolder) {
				mkdirs(parent);
			}
			((IFolder) container).create(true, true, null);
		}
	}
}
