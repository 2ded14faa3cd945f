/*
 * Provides a GEF tree viewer tied to an MFGraphEditor. It attaches an optional SWT TreeListener
 * whenever its Tree control is hooked and detaches it on unhook. It also swaps any empty selection
 * for one holding the editor's input element, so the tree always has something selected.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.Collections;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Tree;

public class MFGraphTreeViewer extends TreeViewer implements IAdaptable {
	private TreeListener treeListener;
	private MFGraphEditor graphEditor;

	public MFGraphTreeViewer(TreeListener treeListener, MFGraphEditor graphEditor) {
		this.treeListener = treeListener;
		this.graphEditor = graphEditor;
	}

	@Override
	protected void unhookControl() {
		// The listener is removed before super.unhookControl, while getControl still returns the
		// Tree.
		if (treeListener != null) {
			if (getControl() instanceof Tree) {
				final Tree tree = (Tree) getControl();
				tree.removeTreeListener(treeListener);
			}
		}
		super.unhookControl();
	}

	@Override
	protected void hookControl() {
		super.hookControl();
		// Added after super.hookControl so the listener is attached to the control that was just
		// hooked.
		if (treeListener != null) {
			if (getControl() instanceof Tree) {
				final Tree tree = (Tree) getControl();
				tree.addTreeListener(treeListener);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Deprecated
	@Override
	public final Object getAdapter(Class type) {
		if (type == MFGraphEditor.class) {
			return getGraphEditor();
		}
		return null;
	}

	public final MFGraphEditor getGraphEditor() {
		return graphEditor;
	}

	/**
	 * Clears contents and selection while graphEditor is still set, then drops both references;
	 * after that, empty selections are no longer replaced.
	 */
	public void dispose() {
		// clear the contents and the selection
		setContents(null);
		setSelection(StructuredSelection.EMPTY);

		treeListener = null;
		graphEditor = null;
	}

	@Override
	public void setSelectionManager(SelectionManager model) {
		// The manager passed in is discarded and replaced by this anonymous subclass.
		model = new SelectionManager() {
			@Override
			public void setSelection(ISelection newSelection) {
				try {
					// A null selection passes through unchanged; if building the replacement
					// throws, the error is logged and the original selection is applied.
					if (newSelection != null && newSelection.isEmpty() && graphEditor != null) {
						newSelection = SelectionHelper.createNewSelection(Collections.singleton(graphEditor.getGraphEditorInputElement()), MFGraphTreeViewer.this);
					}
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
				}
				super.setSelection(newSelection);
			}
		};
		super.setSelectionManager(model);
	}

	@Override
	public void deselectAll() {
		// Routed through setSelection so the empty selection is turned into the editor input
		// element's selection instead of clearing the tree.
		setSelection(StructuredSelection.EMPTY);
	}
}
