/*
 * Builds the whole tree of the workspace's business modeling projects once, in the constructor, by
 * recursing from the workspace root. computeChildren decides the children of each element:
 * projects under the root; diagrams and "v" version folders under containers; pools under a
 * diagram file, found through DiagramsResourceCache; and lanes, nodes, groups, events,
 * measurements, flow connectors and message flows under model elements. fillMap stores each result
 * in a child-array map and a child-to-parent map, so getChildren and getParent only look up stored
 * results. prjMaps records the first file found for each project UUID.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.editors.BusinessCollectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Tree content provider that computes the whole tree of the business modeling
 * projects of the workspace up front.
 */
public class BPMTreeContentProvider extends DefaultBPMTreeContentProvider {
	/**
	 * Public so callers can use it as viewer input; computeChildren detects the root by identity.
	 */
	public final IWorkspaceRoot root;

	/**
	 * Children array for each expanded element; getChildren also adds an empty array for any
	 * element it is asked about that was never expanded.
	 */
	private final Map<Object, Object[]> map = new HashMap<Object, Object[]>();

	/**
	 * Child to parent; an object reached under two parents keeps the last one put.
	 */
	private final Map<Object, Object> parents = new HashMap<Object, Object>();

	private final BusinessCollectionHelper.DiagramCollection diagramCollection = new BusinessCollectionHelper.DiagramCollection();

	/**
	 * Project UUID to its file and model; a later file with the same UUID is not added.
	 */
	private final Map<String, Pair<IFile, IBPMProject>> prjMaps = new HashMap<String, Pair<IFile,IBPMProject>>();

	public BPMTreeContentProvider(ViewerFilter viewerFilter) {
		super(viewerFilter);
		this.root = ResourcesPlugin.getWorkspace().getRoot();
		// The maps are filled only here; no other method in this class fills them again.
		fillMap(root);
	}

	private void fillMap(Object element) {
		Object[] children = computeChildren(element);
		// A null result means the element gets no entry, so getChildren later gives it an empty
		// array.
		if (children == null) {
			return;
		}
		// Each element may be expanded only once; the same object reached a second time fails this
		// assertion.
		Assert.isTrue(map.get(element) == null);
		map.put(element, children);
		for (Object child : children) {
			parents.put(child, element);
			fillMap(child);
		}
	}

	private Object[] computeChildren(Object element) {
		if (element == root) {
			return BusinessModelingNature.getBusinessModelingProjects().toArray();
		}
		List<Object> children = new ArrayList<Object>(); 
		if (element instanceof IContainer) {
			Object[] diagrams = diagramCollection.treeContentProvider.getChildren(element);
			if (!ArrayUtils.isEmpty(diagrams)) {
				children.addAll(Arrays.asList(diagrams));
			}
			// Diagrams are sorted case-insensitively first, so the version folders added below
			// always follow them, sorted among themselves.
			Collections.sort(children, BPMHelper.OBJECT_IGNORECASE_COMPARATOR);

			if (element instanceof IProject) {
				IFolder processFolder = ((IProject) element).getFolder("Processes");
				if (processFolder.exists()) {
					List<IFolder> vFolders = new ArrayList<IFolder>();
					try {
						for (IResource res : processFolder.members()) {
							if (res instanceof IFolder) {
								// Only folders directly inside "Processes" whose names start with
								// "v" count as version folders.
								if (res.getName().startsWith("v")) {
									vFolders.add((IFolder) res);									
								}
							}
						}
					} catch (CoreException e) {						
					}
					Collections.sort(vFolders, BPMHelper.OBJECT_IGNORECASE_COMPARATOR);
					children.addAll(vFolders);
				}
			}
		    // Containers return here and never reach the IBPMElement casts at the end of the
		    // method.
		    return children.toArray();
		} else if (element instanceof IFile) {
			IFile file = (IFile) element;
			DiagramsResourceCache.DiagramCachedResource cachedRes = 
			  DiagramsResourceCache.INSTANCE.getCachedResourceByFile(file);
			IBPMProject bpmPrj = cachedRes != null ? cachedRes.getModel() : null;
			
			// The check only logs a mismatch between the string forms of the old and new lookups;
			// it does not change the result.
			if (DiagramsResourceCache.ENABLE_TEST) {
				//For testing purpose
				IBPMProject oldBPMProject = BPMHelper.oldGetBPMProject(file);
				if (!(oldBPMProject + "").equals(bpmPrj + "")) {
					WRUIStartupPlugin.logException(new RuntimeException("Different content"), 
							                       "com.cyderex.bpm.ui");
				}								
			}			
			
			if (bpmPrj == null) {
				// A file with no cached model shows no children.
				return new Object[0];
			}
			String prjUIID = bpmPrj.valueOf("@uuid");
			if (prjMaps.get(prjUIID) != null) {
				// A second file carrying an already recorded UUID returns null, so fillMap does
				// not expand it.
				return null;
			}
			prjMaps.put(prjUIID, new Pair<IFile, IBPMProject>(file, bpmPrj));
			// Returns the pools directly, so diagram files also skip the common tail below.
			return bpmPrj.getPoolList().toArray();
		} else if (element instanceof IPool) {
			children.addAll(((IPool) element).getLaneList());
		} else if (element instanceof IBPMNodesContainer) {
			children.addAll(((IBPMNodesContainer) element).getBPMNodeList());
			children.addAll(((IBPMNodesContainer) element).getGroupList());
		} else if (element instanceof IEmbeddedSubprocess) {
			children.addAll(((IEmbeddedSubprocess) element).getEmbeddedProcess().getBPMNodeList());
		} else if (element instanceof IAbstractTask) {
			children.addAll(((IAbstractTask) element).getAssociatedEventList());
		}

		// This check is separate from the chain above, so a lane gets its measurements after
		// whatever that chain added.
		if (element instanceof ILane) {
			children.addAll(((ILane) element).getAllGraphMeasurementList());
		}
		// Any element reaching this point must be an IBPMElement, or the cast throws.
		children.addAll(((IBPMElement) element).selectElements("FlowConnector"));
		children.addAll(((IBPMElement) element).selectElements("MessageFlow"));
		return children.toArray();
	}

	@Override
	public Object[] getChildren(Object element) {
		Object[] children = map.get(element);
		if (children == null) {
			// Caches the empty array, so repeated calls for an unknown element return the same
			// array.
			children = new Object[0];
			map.put(element, children);
		}
		return children;
	}
	
	@Override
	public Object getParent(Object element) {
		// Returns null for the root and for any object the constructor never reached.
		return parents.get(element);
	}
	
	public Pair<IFile, IBPMProject> getBPMProjectPairByUUID(String prjUUID) {
		// Returns null when no expanded file carried that UUID.
		return prjMaps.get(prjUUID);
	}
}
