/*
 * Extends the workbench content provider for business modeling trees. A file ending in ".bpm"
 * expands into the pools of its model, which getDiagram finds through DiagramsResourceCache and
 * caches per file. In a project, the folders named "Processes", "BusinessObjects", "GlobalTasks"
 * and "Signals" are replaced by their contents, and getParent reports the project for those
 * contents so parent lookups match the flattened layout. inputChanged attaches the optional viewer
 * filter.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.model.WorkbenchContentProvider;

public class DefaultBPMTreeContentProvider extends WorkbenchContentProvider {
	private Map<IFile,IBPMProject> diagramsByFile=new HashMap<IFile, IBPMProject>();
	private ViewerFilter viewerFilter;

	public DefaultBPMTreeContentProvider(ViewerFilter viewerFilter) {
		this.viewerFilter = viewerFilter;
	}
	
	@Override
	public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		super.inputChanged(viewer, oldInput, newInput);
		if (viewerFilter != null) {
			((TreeViewer)viewer).addFilter(viewerFilter);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.model.WorkbenchContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			String name = file.getName();
			// Other files fall through to the workbench provider at the end of the method.
			if (name.endsWith(".bpm")) {
				try {
					IBPMProject diagram = getDiagram(file);
					if (diagram != null) {
						return diagram.getPoolList().toArray();
					}
				}
				catch (MFException ex) {
					// ignore
				}
				// A missing model or an MFException both give an empty array.
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		}
		else if (element instanceof IProject) {
			Object[] children = super.getChildren(element);
			List res = new ArrayList(Arrays.asList(children));
			List specialFolders = new ArrayList();
			for (Iterator iterator = res.iterator(); iterator.hasNext();) {
				Object child = iterator.next();
				if (child instanceof IFolder) {
					IResource res1 = (IResource) child;
					IContainer parent = res1.getParent();
					// Only folders directly under the project are flattened.
					if (parent instanceof IProject) {
						String name = res1.getName();
						if ("Processes".equals(name) || 
							"BusinessObjects".equals(name) || 
							"GlobalTasks".equals(name) ||
							"Signals".equals(name)) {
							specialFolders.add(res1);
							// Removed through the iterator, so the list can be changed safely
							// during the loop; the folders' contents are appended after all
							// remaining children.
							iterator.remove();
						}
					}
				}
			}
			for (Object object : specialFolders) {
				// A folder is neither a file nor a project, so this recursive call lands in the
				// workbench provider's getChildren.
				Object[] resources = getChildren(object);
				res.addAll(Arrays.asList(resources));
			}
			return res.toArray();
		}
		return super.getChildren(element);
	}
	
	@Override
	public Object getParent(Object element) {
		Object result = super.getParent(element);
		if (result instanceof IFolder) {
			IResource res = (IResource) result;
			IContainer parent = res.getParent();
			// For a resource inside one of the four flattened folders, returns the project instead
			// of that folder.
			if (parent instanceof IProject) {
				String name = res.getName();
				if ("Processes".equals(name) || 
					"BusinessObjects".equals(name) || 
					"GlobalTasks".equals(name) ||
					"Signals".equals(name)) {
					return parent;
				}
			}
		}
		return result;
	}
	
	public final IBPMProject getDiagram(IFile file) throws MFException {
		// A stored null reads the same as no entry, so files without a model are looked up again
		// on every call.
		IBPMProject bpmProject = diagramsByFile.get(file);
		if (bpmProject==null) {
			DiagramsResourceCache.DiagramCachedResource cachedRes = DiagramsResourceCache.INSTANCE.getCachedResourceByFile(file);
			bpmProject = cachedRes != null ? cachedRes.getModel() : null;
			
			if (DiagramsResourceCache.ENABLE_TEST) {
				//For testing purpose
				IBPMProject oldBPMProject = BPMHelper.oldGetBPMProject(file);
				if (!(oldBPMProject + "").equals(bpmProject + "")) {
					WRUIStartupPlugin.logException(new RuntimeException("Different content"), 
							                       "com.cyderex.bpm.ui");
				}								
			}			
			// Entries are never removed here, so a file keeps its first model for as long as this
			// provider lives.
			diagramsByFile.put(file, bpmProject);
		}
		return bpmProject;
	}

}
