/*
 * Creates tree and table drop-downs on a new shell per test and drives them through their popups.
 * The tree helper builds an unmodifiable input rooted at "root" from a child map and derives the
 * parent map from it. The first test selects an element in the popup and confirms the choice with
 * a default-selection event.
 */
package com.cyderex.commons.mf.ui.swt;

import static org.junit.Assert.*;

import java.util.*;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Test;

/**
 * Breadcrumb drop-downs (run with SWT under Xvfb): the popup lists the tree under the input's
 * root, the chosen element becomes the selection and is reported to the listeners, and an empty
 * input opens nothing.
 */
public class CustomDropDownTest {

	private final Shell shell = new Shell(Display.getDefault());

	@After
	public void dispose() {
		shell.dispose();
	}

	private static TreeCustomDropDown.ITreeCustomDropDownInput tree(Map<Object, Object[]> children) {
		Map<Object, Object> parents = new HashMap<>();
		// Inverts the child map into a parent map; a child listed under two parents keeps
		// whichever parent is visited last.
		children.forEach((parent, kids) -> { for (Object kid : kids) parents.put(kid, parent); });
		return new TreeCustomDropDown.TreeUnmodifiableDropDownInput("root", children, parents);
	}

	@Test
	public void theChosenElementBecomesTheSelectionAndIsReported() {
		Map<Object, Object[]> children = new HashMap<>();
		children.put("root", new Object[] { "pages", "units" });
		children.put("pages", new Object[] { "home" });
		TreeCustomDropDown dropDown = new TreeCustomDropDown(shell, SWT.NONE, tree(children), null, 12, 12);
		dropDown.setLabelProvider(new LabelProvider());
		List<Object> reported = new ArrayList<>();
		dropDown.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				reported.add(dropDown.getSelection());
			}
		});

		// Opening the popup fills it with the children of root, so its tree has the top-level
		// items pages and units.
		dropDown.dropDown(true);
		assertTrue(dropDown.isDropped());
		Tree popupTree = (Tree) dropDown.getContentViewer().getControl();
		assertEquals(2, popupTree.getItemCount());
		// Item 0 is pages, following the order of root's child array.
		assertEquals("pages", popupTree.getItem(0).getText());

		dropDown.getContentViewer().setSelection(new StructuredSelection("home"), true);
		// The DefaultSelection event, as sent for Enter or a double click, confirms the element
		// selected in the viewer.
		popupTree.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals("home", dropDown.getSelection());
		assertEquals(Collections.singletonList("home"), reported);
		// Confirming a choice also closes the popup.
		assertFalse(dropDown.isDropped());
	}

	@Test
	public void anEmptyInputOpensNothing() {
		TableCustomDropDown dropDown = new TableCustomDropDown(shell, SWT.NONE,
				new TableCustomDropDown.TableCustomDropDownInput(Collections.emptyList()), null, 0, 12);
		// An empty element list leaves nothing to show, so dropDown keeps the popup closed.
		dropDown.dropDown(true);
		assertFalse(dropDown.isDropped());
	}
}
