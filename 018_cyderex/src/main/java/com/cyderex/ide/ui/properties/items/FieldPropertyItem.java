/*
 * Lets the user pick a form field, as a sub unit, from the page that contains the edited element,
 * and stores its @id. getAvailableElements scans the top-level page for content units whose unit
 * type is form-based. It keeps their sub units whose type enables validation rules, and it also
 * records every ancestor of those sub units below the page. The results are kept in three fields
 * that the dialog code reads later: the tree provider prunes to availableNodes, and the validator
 * and apply step accept only availableFiels. getAvailableElements must therefore run before the
 * dialog is set up, or the null checks leave the dialog empty and make selection a no-op.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.MFTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class FieldPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Selectable fields; they are the only elements the validator, the initial selection and
	 * applyTreeDialogSelection accept.
	 */
	private List<IMFElement> availableFiels;
	private IAbstractPage topLevelPage;
	/**
	 * Holds the fields plus all their ancestors up to, but not including, the top-level page; the
	 * tree shows only these nodes.
	 */
	private Set<IMFElement> availableNodes;
	

	public FieldPropertyItem(String attrName, String labelText, int externalEditorsCount) {
		super(attrName, labelText, "Choose a field:", true, externalEditorsCount);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#enableTreeDialog(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	public boolean enableTreeDialog(IMFElement elem) {
		return true;
	}
	
	@Override
	protected boolean enableComparator() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#getAvailableElements(com.cyderex.commons.mf.IMFElement, boolean)
	 */
	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		List<IMFElement> list = new ArrayList<IMFElement>();
		availableFiels = new ArrayList<IMFElement>();
		availableNodes = new HashSet<IMFElement>();
		topLevelPage = WebModelHelper.getTopLevelAbstractPage(elem);
		// The set removes duplicate units, so the list order follows the set's iteration order
		// rather than document order.
		Set<IContentUnit> contentUnits = new HashSet<IContentUnit>();
		for (IMFElement temp : topLevelPage
				.selectElements(".//ContentUnits")) {
			for (IMFElement child : temp
					.selectElements("*")) {
				if (child instanceof IContentUnit) {
					contentUnits.add((IContentUnit)child);
				}
			}
		}
		for (IContentUnit unit : contentUnits) {
			try {
				IUnitType unitType = UnitHelper.getUnitType(unit);
				if (unitType!= null && unitType.isFormBased()) {
					for (IMFElement child : unit
							.selectElements("*")) {
						if (child instanceof ISubUnit) {
							ISubUnit field = (ISubUnit) child;
							ISubUnitType subUnitType = UnitHelper.getSubUnitType(field);
							if (subUnitType != null && subUnitType.isEnableValidationRules()) {
								list.add(field);
								// Walks up from the field until the page or the root is reached.
								// For field F in unit U inside container C on page P, this adds F,
								// U and C.
								for(IMFElement e = field; e != null && e != topLevelPage; e = e.getParentElement()) {
									availableNodes.add(e);
								}
							}
						}
					}
				}
			} catch (Throwable exception) {
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			}
		}
		availableFiels = Collections.unmodifiableList(list);
		return list;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#getViewerComparator()
	 */
	@Override
	protected ViewerComparator getViewerComparator() {
		return WebMLTreeChildrenComparator.INSTANCE.asViewerComparator();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#applyTreeDialogSelection(com.cyderex.commons.mf.ui.dialogs.MFTreeSelectionDialog, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.ui.properties.MFPropertySection)
	 */
	@Override
	protected void applyTreeDialogSelection(
			MFTreeSelectionDialog treeSelectionDialog, IMFElement model,
			MFPropertySection propSection) {
		Object choosenElement = treeSelectionDialog.getFirstResult();
		// Null selections and containers such as units or pages are not in the list, so they
		// change nothing.
		if (availableFiels == null || !availableFiels.contains(choosenElement)) {
			return;
		}
		IMFElement field = (IMFElement)choosenElement;
		propSection.valueChanged(getAttributeName(), field.valueOf("@id"),
				"Change " + getLabelText());
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#setInitialTreeSelections(com.cyderex.commons.mf.ui.dialogs.MFTreeSelectionDialog, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem.IdRefsDialogTreeContentProvider)
	 */
	@Override
	protected void setInitialTreeSelections(
			MFTreeSelectionDialog treeSelectionDialog, IMFElement elem,
			IdRefsDialogTreeContentProvider treeContentProvider) {
		// With no fields, the dialog gets neither a validator nor an initial selection.
		if (availableFiels == null || availableFiels.isEmpty()) {
			return;
		}
		IMFElement initialSelectedElement = elem.getElementById(elem.valueOf('@' + getAttributeName()));
		// If the current id resolves to nothing, the first level under the input is expanded so
		// the user sees the page's containers.
		if (initialSelectedElement == null) {
			Object[] expandedElements = treeContentProvider.getChildren(treeContentProvider.getInput());
			treeSelectionDialog.setExpandedElements(expandedElements);
		}
		treeSelectionDialog.setValidator(new ISelectionStatusValidator(){
			@Override
			public IStatus validate(Object[] selection) {
				// Exactly one selected field is valid; anything else yields an ERROR status with
				// an empty message.
				if (selection != null && selection.length == 1) {
					Object selectedNode = selection[0];
					if(selectedNode != null && availableFiels.contains(selectedNode)) {
						return Status.OK_STATUS;
					}
				}
				return new Status(IStatus.ERROR, "com.cyderex.ide.ui","");
			}
			
		});
		// Preselects only when the current reference is itself an available field; null or
		// non-field references are skipped.
		if (availableFiels.contains(initialSelectedElement)) {
			treeSelectionDialog.setInitialSelections(new Object[] { initialSelectedElement });
		}
	}
	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#createTreeContentProvider(org.eclipse.core.resources.IProject)
	 */
	@Override
	protected IdRefsPropertyItem.IdRefsDialogTreeContentProvider createTreeContentProvider(
			IProject currentProject) {
		return doCreateTreeContentProvider(currentProject);
	}
	
	protected IdRefsDialogTreeContentProvider doCreateTreeContentProvider(IProject currentProject) {
		// The anonymous provider reads the outer fields on every call, so it reflects the latest
		// getAvailableElements run.
		return new FieldDialogTreeContentProvider() {
			
			@Override
			protected IAbstractPage getPage() {
				if (getInput() == null) {
					return null;
				}
				return topLevelPage;
			}

			@Override
			protected Set<IMFElement> getAvailableNodes() {
				return availableNodes;
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected List<Object> getRoots() {
				return (List)getInput();
			}

		};
	}


	/**
	 * Tree content for field choice, rooted at a page and pruned to a given node set; subclasses
	 * supply the page, the nodes and the roots.
	 */
	public static abstract class FieldDialogTreeContentProvider extends
	IdRefsDialogTreeContentProvider {

		protected abstract IAbstractPage getPage();
		
		protected abstract Set<IMFElement> getAvailableNodes();
		
		protected abstract List<Object> getRoots();

		@Override
		public final List<Object> computeChildren(Object parentElement) {
			if (getInput() == null) {
				return Collections.emptyList();
			}
			Set<IMFElement> nodes = getAvailableNodes();
			// With no recorded nodes, no element has children and the tree is empty.
			if (nodes == null || nodes.isEmpty()) {
				return Collections.emptyList();
			}
			List<IMFElement> list = new ArrayList<IMFElement>();
			if (parentElement == getInput()) {
				// The input stands for the page, so its children are the page's children.
				parentElement = getPage();
			}
			if (parentElement instanceof IAbstractPage) {
				// A page lists its content units directly, skipping the ContentUnits wrapper, then
				// its alternatives and sub-pages; computeParent skips the same wrapper so both
				// directions agree.
				list.addAll(((IAbstractPage)parentElement).getContentUnitList());
				list.addAll(((IAbstractPage)parentElement).getAlternativeList());
				list.addAll(((IAbstractPage)parentElement).getPageList());
			} else if (parentElement instanceof IAlternative) {
				list.addAll(((IAlternative)parentElement).getPageList());
			} else if (parentElement instanceof IMFElement) {
				// Any other element, such as a content unit, contributes all its direct child
				// elements before pruning.
				list.addAll(((IMFElement)parentElement).selectElements("*"));
			}
			List<Object> children = new ArrayList<Object>();
			for (IMFElement child : list) {
				if (nodes.contains(child)) {
					children.add(child);
				}
			}
			return children;
		}

		@Override
		public final Object computeParent(Object element) {
			if (getInput() == null) {
				return null;
			}
			if (!(element instanceof IMFElement)) {
				return null;
			}
			IAbstractPage page = getPage();
			IMFElement parent = ((IMFElement) element).getParentElement();
			// A unit's real parent is the ContentUnits wrapper, so the lookup goes one level
			// further up to reach the page the tree shows it under.
			if (parent instanceof IContentUnits) {
				parent = parent.getParentElement();
			}
			// Direct children of the page report the input as their parent, matching
			// computeChildren's mapping of the input to the page.
			if (parent == page) {
				return getInput();
			}
			return parent;
		}

	}
	
}
