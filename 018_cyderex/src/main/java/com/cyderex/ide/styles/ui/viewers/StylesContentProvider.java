/*
 * Supplies the style explorer tree. The model's children are its style projects. A project's
 * children are one unfiltered layout group per layout type, followed by one page group per page
 * type, each kept only if non-empty. Groups and unit-type nodes list their own children, and every
 * call builds fresh nodes.
 */
package com.cyderex.ide.styles.ui.viewers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.IStyleUnitType;

/**
 * The tree of the style model: its style projects, their layout groups (one per layout type, the
 * unit layouts grouped by unit type) and special page groups, and the layouts and pages. Groups
 * without children are left out.
 */
public class StylesContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		// The input's top-level elements are its children, so the input itself is not shown as a
		// node.
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IStyleModel) {
			return ((IStyleModel) parentElement).getStyleProjects(null).toArray();
		} else if (parentElement instanceof IStyleProject) {
			IStyleProject styleProject = (IStyleProject) parentElement;
			List<Object> nodes = new ArrayList<Object>();
			for (IElementLayout.Type type : IElementLayout.Type.values()) {
				// Category 1 places layout groups before page groups, which are category 2.
				ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type, styleProject, 1, null, false);
				// Computes the group's children once to test emptiness; the viewer will ask for
				// them again when expanding.
				if (groupNode.getChildren().length > 0) {
					nodes.add(groupNode);
				}
			}
			for (IStylePage.Type type : IStylePage.Type.values()) {
				StylePageGroupNode groupNode = new StylePageGroupNode(type, styleProject, 2);
				if (groupNode.getChildren().length > 0) {
					nodes.add(groupNode);
				}
			}
			return nodes.toArray();
		} else if (parentElement instanceof ElementLayoutGroupNode) {
			return ((ElementLayoutGroupNode) parentElement).getChildren();
		} else if (parentElement instanceof StylePageGroupNode) {
			return ((StylePageGroupNode) parentElement).getChildren();
		} else if (parentElement instanceof IStyleUnitType) {
			return ((IStyleUnitType) parentElement).getUnitLayouts().toArray();
		}
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	/**
	 * Layouts and pages report their style project as parent, skipping the group nodes between
	 * them. Groups and unit-type nodes have no parent here.
	 */
	public Object getParent(Object element) {
		if (element instanceof IElementLayout) {
			return ((IElementLayout) element).getStyleProject();
		} else if (element instanceof IStylePage) {
			return ((IStylePage) element).getStyleProject();
		}
		return null;
	}

	/**
	 * Builds the full child list just to test for emptiness.
	 */
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}
}
