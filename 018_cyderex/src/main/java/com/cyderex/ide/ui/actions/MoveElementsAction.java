/*
 * Moves the selected model elements under a destination container the user picks in a tree dialog,
 * reusing the surround-with-element machinery so the chosen container becomes the parent of the
 * pasted elements. handlePreRun gets the target, either preset in silent mode or from
 * chooseTargetElement, stores its id in dialog settings and then checks enablement.
 * chooseTargetElement maps the container elements under the project's data model and views, drops
 * the selection, its descendants and a shared parent, and keeps only targets whose clipboard
 * handler accepts the selected tags. The nested command keeps the moved elements' graph layout
 * relative to their top-left corner, then opens the editor on the new parent with them selected.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.WebMLSurroundCommand;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

public class MoveElementsAction extends WebMLSurroundWithElementAction {

	/**
	 * Destination parent for the move; null means none is chosen yet. It is read by
	 * computeParentNewElement and by the filter in doComputeModelElements, and calculateEnabled
	 * clears it.
	 */
	private IMFElement choosenTargetElement = null;

	public MoveElementsAction(IWorkbenchPart part) {
		super(part, null, null, null);
		// Keeps the command label equal to the action text whenever the text property changes.
		addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if ("text".equals(event.getProperty())) {
					setCmdLabel(getText());
				}
			}
		});
	}

	@Override
	protected boolean handlePreRun() {
		super.handlePreRun();
		
		// In silent mode no dialog opens, so the caller must have set the target through
		// setChoosenTargetElement beforehand; otherwise the run is refused.
		if (isSilent()) {
			if (choosenTargetElement == null) {
				return false;
			}
			
			return doCalculateEnabled();
		} else {
			// Clearing the target first means the filter in doComputeModelElements drops only null
			// or parentless elements, not children of a stale target.
			setChoosenTargetElement(null);
			String lastChoosenTargetElementId = settings.get(
					LAST_CHOOSEN_TARGET_ELEMENT_ID);
			Set<? extends IMFElement> selectedElements = doComputeModelElements(getSelection());
			setChoosenTargetElement(chooseTargetElement(selectedElements, lastChoosenTargetElementId));
			
			if (choosenTargetElement == null) {
				return false;
			}
			
			// The id is stored so the next dialog opens with this element preselected;
			// chooseTargetElement resolves it with getElementById.
			lastChoosenTargetElementId = 
					choosenTargetElement.valueOf("@id");
			settings.put(LAST_CHOOSEN_TARGET_ELEMENT_ID, 
					lastChoosenTargetElementId);
			
			return doCalculateEnabled();
		}
	}
	
	protected void setChoosenTargetElement(IMFElement choosenTargetElement) {
		this.choosenTargetElement = choosenTargetElement;
	}

	/**
	 * Recursively maps each container to its direct children that are module packages, packages,
	 * or can hold ContentUnits or OperationUnits, and descends only into those children.
	 * Containers with no such child get no entry, so a missing key marks a leaf of the destination
	 * tree.
	 */
	private static final void fillAvailableContainersMap(
			Map<IMFElement, Set<IMFElement>> map, IMFElement container) {
		Set<IMFElement> set = new HashSet<IMFElement>();
		// "*" selects only the direct child elements.
		for (IMFElement child : container.selectElements("*")) {
			Set<String> childTags = ((AbstractMFClipboardHandler) child
					.getClipboardHandler())
					.getChildNodeTypesMap().keySet();
			if (child instanceof IModulePackage || 
					child instanceof IPackage || 
					childTags.contains("ContentUnits") || childTags.contains("OperationUnits")) {
				set.add(child);
				fillAvailableContainersMap(map, child);
			}
		}
		if (!set.isEmpty()) {
			map.put(container, set);
		}
	}

	
	/**
	 * Depth-first test: true if the element itself or any descendant reachable through the map is
	 * a valid target.
	 */
	private static final boolean hasValidChild(IMFElement element,
			Map<IMFElement, Set<IMFElement>> nodes, Set<IMFElement> allValidTargets) {
		if (allValidTargets.contains(element)) {
			return true;
		}
		Set<IMFElement> children = nodes.get(element);
		if (children == null || children.isEmpty()) {
			return false;
		}
		for (IMFElement child : children) {
			if (hasValidChild(child, nodes, allValidTargets)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlinks the node from its parent's child set and removes its whole subtree from the map. The
	 * parent comes from the content provider, so for a top-level view it is the map itself, which
	 * is never a key, and nothing is unlinked.
	 */
	private static void removeUselessNode(IMFElement uselessNode,
			Map<IMFElement, Set<IMFElement>> nodes,
			ITreeContentProvider contentProvider) {
		if (uselessNode == null) {
			return;
		}
		Object parent = contentProvider.getParent(uselessNode);
		if (parent != null) {
			Set<IMFElement> siblings = nodes.get(parent);
			if (siblings != null) {
				siblings.remove(uselessNode);
			}
		}
		Set<IMFElement> children = nodes.get(uselessNode);
		nodes.remove(uselessNode);
		if (children == null || children.isEmpty()) {
			return;
		}
		for (IMFElement child : children) {
			removeUselessNode(child, nodes, contentProvider);
		}
	}
	
	/**
	 * Returns null for an empty selection, when no destination exists, or when the dialog is
	 * cancelled. The last-target argument is looked up as an element id.
	 */
	public static final IMFElement chooseTargetElement(Set<? extends IMFElement> selectedElements, String lastChoosenTargetElementXPath) {
		if (selectedElements == null || selectedElements.isEmpty()) {
			return null;
		}
		// The root of the first selected element is cast to a web project, so the selection must
		// belong to a web project.
		final IWebProject webProject = (IWebProject) selectedElements
				.iterator().next().getRootElement();
		Set<IMFElement> invalidTargetElements = new HashSet<IMFElement>();
		IMFElement commonParent = null;
		boolean hasCommonParent = true;
		// Each element and all its descendants are invalid targets, since nothing can move into
		// itself. The loop also tracks whether every element shares one parent.
		for (IMFElement elem : selectedElements) {
			invalidTargetElements.add(elem);
			invalidTargetElements.addAll(elem.selectElements(".//*"));
			if (hasCommonParent) {
				IMFElement parent = elem.getParentElement();
				if (commonParent == null) {
					commonParent = parent;
				} else if (commonParent != parent) {
					commonParent = null;
					hasCommonParent = false;
				}
			}
		}
		// A null parent (top-level element) counts as no common parent; a real common parent is
		// excluded because moving there would change nothing.
		hasCommonParent &= (commonParent != null);
		if (hasCommonParent) {
			invalidTargetElements.add(commonParent);
		}

		// The data model and every site, service and module view form the roots of the destination
		// tree.
		final List<IMFElement> mainViews = new ArrayList<IMFElement>();
		mainViews.add(webProject.getDataModel());
		mainViews.addAll(webProject.getSiteViewList());
		mainViews.addAll(webProject.getServiceViewList());
		mainViews.addAll(webProject.getModuleViewList());

		final Map<IMFElement, Set<IMFElement>> nodes = new HashMap<IMFElement, Set<IMFElement>>();
		for (IMFElement mainView : mainViews) {
			fillAvailableContainersMap(nodes, mainView);
		}
		
		// allContent holds the roots plus every container found under them; allValidTargets starts
		// from it minus the invalid elements.
		Set<IMFElement> allContent = new HashSet<IMFElement>();
		allContent.addAll(mainViews);
		for (Set<IMFElement> set : nodes.values()) {
			allContent.addAll(set);
		}
		
		final Set<IMFElement> allValidTargets = new HashSet<IMFElement>(
				allContent);
		allValidTargets.removeAll(invalidTargetElements);
		
		// allValidTargets: mantengo solo quelle che hanno i relativi 
		// possibili figli che mi potrebbero fare da label nell'albero
		Set<String> selectedElementTags = new HashSet<String>();
		// A unit contributes its parent's qualified name instead of its own, so the target must
		// accept that parent's tag as a child type.
		for (IMFElement selectedElement : selectedElements) {
			if (selectedElement instanceof IUnit) {
				selectedElement = selectedElement.getParentElement();
			}
			String tag= selectedElement.getQName().getQualifiedName();
			selectedElementTags.add(tag);
		}
		// Drops any target whose clipboard handler's child types do not include every collected
		// tag.
		for(Iterator<IMFElement> i = allValidTargets.iterator(); i.hasNext();) {
			IMFElement content = i.next();
			Set<String> set = ((AbstractMFClipboardHandler)content.getClipboardHandler()).getChildNodeTypesMap().keySet();
			
			if(!set.containsAll(selectedElementTags)) {
				i.remove();
			}
		}
		// With no destination left the user is told so and no dialog opens.
		if(allValidTargets.isEmpty()) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), "Move", "No available destination elements");
			return null;
		}

		// The map object itself is the tree input: getChildren(nodes) returns the root views, and
		// getParent returns the map for top-level elements. Pruning happens lazily on the first
		// getChildren call.
		ITreeContentProvider contentProvider = new ITreeContentProvider() {
			private boolean initDone = false;

			// Removes every container with no valid target in its subtree, then drops root views
			// that have no children left and are not valid themselves; mainViews is modified in
			// place.
			private void init() {
				Set<IMFElement> uselessNodes = new HashSet<IMFElement>();
				for (IMFElement content : allContent) {
					if (!MoveElementsAction.hasValidChild(content, nodes,
							allValidTargets)) {
						uselessNodes.add(content);
					}
				}
				for (IMFElement uselessNode : uselessNodes) {
					removeUselessNode(uselessNode, nodes, this);
				}
				for (Iterator<IMFElement> i = mainViews.iterator(); i.hasNext();) {
					IMFElement view = i.next();
					Set<IMFElement> set = nodes.get(view);
					if ((set == null || set.isEmpty())
							&& !allValidTargets.contains(view)) {
						i.remove();
					}
				}
			}

			public Object[] getChildren(Object parentElement) {
				if (!initDone) {
					// The flag is set in finally, so pruning is attempted at most once even if it
					// throws.
					try {
						init();
					} finally {
						initDone = true;
					}
				}
				if (parentElement == nodes) {
					return mainViews.toArray();
				}
				// A null result marks a leaf with no destination children.
				Set<IMFElement> set = nodes.get(parentElement);
				if (set == null) {
					return null;
				}
				return new ArrayList<IMFElement>(set)
						.toArray(new IMFElement[0]);
			}

			// Elements directly under the web model are top-level and report the map as parent;
			// every other element reports its model parent.
			public Object getParent(Object element) {
				if (element instanceof IMFElement
						&& ((IMFElement) element).getParentElement() instanceof IWebModel) {
					return nodes;
				}
				if (element instanceof IMFElement) {
					return ((IMFElement) element).getParentElement();
				}
				return null;
			}

			public boolean hasChildren(Object element) {
				Object[] children = getChildren(element);
				if (children != null && children.length > 0) {
					return true;
				}
				return false;
			}

			public Object[] getElements(Object inputElement) {
				return getChildren(inputElement);
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

		};

		// Builds a root-to-target path by walking up from the last chosen element and prepending
		// each step until getParent returns the map. For view > package > target the list becomes
		// [view, package, target].
		List<IMFElement> initialSelectionPath = new ArrayList<IMFElement>();
		if (StringUtils.isNotBlank(lastChoosenTargetElementXPath)) {
			IMFElement lastChoosenTargetElement = 
					webProject.getElementById(lastChoosenTargetElementXPath);
			if (lastChoosenTargetElement != null) {
				IMFElement temp = lastChoosenTargetElement;
				do {
					initialSelectionPath.add(0, temp);
					Object parent = contentProvider.getParent(temp);
					temp = (parent instanceof IMFElement) ? ((IMFElement) parent)
							: null;
				} while (temp != null);
			}
		}
		
		NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
				Workbenches.getActiveShell(), "Move",
				"Choose destination:", new _LabelProvider(allValidTargets), contentProvider, nodes,
				initialSelectionPath);
		
		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ MoveElementsAction.class.getSimpleName() + "Dialog");
		selDialog.setComparator(WebMLTreeChildrenComparator.INSTANCE);
		selDialog.setWidthChars(50);
		selDialog.setAutoExpandLevel(true);
		// OK is allowed only when exactly one element is selected and it is a valid target;
		// containers shown only as path nodes are grayed by the label provider and cannot be
		// chosen.
		selDialog.setSelectionValidation(new Predicate() {

			public boolean evaluate(Object object) {
				if (object instanceof IStructuredSelection) {
					IStructuredSelection sSel = (IStructuredSelection) object;
					if (sSel != null && sSel.size() == 1) {
						IWebMLElement selElem = (IWebMLElement) sSel
								.getFirstElement();
						if (selElem != null) {
							return allValidTargets.contains(selElem);
						}
					}
				}

				return false;
			}
		});
		// Only the first result is returned, and only if it is a WebML element.
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			if (res != null && res.length > 0
					&& res[0] instanceof IWebMLElement) {
				return (IWebMLElement) res[0];
			}
		}
		
		return null;
	}
	
	/**
	 * Delegates image and text to the shared WebML label provider and paints in gray any node that
	 * is not a valid target.
	 */
	private final static class _LabelProvider extends LabelProvider implements
			IColorProvider {

		private final Set<IMFElement> allValidTargets;
		
		public _LabelProvider(Set<IMFElement> allValidTargets){
			super();
			this.allValidTargets = allValidTargets; 
		}
		
		public Image getImage(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		public String getText(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}

		public Color getBackground(Object element) {
			return null;
		}

		public Color getForeground(Object element) {
			if (!this.allValidTargets.contains(element)) {
				return ColorConstants.gray;
			}
			return ColorConstants.black;
		}
	}

	/**
	 * Removes the element currently shown as the graph editor input, plus any element that is null
	 * or already a child of the chosen target, because moving those would do nothing. The
	 * workbench part must be an MFGraphEditor, and the set returned by the superclass is modified
	 * in place.
	 */
	@Override
	protected Set<? extends IMFElement> doComputeModelElements(
			ISelection selection) {
		Set<? extends IMFElement> set = super.doComputeModelElements(selection);
		
		MFGraphEditor graphEditor = (MFGraphEditor) getWorkbenchPart();
		IMFElement inputElem = graphEditor.getGraphEditorInputElement();
		set.remove(inputElem);
		for (Iterator<? extends IMFElement> i = set.iterator(); i.hasNext();) {
			IMFElement elem = i.next();
			if(elem != null && elem.getParentElement() != choosenTargetElement) {
				continue;
			}
			i.remove();
		}
		return set;
	}

	/**
	 * Enabled when at least one element survives the filter; as a side effect this clears the
	 * chosen target.
	 */
	protected boolean calculateEnabled() {
		setChoosenTargetElement(null);
		Set<? extends IMFElement> selectedElements = doComputeModelElements(getSelection());
		if (selectedElements != null && !selectedElements.isEmpty()) {
			return true ;
		}
		return false;
	}
	
	/**
	 * The new parent is always the chosen target, whatever the selection or type.
	 */
	@Override
	protected IMFElement computeParentNewElement(
			Set<? extends IMFElement> selectedElements, Class<? extends IMFElement> publicType) {
		return choosenTargetElement ;
	}

	@Override
	protected MFSurroundCommand createMFSurroundCommand(Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement targetRootElement,
			ClipboardElementSet clipboardElementSet, List<IMFElement> elems,
			IMFElement parentNewElem, String modelId) {
		// The anonymous subclass forwards the end-of-session decision to the action, so subclasses
		// of the action can override it.
		return new _Command(publicType, label, namePrefix, targetRootElement,
				clipboardElementSet, elems, parentNewElem, modelId) {
			protected boolean isEnableEndOperationSession() {
				return MoveElementsAction.this.isEnableEndOperationSession() ;
			}
		};
	}

	protected boolean isEnableEndOperationSession() {
		return true ;
	}
	
	/**
	 * Surround command that pastes the elements under the chosen parent and carries their relative
	 * graph positions across the paste.
	 */
	static class _Command extends WebMLSurroundCommand {
		
		/**
		 * Seeded with the current time; it supplies the random offset applied to each pasted
		 * group.
		 */
		private static final Random RANDOM_GENERATOR = new Random(System.currentTimeMillis());

		private Set<IMFElement> movedElements ;
		/**
		 * Offset of each original element from the group's top-left corner, keyed by the element's
		 * old id.
		 */
		private Map<String, Point> relativeLocations = new HashMap<String, Point>();
		
		private _Command(Class<? extends IMFElement> publicType, String label, String namePrefix,
				IMFRootElement targetRootElement,
				ClipboardElementSet clipboardElementSet,
				List<IMFElement> elems, IMFElement parentNewElem,
				String modelId) {
			super(publicType, label, namePrefix, targetRootElement,
					clipboardElementSet, elems, parentNewElem, modelId);
		}

		/**
		 * Pastes into the chosen parent itself rather than into a newly created element.
		 */
		protected IMFElement getPasteTargetElement(IMFElement newElem) {
			return getParentNewElem();
		}
		
		/**
		 * Elements directly under the web model are placed at the origin. Others use their
		 * figure's top-left from the edit part registry, or the gr:x and gr:y attributes when no
		 * edit part exists. A parse failure or any other throwable is logged and null is returned.
		 */
		private final Point computeAbsoluteLocation(IMFElement elem) {
			if (elem != null && !(elem.getParentElement() instanceof IWebModel)) {
				try {
					Map<?, ?> editPartRegistry = getEditor()
							.getMFScrollingGraphicalViewer()
							.getEditPartRegistry();
					GraphicalEditPart editPart = (GraphicalEditPart) editPartRegistry
							.get(elem);
					if (editPart == null) {
						int grX = Integer.parseInt(elem.valueOf("@gr:x"));
						int grY = Integer.parseInt(elem.valueOf("@gr:y"));
						return new Point(grX, grY);
					}
					IFigure figure = editPart.getFigure();
					Point loc = figure.getBounds().getTopLeft().getCopy();

					return loc;
				} catch (Throwable e) {
					WRUIStartupPlugin
							.logException(e, "com.cyderex.ide.ui");
				}
			} else {
				return new Point(0,0);
			}
			return null;
		}

		/**
		 * Records every element with an id and a location, taking the minimum x and minimum y
		 * separately. For (120,80) and (200,50) the minimum is (120,50), giving relative offsets
		 * (0,30) and (80,0).
		 */
		@Override
		protected void subExecutionStarted(List<IMFElement> elems) {
			super.subExecutionStarted(elems);
			
			Point minLocation = null;
			for (IMFElement elem : elems) {
				String id = elem.valueOf("@id");
				if (StringUtils.isBlank(id)) {
					continue;
				}
				
				Point loc = computeAbsoluteLocation(elem);
				if (loc == null) {
					continue;
				}
				relativeLocations.put(id, loc);
				if (minLocation == null) {
					minLocation = loc.getCopy();
				} else {
					minLocation.x = Math.min(minLocation.x, loc.x);
					minLocation.y = Math.min(minLocation.y, loc.y);
				}
			}
			
			if (minLocation == null) {
				return;
			}
			// Negating the minimum lets translate subtract it from each stored point.
			minLocation = minLocation.getNegated();
			for (Point loc : relativeLocations.values()) {
				loc.translate(minLocation);
			}
		}
		
		/**
		 * Maps each created element back to its old id through the paste info, applies the stored
		 * relative offset plus one random start point, and writes gr:x and gr:y. With offset
		 * (80,0) and start (15,42) the element lands at (95,42).
		 */
		@Override
		protected void updateCreatedElements(Collection<IMFElement> createdElements,
				PasteOperationInfo pasteOpInfo) {
			super.updateCreatedElements(createdElements, pasteOpInfo);
			
			// Reset on every call so only elements from this paste count as moved.
			movedElements = new HashSet<IMFElement>();
			
			if(createdElements == null || createdElements.isEmpty()) {
				return ;
			}
			Point startLoc = new Point(Math.abs(_Command.RANDOM_GENERATOR.nextInt(100)), Math.abs(_Command
					.RANDOM_GENERATOR.nextInt(100)));
			for (IMFElement newElem : createdElements) {
				String newElemId = newElem.valueOf("@id");
				if (StringUtils.isBlank(newElemId)) {
					continue;
				}
				String oldElemId = pasteOpInfo.newId2oldIdMap.get(newElemId);
				if (oldElemId == null) {
					MFDebugHelper.printOutTraceLine(new StringBuilder("oldElemId not found for '")
							.append(newElemId).append("'").append(MFDebugHelper.MULTI_SPACE)
							.toString());
					continue;
				}
				Point loc = relativeLocations.get(oldElemId);
				if (loc == null) {
					continue;
				}
				// A copy is translated so the stored relative offset stays unchanged.
				loc = loc.getCopy();
				
				loc.translate(startLoc);
				((MFElement) newElem).setAttribute("gr:x", String
						.valueOf(loc.x));
				((MFElement) newElem).setAttribute("gr:y", String
						.valueOf(loc.y));
				movedElements.add(newElem);
				
			} 
		}
		
		public final Set<IMFElement> getMovedElements() {
			return movedElements;
		}

		/**
		 * Selection runs only after the superclass finishes and only if some element was actually
		 * repositioned.
		 */
		@Override
		protected void executionFinished() {
			super.executionFinished();
			if(movedElements == null || movedElements.isEmpty()) {
				return ;
			}
			selectMovedElements(getParentNewElem(), movedElements, (MFMultiEditor) getEditor().getAdapter(MFMultiEditor.class));
		}

		/**
		 * Points the active graph editor at the new parent, then reopens the editor with the moved
		 * elements' XPaths joined by "$" as the locations to select. Any failure is logged and not
		 * propagated.
		 */
		private void selectMovedElements(IMFElement parentNewElem,
				Set<IMFElement> movedElements, MFMultiEditor multiEditor) {
			try {
				multiEditor.getActiveGraphEditor().getSelectionHandler()
						.computeNewGraphEditorInputElement(
						parentNewElem,
						parentNewElem.selectSingleElement(parentNewElem.getRootXPath()),
						parentNewElem.getRootElement());
				
				String editorId = multiEditor.getClass().getSimpleName();
				IFile file = MFPlugin.getDefault().getFile(
						parentNewElem.getRootElement());
				String graphEditorElementXPath =
						AbstractWebMLSelectionHandler.computeGraphEditorPath(parentNewElem);
				Set<String> locations = new HashSet<String>();  
				for (IMFElement elem : movedElements) {
					locations.add(elem.getXPath());
				}
				String locationsAsString = StringUtils.join(locations, "$");
				String graphEditorInputPath =
						AbstractWebMLSelectionHandler.computeGraphEditorInputPath(parentNewElem);
				
				MFMultiEditor.gotoOpeningEditor(file, 
						editorId,
						locationsAsString,
						graphEditorElementXPath,
						graphEditorInputPath,
						true);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			}
		}
	}

	/**
	 * Persistent dialog settings section named after this class; it keeps the last chosen target
	 * id across invocations.
	 */
	private final IDialogSettings settings = WRUIPlugin.getDefault()
		.retrieveDialogSettings(MoveElementsAction.class.getName() + ".chooseTargetElementDialog");
	private static final String LAST_CHOOSEN_TARGET_ELEMENT_ID = "LAST_CHOOSEN_TARGET_ELEMENT_ID";
}
