/*
 * Supplies breadcrumb drop-downs shown as a flat table: for a selected element it lists the
 * element's direct model children. Those children come from the tree node config registered for
 * the element's public type. The drop-down, its label provider and its input are all table
 * variants, so the cast in createBreadcrumbDropDown relies on the input having been built by
 * computeControlInput.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.swt.TableCustomDropDown;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractTableBreadcrumb extends AbstractMFBreadcrumb {

	public AbstractTableBreadcrumb(MFGraphEditor graphEditor, IMFElementLabelProvider labelProvider) {
		super(graphEditor, labelProvider);
	}

	@Override
	protected AbstractCustomDropDown createBreadcrumbDropDown(Composite parent, int style, AbstractCustomDropDown.ICustomDropDownInput input, IMFElement initialSelection, int widthHint, int heightHint) {
		return new TableBreadcrumbDropDown(parent, style, (TableCustomDropDown.TableCustomDropDownInput) input, initialSelection, widthHint, heightHint);
	}

	@Override
	protected MFBreadcrumbDropDownLabelProvider createBreadcrumbDropDownLabelProvider(IMFBreadcrumb breadcrumb) {
		return TableBreadcrumbDropDown.createMFBreadcrumbDropDownLabelProvider(breadcrumb);
	}

	@Override
	protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(IMFElement element) {
		return computeControlInput(element, graphEditor);
	}
	
	private AbstractCustomDropDown.ICustomDropDownInput computeControlInput(IMFElement element, MFGraphEditor graphEditor) {
		List<IMFElement> elements = new ArrayList<IMFElement>();
		// A null element, a type with no registered config, or an element that cannot have
		// children all yield an empty list rather than null.
		IMFTreeNodeConfig treeNodeConfig = (element != null) ? graphEditor.getTreeNodeConfigs().get(element.getPublicType()) : null;
		if (treeNodeConfig != null && canHaveChildren(element)) {
			List<?> modelChildren = treeNodeConfig.getModelChildren(element);
			if (modelChildren != null) {
				for (Object obj : modelChildren) {
					// Non-element children are skipped and duplicates dropped, keeping first-seen
					// order; e.g. [a, "x", b, a] becomes [a, b].
					if ((obj instanceof IMFElement) && !elements.contains(obj)) {
						elements.add((IMFElement) obj);
					}
				}
			}
		}
		return new TableCustomDropDown.TableCustomDropDownInput(elements);
	}
}
