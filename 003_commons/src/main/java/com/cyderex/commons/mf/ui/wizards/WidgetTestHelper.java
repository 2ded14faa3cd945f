/*
 * Test helper that walks an SWT control tree depth first and collects the controls of one class
 * that pass an optional filter.
 */
package com.cyderex.commons.mf.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.collections.Predicate;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class WidgetTestHelper extends Assert {


	public static List<Widget> findWidget(Class<? extends Widget> clWidget,
			Composite comp, Predicate predicate) {
		List<Widget> list = new ArrayList<Widget>();
		doFindWidget(clWidget, comp, list, predicate);
		return list;
	}

	private static void doFindWidget(Class<? extends Widget> clWidget,
			Composite comp, List<Widget> list, Predicate predicate) {
		if (comp == null) {
			return;
		}

		for (Control ctrl : comp.getChildren()) {
			// The class must match exactly, so subclasses are not found. A null predicate accepts
			// every match, and the contains check keeps duplicates out of the list.
			if (ctrl.getClass() == clWidget && !list.contains(ctrl) && (predicate == null || predicate.evaluate(ctrl))) {
				list.add(ctrl);
			}

			if (ctrl instanceof Composite) {
				doFindWidget(clWidget, (Composite) ctrl, list, predicate);
			}
		}
	}

}
