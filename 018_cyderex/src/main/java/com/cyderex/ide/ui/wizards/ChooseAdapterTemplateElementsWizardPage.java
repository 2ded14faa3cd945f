/*
 * Wizard page that shows the data model as a checkbox tree of packages, entities and attributes,
 * and collects the checked attributes grouped by their entity. Each check-state change calls
 * updateResult, which rebuilds checkedElements from the viewer. It then marks the page complete
 * once at least one attribute is checked. Callers read the result through getCheckedElements,
 * which returns the same map instance that is cleared and refilled on every change.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory.IChildrenProvider;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory.Node;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory.Node.State;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

public class ChooseAdapterTemplateElementsWizardPage extends WizardPage {
	private final IDataModel dataModel;
	private CheckboxTreeViewer treeViewer;
	/**
	 * Maps each entity to the set of its checked attributes; an entity with no checked attribute
	 * has no entry.
	 */
	private final Map<IEntity, Set<IAttribute>> checkedElements =
		new HashMap<IEntity, Set<IAttribute>>();
	private final String helpId;
	
	public ChooseAdapterTemplateElementsWizardPage(IDataModel dataModel, IWizard wizard, String description, String helpId) {
		super(ChooseAdapterTemplateElementsWizardPage.class.getSimpleName());
		this.dataModel = dataModel;
		this.helpId = helpId;
		setTitle("Entity and Attribute Selection");
		setDescription(description);
	}
	
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL + GridData.VERTICAL_ALIGN_FILL));

		
		ICheckStateListener checkStateListener = new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateResult();
			};
		};

		// For the model and for each package, entities and subpackages are gathered; an entity
		// yields all its attributes; anything else yields no children. Each list is then sorted
		// with the shared comparator, so the final order comes from the sort, not from the order
		// in which the lists were added.
		IChildrenProvider childrenProvider = new IChildrenProvider() {
			@Override
			public Collection<?> getChildren(Object element) {
				List<IMFElement> children = new ArrayList<IMFElement>();
				if (element instanceof IDataModel) {
					children.addAll(((IDataModel) element).getEntityList());
					children.addAll(((IDataModel) element).getPackageList());
				} else if (element instanceof IPackage) {
					children.addAll(((IPackage) element).getEntityList());
					children.addAll(((IPackage) element).getPackageList());
				} else if (element instanceof IEntity) {
					children.addAll(((IEntity) element).getAllAttributeList());
				}
				Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
				return children;
			}
			@Override
			public Object getRoot() {
				return dataModel;
			}
		};
		
		treeViewer = StaticCheckboxTreeViewerFactory.createCheckboxTreeViewer(topLevel,
				SWT.SINGLE + SWT.BORDER,
				checkStateListener,
				WebMLElementLabelProvider.INSTANCE,
				childrenProvider);
		// Removes the viewer comparator so the tree shows the order produced by the children
		// provider.
		treeViewer.setComparator(null);
		
		// Lay out the data model tree

		Tree treeWidget = treeViewer.getTree();
		GridData treeViewerDataLayout = new GridData(GridData.FILL_BOTH);
		// Size hints are 60 characters wide by 18 lines high, measured with the dialog font.
		treeViewerDataLayout.widthHint  = convertWidthInCharsToPixels(60);
		treeViewerDataLayout.heightHint = convertHeightInCharsToPixels(18);
		treeWidget.setLayoutData(treeViewerDataLayout);
		treeWidget.setFont(topLevel.getFont());

		
		// The page stays incomplete until a check event finds an attribute.
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
	}
	
	/**
	 * Only nodes in the CHECKED state are counted, so other states among the viewer's checked
	 * elements are skipped. Only attribute nodes add entries, and each is filed under its parent
	 * node's object.
	 */
	protected void computeResult() {
		checkedElements.clear();
		
		for (Object obj : treeViewer.getCheckedElements()) {
			Node node = (Node) obj;
			Object object = node.object;
			if (node.getState()==State.CHECKED) {
				if (object instanceof IAttribute) {
					// The cast holds because the children provider only yields attributes as
					// children of an entity.
					IEntity entity = (IEntity) node.parent.object;
					Set<IAttribute> set = checkedElements.get(entity);					
					if (set==null) {
						set = new HashSet<IAttribute>();
						checkedElements.put(entity, set);
					}
					set.add((IAttribute) object);
				}
			}
		}
	}
	
	protected final void updateResult() {
		computeResult();
		setPageComplete(!checkedElements.isEmpty());
	}
	
	/**
	 * Returns the live map, not a copy, so later check changes alter what the caller holds.
	 */
	public Map<IEntity, Set<IAttribute>> getCheckedElements() {
		return checkedElements;
	}


}
