/*
 * Lets the user pick an entity of the web project's data model and stores that entity's @id in the
 * edited attribute. The selectable entities come from the data model's full entity list, with
 * derived entities dropped when includeDerived is false. The selection dialog is driven by an
 * inner content provider that has two modes. In tree mode it shows packages with their
 * sub-packages and entities. In flat mode it shows the dialog input list as plain roots. The mode
 * is the isShowAsTree flag, which notifyIsShowAsTree sets on the item and the provider reads on
 * every call.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.MFTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ViewerComparator;

public class EntityPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * When false, derived entities are removed from both the available list and the dialog tree's
	 * children.
	 */
	private final boolean includeDerived;
	/**
	 * Holds the dialog's current view mode; the anonymous provider reads it live, so a toggle
	 * affects the next computeChildren or computeParent call.
	 */
	private boolean isShowAsTree;
	
	public EntityPropertyItem(String attrName, String labelText,
			boolean includeDerived, boolean removable, int externalEditorsCount) {
		super(attrName, labelText, "Choose an entity:", removable,externalEditorsCount);
		this.includeDerived = includeDerived;
	}
	

	@Override
	public boolean enableTreeDialog(IMFElement elem) {
		return true;
	}

	@Override
	protected boolean enableComparator() {
		return false;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		List<IEntity> entityList = ((IWebMLElement) elem).getWebProject()
				.getDataModel().getAllEntityList();
		// Filtering goes through the iterator so elements can be removed in place without a
		// ConcurrentModificationException.
		if (!includeDerived) {
			Iterator<IEntity> i = entityList.iterator();
			while (i.hasNext()) {
				IEntity entity = i.next();
				if (DataModelHelper.isDerived(entity)) {
					i.remove();
				}
			}
            return entityList;
		}
		return entityList;
	}

	@Override
	protected void applyTreeDialogSelection(
			MFTreeSelectionDialog treeSelectionDialog, IMFElement model,
			MFPropertySection propSection) {
		// Only the first result is used, and any non-entity choice such as a package leaves the
		// attribute untouched.
		Object choosenElement = treeSelectionDialog.getFirstResult();
		if (choosenElement instanceof IEntity) {
			IEntity entity = (IEntity) choosenElement;
			propSection.valueChanged(getAttributeName(),
							entity.valueOf("@id"),
							"Change " + getLabelText());
		}
	}

	@Override
	protected void setInitialTreeSelections(
			MFTreeSelectionDialog treeSelectionDialog, IMFElement elem,
			IdRefsDialogTreeContentProvider treeContentProvider) {
		// Resolves the attribute's current id; an empty, dangling or non-entity reference gives no
		// initial selection.
		IMFElement element = elem.getElementById(elem
				.valueOf('@' + getAttributeName()));
		if (!(element instanceof IEntity)) {
			return;
		}
		treeSelectionDialog.setInitialSelections(new Object[] { element });
	}

	@Override
	protected IdRefsDialogTreeContentProvider createTreeContentProvider(
			IProject currentProject) {
		return doCreateTreeContentProvider(currentProject);
	}

	protected IdRefsDialogTreeContentProvider doCreateTreeContentProvider(
			IProject currentProject) {
		// Each call builds a new provider bound to this item's includeDerived and to its live
		// isShowAsTree flag.
		return new EntityDialogTreeContentProvider(includeDerived) {

			@Override
			protected IDataModel getDataModel() {
				if (getInput() == null) {
					return null;
				}
				// The input must be a list of model elements, and the root of the first one must be
				// the web project; an empty list has no data model.
				List<? extends IMFElement> dialogInput = (List<? extends IMFElement>) getInput();
				if (dialogInput.isEmpty()) {
					return null;
				}
				return ((IWebProject) dialogInput.iterator()
						.next().getRootElement()).getDataModel();
			}

			@Override
			public boolean isShowAsTree() {
				return EntityPropertyItem.this.isShowAsTree;
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected List<Object> getRoots() {
				// In flat mode the dialog input list itself is the set of roots.
				return (List)getInput();
			}

		};
	}

	/**
	 * Tree content for entity choice; subclasses supply the data model, the mode and the flat-mode
	 * roots.
	 */
	public static abstract class EntityDialogTreeContentProvider extends
			IdRefsDialogTreeContentProvider {

		private final boolean includeDerived;

		public EntityDialogTreeContentProvider(boolean includeDerived) {
			this.includeDerived = includeDerived;
		}

		/**
		 * @return the model.
		 */
		protected abstract IDataModel getDataModel();

		public abstract boolean isShowAsTree();
		
		protected abstract List<Object> getRoots();
		
		@Override
		public final List<Object> computeChildren(Object parentElement) {
			if (getInput() == null) {
				return Collections.emptyList();
			}
			if(isShowAsTree()) {
				List<Object> children = new ArrayList<Object>();
				// The identity check against the input marks the invisible root, whose children
				// are the data model's top-level packages followed by its top-level entities; any
				// element that is neither the input nor a package gets no children.
				if (parentElement == getInput()) {
					IDataModel dataModel = getDataModel();
					if (dataModel != null) {
						children.addAll(dataModel.getPackageList());
						children.addAll(dataModel.getEntityList());
					}
				}
				else if (parentElement instanceof IPackage) {
					children.addAll(((IPackage) parentElement).getPackageList());
					children.addAll(((IPackage) parentElement).getEntityList());
				}
				// Only entities are removed here, so a package still shows even if all its
				// entities are derived.
				if (!includeDerived) {
					Iterator<Object> i = children.iterator();
					while (i.hasNext()) {
						Object child = i.next();
						if (child instanceof IEntity &&
								((IEntity)child).isDerived()) {
							i.remove();
						}
					}
					return children;
				}
				return children;
			} else {
				// Flat mode has a single level: the roots hang under the input and every root is a
				// leaf.
				if (parentElement == getInput()) {
					return getRoots();
				}
				return Collections.emptyList();
			}
		}

		@Override
		public final Object computeParent(Object element) {
			if (getInput() == null) {
				return null;
			}
			if (!(element instanceof IMFElement)) {
				return null;
			}
			// Elements whose parent is the data model itself are top-level, so they report the
			// input as parent, matching what computeChildren returns for the input.
			IDataModel dataModel = getDataModel();
			if(isShowAsTree()) {
				IMFElement parent = ((IMFElement) element).getParentElement();
				if (parent == dataModel) {
					return getInput();
				}
				return parent;
			} else {
				// In flat mode every element sits directly under the input.
				return getInput();
			}
		}

	}

	@Override
	protected ViewerComparator getViewerComparator() {
		return WebMLTreeChildrenComparator.INSTANCE.asViewerComparator();
	}
	
	@Override
	protected void notifyIsShowAsTree(boolean isShowAsTree) {
		// Called when the user switches the view mode; the stored value reaches the provider
		// through its isShowAsTree override.
		this.isShowAsTree = isShowAsTree;
	}
	
	@Override
	protected boolean enableChangeViewModeButton() {
		return true;
	}

}
