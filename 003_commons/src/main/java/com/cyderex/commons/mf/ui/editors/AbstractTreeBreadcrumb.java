/*
 * Supplies breadcrumb drop-downs shown as a tree rooted at the selected element. The whole subtree
 * below that element is walked once, up front, into a children map and a parent map that back an
 * unmodifiable tree input. Each element's children come from the tree node config registered for
 * its public type.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.swt.TreeCustomDropDown;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractTreeBreadcrumb extends AbstractMFBreadcrumb {

	public AbstractTreeBreadcrumb(MFGraphEditor graphEditor, IMFElementLabelProvider labelProvider) {
		super(graphEditor, labelProvider);
	}

	@Override
	protected AbstractCustomDropDown createBreadcrumbDropDown(Composite parent, int style, AbstractCustomDropDown.ICustomDropDownInput input, IMFElement initialSelection, int widthHint, int heightHint) {
		return new TreeBreadcrumbDropDown(parent, style, (TreeCustomDropDown.ITreeCustomDropDownInput) input, initialSelection, widthHint, heightHint);
	}

	@Override
	protected MFBreadcrumbDropDownLabelProvider createBreadcrumbDropDownLabelProvider(IMFBreadcrumb breadcrumb) {
		return TreeBreadcrumbDropDown.createMFBreadcrumbDropDownLabelProvider(breadcrumb);
	}

	@Override
	protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(IMFElement element) {
		return computeControlInput(element, graphEditor);
	}

	/**
	 * The root becomes a key in the children map but never in the parent map, since only children
	 * get a parent entry.
	 */
	private final AbstractCustomDropDown.ICustomDropDownInput computeControlInput(IMFElement element, MFGraphEditor graphEditor) {
		Map<Object, Object[]> childrenMap = new HashMap<Object, Object[]>();
		Map<Object, Object> parentMap = new HashMap<Object, Object>();
		fillMaps(element, graphEditor, childrenMap, parentMap);
		return new TreeCustomDropDown.TreeUnmodifiableDropDownInput(element, childrenMap, parentMap);
	}
	
	/**
	 * Depth-first fill: each element gets one children entry, then each child records its parent
	 * and is expanded in turn. An element that cannot have children or has no config gets no
	 * children entry at all, and recursion stops there.
	 */
	private final void fillMaps(IMFElement element, MFGraphEditor graphEditor, Map<Object, Object[]> childrenMap, Map<Object, Object> parentMap) {
		List<IMFElement> elements = new ArrayList<IMFElement>();
		if (!canHaveChildren(element)) {
			return;
		}
		
		IMFTreeNodeConfig treeNodeConfig = (element != null) ? graphEditor.getTreeNodeConfigs().get(element.getPublicType()) : null;
		if (treeNodeConfig == null) {
			return;
		}
		
		List<?> modelChildren = treeNodeConfig.getModelChildren(element);
		if (modelChildren != null) {
			for (Object obj : modelChildren) {
				if ((obj instanceof IMFElement) && !elements.contains(obj)) {
					elements.add((IMFElement) obj);
				}
			}
		}
		
		Object[] children = elements.toArray();
		// Fails when an element is reached twice, which happens if the config reports a cycle or
		// if one element appears as the child of two parents in the subtree.
		org.eclipse.core.runtime.Assert.isTrue(!childrenMap.keySet().contains(element), "Children already registered for " + ((element != null) ? element.getXPath() : "NULL"));
		childrenMap.put(element, children);
		
		for (IMFElement child : elements) {
			org.eclipse.core.runtime.Assert.isTrue(!parentMap.keySet().contains(child), "Parent already registered for " + ((child != null) ? child.getXPath() : "NULL"));
			parentMap.put(child, element);
			fillMaps(child, graphEditor, childrenMap, parentMap);
		}
	}
}
