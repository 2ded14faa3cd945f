/*
 * The input interface describes a tree through a root and two lookups. The nested unmodifiable
 * class answers those lookups from maps it copies at construction. createContentViewer wraps
 * whatever input it gets in a tree content provider for a single-selection tree viewer. The root's
 * children form the top level, and each expansion or parent lookup is passed on to the input. The
 * viewer's input is the tree input object itself, although the provider ignores it when finding
 * the top level.
 */
package com.cyderex.commons.mf.ui.swt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A drop-down whose popup is a tree: the children of the input's root at the top, their children
 * below.
 */
public class TreeCustomDropDown extends AbstractCustomDropDown {

	/** A tree of elements under a root (the root itself is not shown). */
	public interface ITreeCustomDropDownInput extends ICustomDropDownInput {
		Object getRoot();

		Object[] getChildren(Object parentElement);

		Object getParent(Object element);
	}

	/** A tree fixed when made: the children and the parent of each element. */
	public static class TreeUnmodifiableDropDownInput implements ITreeCustomDropDownInput {
		private final Object root;
		private final Map<Object, Object[]> childrenMap;
		private final Map<Object, Object> parentMap;

		public TreeUnmodifiableDropDownInput(Object root, Map<Object, Object[]> childrenMap, Map<Object, Object> parentMap) {
			this.root = root;
			// The maps are copied and wrapped, so the caller's later puts and removes do not show
			// here; the child arrays themselves are kept as given.
			this.childrenMap = Collections.unmodifiableMap(new HashMap<Object, Object[]>(childrenMap));
			this.parentMap = Collections.unmodifiableMap(new HashMap<Object, Object>(parentMap));
		}

		public Object getRoot() {
			return root;
		}

		public Object[] getChildren(Object parentElement) {
			Object[] children = childrenMap.get(parentElement);
			// An element with no entry, whether a leaf or unknown, gets an empty array rather than
			// null.
			return children != null ? children : new Object[0];
		}

		public Object getParent(Object element) {
			// Null for any element with no entry, including the root unless the caller mapped it.
			return parentMap.get(element);
		}

		public int size() {
			// Counts only the top level: a root with 3 children that have 10 children among them
			// has size 3.
			return getChildren(root).length;
		}

		public boolean isEmpty() {
			return size() == 0;
		}
	}

	public TreeCustomDropDown(Composite parent, int style, ITreeCustomDropDownInput input, Object initialSelection,
			int widthHint, int heightHint) {
		// Uses the base class's default number of visible items.
		this(parent, style, input, initialSelection, widthHint, heightHint, DEFAULT_VISIBLE_ITEM_COUNT);
	}

	public TreeCustomDropDown(Composite parent, int style, ITreeCustomDropDownInput input, Object initialSelection,
			int widthHint, int heightHint, int visibleItemCount) {
		super(parent, style, input, initialSelection, widthHint, heightHint, visibleItemCount);
	}

	@Override
	protected StructuredViewer createContentViewer(Composite parent) {
		final ITreeCustomDropDownInput treeInput = (ITreeCustomDropDownInput) input;
		// H_SCROLL as well, since nested items are indented and can run past the popup's width.
		TreeViewer viewer = new TreeViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object inputElement) {
				// inputElement is ignored; the top level always comes from the root.
				return treeInput.getChildren(treeInput.getRoot());
			}

			public Object[] getChildren(Object parentElement) {
				return treeInput.getChildren(parentElement);
			}

			public Object getParent(Object element) {
				return treeInput.getParent(element);
			}

			public boolean hasChildren(Object element) {
				Object[] children = treeInput.getChildren(element);
				// The null test covers other input implementations; the unmodifiable one never
				// returns null.
				return children != null && children.length > 0;
			}

			// Nothing to react to: the provider keeps no state of its own between calls.
			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}

			public void dispose() {
			}
		});
		viewer.setInput(treeInput);
		return viewer;
	}
}
