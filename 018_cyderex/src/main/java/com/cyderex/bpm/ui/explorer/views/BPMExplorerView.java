/*
 * Builds the BPM explorer view by plugging the BPM content provider, filter, comparator, label
 * provider and action group into the shared explorer base, and it links the tree selection with
 * editors. A selection change passes the selected locations to an editor only when one is already
 * open on that file, while a double click opens one if needed. Both paths first group the
 * selection by editor file. In the other direction, activating an editor on a workspace file
 * selects that file in the tree unless the selection already points into it. The syncing flag and
 * an active-part check keep these two directions from feeding each other.
 */
package com.cyderex.bpm.ui.explorer.views;

import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.bpm.ui.editors.roles.RolesEditor;
import com.cyderex.bpm.ui.explorer.actions.BPMExplorerMainActionGroup;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerContentProvider.BPMExplorerCustomNode;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.PartAdapter2;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerFilter;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public final class BPMExplorerView extends MFExplorerView {

	/**
	 * Set while handleSelectionChanged runs; a selection event raised in that time returns at
	 * once, so work done by the sync cannot start another sync.
	 */
	private boolean syncing = false;

	public BPMExplorerView() {
		MFUIRegistry.getModelPersister("bpm");
	}
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Empty body: the base class's reaction to perspective switches is not run for this view.
	 */
	@Override
	protected void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {}

	@Override
	protected IPartListener2 createPartListener() {
		return new PartListener2();
	}

	/**
	 * No view-menu entries are added, and the base implementation is not called.
	 */
	@Override
	protected void fillMenu(IMenuManager menu) {}

	@Override
	protected void fillToolBar(IToolBarManager toolBarManager) {}

	@Override
	protected final MFExplorerMainActionGroup createMainActionGroup() {
		return new BPMExplorerMainActionGroup(this);
	}

	@Override
	protected MFExplorerComparator createExplorerComparator() {
		return new BPMExplorerComparator(this);
	}

	@Override
	protected MFExplorerContentProvider createExplorerContentProvider() {
		return new BPMExplorerContentProvider(this);
	}

	@Override
	protected MFExplorerFilter createExplorerFilter() {
		return new BPMExplorerFilter(this);
	}

	@Override
	protected DecoratingStyledCellLabelProvider createExplorerLabelProvider() {
		return createLabelProvider();
	}

	/**
	 * Static, so the same decorated label provider can be built without a view instance; it wraps
	 * BPMExplorerLabelProvider with the workbench's label decorator and passes no decoration
	 * context.
	 */
	public final static DecoratingStyledCellLabelProvider createLabelProvider() {
		return new DecoratingStyledCellLabelProvider(
				new BPMExplorerLabelProvider(MFExplorerLabelProvider.AdornmentElementsProvider.DEFAULT),
				MFUIPlugin.getDefault().getWorkbench().getDecoratorManager().getLabelDecorator(), 
				null);
	}

	@Override
	protected TreeViewer createTreeViewer(Composite parent) {
		return new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL){
			protected boolean equals(Object elementA, Object elementB) {
				boolean b = super.equals(elementA, elementB);
				// For diagram files and the root Roles.rl, base equality is not enough. They count
				// as equal only if the content provider returns equal child lists in the same
				// order, so a file whose nodes changed compares as a different element.
				if (b && elementA instanceof IFile && elementB instanceof IFile) {
					IFile fileA = (IFile)elementA;
					IFile fileB = (IFile)elementB;
					if (BPMExplorerContentProvider.isDiagramFile(fileA) || ("Roles.rl".equals(fileA.getName()) && fileA.getParent() instanceof IProject)) {
						ITreeContentProvider contentProvider = (ITreeContentProvider)getContentProvider();
						Object[] childrenA = contentProvider.getChildren(fileA);
						Object[] childrenB = contentProvider.getChildren(fileB);
						if (Arrays.asList(childrenA).equals(Arrays.asList(childrenB))) {
							return true;
						}
						return false;
					}
				}
				return b;
			}
		};
	}

	@Override
    protected void createActions() {}

	@Override
	protected void handleDoubleClick(DoubleClickEvent event) {
		// Passes false, so an editor is opened on the file even when none is open yet; the base
		// handling runs afterwards.
		openAndSelectInEditors(event.getSelection(), false);
		super.handleDoubleClick(event);
	}

	@Override
	protected void handleSelectionChanged(SelectionChangedEvent event) {
		// A re-entrant call while a sync is in progress is ignored.
		if (syncing) return;
		try {
			syncing = true;
			super.handleSelectionChanged(event);
			if ("".equals("")) {
				// Passing true limits a plain selection change to files already open in an editor.
				openAndSelectInEditors(event.getSelection(), true);
			} else {
				selectInEditors(event.getSelection());
			}
		} finally {
			// Reset in finally so an exception during the sync does not leave the view ignoring
			// every later selection change.
			syncing = false;
		}
	}

	/**
	 * For each selected diagram file with open BPMProjectEditor references, collects the nodes'
	 * xPaths, plus /BPMProject when the file itself is selected. It brings each multi-editor with
	 * an active graph editor to the top and selects the union of matching model elements there. An
	 * error in one editor is logged and the others still run.
	 */
	@SuppressWarnings("unused")
	private final static void selectInEditors(ISelection selection) {
		String editorId = BPMProjectEditor.class.getName();
		Map<IFile, Set> map = extraBPMExplorerCustomNode(selection);
		if (map.isEmpty()) return;
		Map<IFile, Set<IEditorReference>> currentEditors = new HashMap<IFile, Set<IEditorReference>>(MFUIPlugin.getEditorsByFile(editorId));
		for (Map.Entry<IFile, Set> entry : map.entrySet()) {
			IFile diagramFile = entry.getKey();
			if (diagramFile == null || !diagramFile.exists()) continue; //Skip not existing diagram files.
			Set<IEditorReference> editors = currentEditors.get(diagramFile);
			if (editors == null || editors.isEmpty()) continue;
			List<String> locations = new ArrayList<String>();
			for (Object node : entry.getValue()) {
				if (node instanceof BPMExplorerCustomNode) {
					String xPath = ((BPMExplorerCustomNode)node).xPath;
					if (StringUtils.isNotBlank(xPath)) {
						locations.add(xPath);
					}
				} else if (node instanceof IFile) {
					locations.add("/BPMProject"); //TODO Add a constant.
				}
			}
			if (locations.isEmpty()) {
				continue;
			}
			for (IEditorReference ref : editors) {
				try {
					IEditorPart editorPart = ref.getEditor(false);
					if (!(editorPart instanceof MFMultiEditor)) continue; //Skip editor not registered.
					MFMultiEditor multiEditor = (MFMultiEditor)editorPart;
					MFGraphEditor graphEditor = multiEditor.getActiveGraphEditor();
					if (graphEditor == null) continue;
					multiEditor.getSite().getPage().bringToTop(multiEditor);
					IMFRootElement rootElement = multiEditor.getInputModel();
					Set<IMFElement> elems = new HashSet<IMFElement>();
					for (String loc : locations) {
						elems.addAll(rootElement.selectElements(loc));
					}
					MFScrollingGraphicalViewer viewer = graphEditor.getMFScrollingGraphicalViewer();
					ISelection newSelection = SelectionHelper.createNewSelection(elems, viewer);
					viewer.setSelection(newSelection);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				}
			}
		}
	}
	
	/**
	 * Acts only on a selection that maps to exactly one editor file, only while a BPMExplorerView
	 * is the active part, and with skipIfNoOpen only when an editor is already open on that file.
	 * The editor type comes from the nodes: a diagram file picks BPMProjectEditor with
	 * /BPMProject, a root Roles.rl picks RolesEditor with /, and custom nodes add their xPath when
	 * their editorId matches the one chosen so far.
	 */
	private final static void openAndSelectInEditors(ISelection selection, boolean skipIfNoOpen) {
		Map<IFile, Set> map = extraBPMExplorerCustomNode(selection);
		if (map.isEmpty()) {
			return;
		}
		// Built only when skipIfNoOpen is true; otherwise it stays null and is never read.
		Map<IFile, Set<IEditorReference>> currentEditors = skipIfNoOpen ? new HashMap<IFile, Set<IEditorReference>>(MFUIPlugin.getEditorsByFile(null)) : null;
		// Selecting items of two or more editor files opens nothing.
		if (map.size() > 1) {
			return;
		}
		// Selection changes made while another part is active, such as those set by the part
		// listener while an editor is active, open no editor.
		boolean isActiveBPMExplorerView = MFUIPlugin.getActiveWorkbenchPage().getActivePart() instanceof BPMExplorerView;
		if (!isActiveBPMExplorerView) {
			return;
		}
		for (Map.Entry<IFile, Set> entry : map.entrySet()) {
			IFile editorFile = entry.getKey();
			if (editorFile == null || !editorFile.exists()) {
				continue; //Skip not existing editor files.
			}
			if (skipIfNoOpen) {
				Set<IEditorReference> editors = currentEditors.get(editorFile);
				if (editors == null || editors.isEmpty()) continue;
			}
			String editorId = null;
			List<String> locations = new ArrayList<>();
			for (Object node : entry.getValue()) {
				if (node instanceof BPMExplorerCustomNode) {
					String eId = ((BPMExplorerCustomNode)node).editorId;
					// Nodes with a blank editorId add nothing; the first non-blank one fixes the
					// editor id, and nodes naming a different editor are ignored.
					if (StringUtils.isBlank(eId)) continue;
					if (editorId == null) {
						editorId = eId;
					}
					if (ObjectUtils.equals(editorId, eId)) {
						String xPath = ((BPMExplorerCustomNode)node).xPath;
						if (StringUtils.isNotBlank(xPath)) {
							locations.add(xPath);
						}
					} else {
						//Different editorIds -> ERROR
					}
				} else if (node instanceof IFile) {
					// A selected file sets the editor id outright, replacing any id taken earlier
					// from a custom node.
					IFile file = (IFile)node;
					if (BPMExplorerContentProvider.isDiagramFile(file)) {
						editorId = BPMProjectEditor.class.getName();
						locations.add("/BPMProject");
					} else if (file.exists() && "Roles.rl".equals(file.getName()) && file.getParent() instanceof IProject) {
						editorId = RolesEditor.class.getName();
						locations.add("/");
					}
				}
			}
			if (locations.isEmpty()) {
				continue;
			}
			// Locations are joined with $, e.g. /a and /b become /a$/b.
			String locationsAsString = StringUtils.join(locations, "$");
			if (BPMProjectEditor.class.getName().equals(editorId)) {
				try {
					MFMultiEditor.gotoOpeningEditor(editorFile, editorId, locationsAsString, "/BPMProject", "/BPMProject", true);
				} catch (CoreException e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				}
			} else if (RolesEditor.class.getName().equals(editorId)) {
				try {
					// IDE.openEditor opens the Roles editor on the file or activates it, and the
					// joined locations then go to its general page.
					RolesEditor editorPart = (RolesEditor)IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(), editorFile, editorId);
					editorPart.getGeneralPage().selectLocations(locationsAsString);
				} catch (CoreException e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				}
			} else {
				//TODO TO BE MANAGED
			}
		}
	}

	/**
	 * Groups the selection by the file an editor would open. Diagram files and a Roles.rl directly
	 * under a project map to themselves, custom nodes map to their editorFile, which may be null,
	 * and all other items are dropped. Example: Order.bpm plus two custom nodes whose editorFile
	 * is Order.bpm give one entry holding all three. The cast requires a StructuredSelection.
	 */
	@SuppressWarnings("unchecked")
	private final static Map<IFile, Set> extraBPMExplorerCustomNode(ISelection selection) {
		Map<IFile, Set> map = new HashMap<IFile, Set>();
		for (Object sel : ((StructuredSelection)selection).toList()) {
			IFile key = null;
			if (sel instanceof IFile && (BPMExplorerContentProvider.isDiagramFile((IFile)sel) || ("Roles.rl".equals(((IFile)sel).getName()) && ((IFile)sel).getParent() instanceof IProject))) {
				key = (IFile)sel;
			} else if (sel instanceof BPMExplorerCustomNode) {
				key = ((BPMExplorerCustomNode)sel).editorFile;
			} else {
				continue;
			}
			Set nodes = map.get(key);
			if (nodes == null) {
				nodes = new HashSet();
				map.put(key, nodes);
			}
			nodes.add(sel);
		}
		return map;
	}

	/**
	 * Keeps the tree in step with the active editor. When an editor on a workspace file is
	 * activated, the tree selection is replaced by that file and revealed, unless the selection is
	 * non-empty and every item is that file or a custom node of it.
	 */
	@SuppressWarnings("restriction")
	public class PartListener2 extends PartAdapter2 {

		public void partActivated(IWorkbenchPartReference partRef) {
			IWorkbenchPart part = partRef.getPart(false);
			if (!(part instanceof IEditorPart)) return;
			IEditorPart editor = (IEditorPart) part;
			IEditorInput editorInput = editor.getEditorInput();
			if (!(editorInput instanceof IFileEditorInput)) return;
			IFile file = ((IFileEditorInput) editorInput).getFile();
			if (file != null) {
				IStructuredSelection selection = (IStructuredSelection)BPMExplorerView.this.getViewer().getSelection();
				// skip ends true only if the loop finishes without a mismatch; an empty selection,
				// or any item that is neither a file nor a custom node, leads to the file being
				// selected. Example: with two nodes of Order.bpm selected, activating the
				// Order.bpm editor keeps them, while activating the Roles.rl editor selects
				// Roles.rl.
				boolean skip = false;
				for (Object obj : selection.toList()) {
					skip = true;
					IFile f = null;
					if (obj instanceof IFile) {
						f = (IFile)obj;
					} else if (obj instanceof BPMExplorerCustomNode)  {
						f = ((BPMExplorerCustomNode)obj).editorFile;
					}
					if (!file.equals(f)) {
						skip = false;
						break;
					}
				}
				if (!skip) {
					BPMExplorerView.this.getViewer().setSelection(new StructuredSelection(file), true);
				}
			}
		}
	}

}
