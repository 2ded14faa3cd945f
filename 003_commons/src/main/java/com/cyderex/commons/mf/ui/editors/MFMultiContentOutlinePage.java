/*
 * Shows one inner outline page at a time inside a PageBook, and passes focus and selection queries
 * on to it. setPageActive moves the selection listener to the new page, creates its control on
 * demand, expands the first tree levels when the page changes, rebuilds the toolbar and shows the
 * page. If it is called before createControl, it only records the page, and createControl shows
 * that page later. Selection events from the inner page arrive in selectionChanged. For a graph
 * outline page, a selection that maps to one new graph editor input switches the editor's input.
 * Otherwise the event is forwarded to this page's own listeners.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;

import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * A Content Outline Page for the MFMultiEditor.
 */
class MFMultiContentOutlinePage extends Page implements IContentOutlinePage, ISelectionChangedListener {

	/** The Content Outline page book. */
	private PageBook pagebook;
	
	/** Tells if the subtree must be expanded. */
	private boolean expand;
	
	/** The current page. */
	private IContentOutlinePage currentPage;
	
	/** The list of listeners for the selection events. */
	private ListenerList selectionListeners = new ListenerList(ListenerList.IDENTITY);

	
	/**
	 * Constructor.
	 */
	public MFMultiContentOutlinePage() {
		super();
	}


	/**
	 * @see org.eclipse.ui.part.Page#createControl(
	 * 		org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// Until this pagebook exists, setPageActive only records the page and its listener.
		pagebook = new PageBook(parent, SWT.NONE);
		// Shows the page chosen before the control was created.
		if (currentPage != null)
			setPageActive(currentPage);
	}


	/**
	 * Returns the current Content Outline Page.
	 * 
	 * @return the current Content Outline Page
	 */
	public IContentOutlinePage getCurrentPage() {
		return currentPage;
	}


	/**
	 * Expands the first levels of the outline tree.
	 * For the root expands all branches of root
	 * and their children leaves; for other elements
	 * shows the first child if the item is not
	 * expanded yet.
	 * 
	 * @param control the outline page control
	 */
	private void expandItems(Control control) {
		if (control instanceof Composite && !control.isDisposed()) {
			Control[] children = ((Composite) control).getChildren();
			
			Tree tree = null;
			// Stops at the first Tree child; a control with no Tree child is left untouched.
			for (int i = 0; tree == null && children != null && i < children.length; i++)
				if (children[i] instanceof Tree)
					tree = (Tree) children[i];
			
			if (tree != null) {
				// Only the first top-level item is inspected; its siblings are never expanded
				// here.
				TreeItem treeItem0 = (tree.getItemCount() > 0) ? tree.getItem(0) : null;
				if (treeItem0 != null) {
					boolean isRoot = false;
					Object data = treeItem0.getData();
					// The item counts as root only when its edit part's model is, by identity, its
					// own root element.
					if (data instanceof DefaultTreeNodeEditPart) {
						DefaultTreeNodeEditPart editPart = (DefaultTreeNodeEditPart) data;
						Object model = editPart.getModel();
						
						if (model instanceof IMFElement) {
							IMFElement rootElement = ((IMFElement) model).getRootElement();
							if (model == rootElement)
								isRoot = true;
						}
					}
					
					// If the first item has no children, it is simply made visible instead.
					TreeItem treeItem1 = (treeItem0.getItemCount() > 0) ? treeItem0.getItem(0) : null;
					if (treeItem1 != null) {
						if (isRoot) {
							// For the root, each branch is shown and then its first child is.
							// Tree.showItem expands the ancestors of an item to make it visible.
							// Example: root with A(a1, a2) and B(): A and B become visible, and
							// showing a1 expands A.
							for (TreeItem treeItem1b : treeItem0.getItems()) {
								if (!treeItem0.getExpanded())
									tree.showItem(treeItem1b);

								TreeItem treeItem2 = (treeItem1b.getItemCount() > 0) ? treeItem1b.getItem(0) : null;
								if (treeItem2 != null)
									if (!treeItem1b.getExpanded())
										tree.showItem(treeItem2);
							}
						} else if (!treeItem0.getExpanded())
							tree.showItem(treeItem1);
					} else
						tree.showItem(treeItem0); 
				}
			}
		}
	}


	/**
	 * Makes the specified Content Outline Page shown.
	 * 
	 * @param page the Content Outline Page that will be shown
	 */
	public void setPageActive(IContentOutlinePage page) {
		// Only the shown inner page feeds selectionChanged; re-activating the same page removes
		// and re-adds the listener.
		if (currentPage != null)
			currentPage.removeSelectionChangedListener(this);
		page.addSelectionChangedListener(this);
		
		// Compared before currentPage is overwritten: the first call (currentPage null) or a
		// different page sets expand. It stays true until an expansion actually runs, including
		// across an early return below.
		if (!expand)
			expand = !page.equals(currentPage);		
		
		currentPage = page;

		// Before createControl the page is only recorded; the pagebook replays it later.
		if (pagebook == null)
			return;
		
		Control control = page.getControl();
		// The inner control is created on demand as a child of the pagebook, after the page is
		// initialised with this page's site if it supports that.
		if (control == null || control.isDisposed()) {
			if (page instanceof IPageBookViewPage) {
				try { ((IPageBookViewPage) page).init(getSite()); }
				catch (PartInitException e) {}
			}
			page.createControl(pagebook);
			control = page.getControl();
		}
		
		// If expansion throws, the error is logged, the page is still shown, and expand stays
		// true, so the next activation tries again.
		try {
			if (expand) {
				expandItems(control);
				expand = false;
			}
		}
		catch (RuntimeException e) {
			Logs.logError(e, MFPlugin.getDefault().getBundle());
		}
		
		// The toolbar is rebuilt for the new page before it is shown.
		updateActionBars(page);

		pagebook.showPage(control);
		
		currentPage = page;
	}


	/**
	 * @see org.eclipse.ui.part.Page#dispose
	 */
	public void dispose() {
		// The inner controls are children of the pagebook, so disposing it disposes them too; with
		// the pagebook null, a later setPageActive only records its page.
		if (pagebook != null && !pagebook.isDisposed())
			pagebook.dispose();
		pagebook = null;
	}


	/**
	 * @see org.eclipse.ui.part.Page#getControl()
	 */
	public Control getControl() {
		// The control seen from outside is the pagebook, not the inner page's control.
		return pagebook;
	}


	/**
	 * @see org.eclipse.ui.part.Page#setFocus()
	 */
	public void setFocus() {
		try {
			// Focus goes to the inner page; with no inner page nothing happens.
			if (currentPage != null)
				currentPage.setFocus();
		}
		catch (Throwable t) {}
	}


	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(
	 * 		org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void addSelectionChangedListener(
		ISelectionChangedListener listener) 
	{
		// The list compares by identity, so adding the same listener object twice keeps one entry.
		selectionListeners.add(listener);
	}


	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	public ISelection getSelection() {
		// The selection always comes from the inner page; null when none is set.
		if (currentPage != null)
			return currentPage.getSelection();
		return null;
	}


	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(
	 * 		org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(
		ISelectionChangedListener listener) 
	{
		selectionListeners.remove(listener);
	}


	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(
	 * 		org.eclipse.jface.viewers.ISelection)
	 */
	public void setSelection(ISelection selection) {
		// Does nothing: to be implemented by specific Content Outline Pages
	}


	/**
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#
	 * 		selectionChanged(
	 * 				org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// The start time is used only by the optional timing printout below.
		long t = System.currentTimeMillis();
		try {
			StructuredSelection sel = (StructuredSelection) event.getSelection();
			// Only a graph outline page can turn the selection into a new input for its graph
			// editor.
			if (currentPage instanceof MFGraphContentOutlinePage) {
				IMFElement newInputElement = null;
				
				MFGraphContentOutlinePage graphContentOutlinePage = (MFGraphContentOutlinePage) currentPage;
				MFGraphEditor graphEditor = (MFGraphEditor) graphContentOutlinePage.getAdapter(MFGraphEditor.class);
				// Returning here skips listener notification; the finally block still runs.
				if (graphEditor == null)
					return;
				
				List selectedList = sel.toList();
				// Each item is reduced to a model element: an edit part to its model and a tree
				// wrapper to its graph-editor input element. Items that are not IMFElements are
				// skipped.
				for (Object element : selectedList) {
					if (element instanceof EditPart) {
						EditPart editPart = (EditPart)element;
						element = editPart.getModel();
					}
					if (element instanceof TreeNodeWrapper)
						element = ((TreeNodeWrapper)element)
								.getGraphEditorInputElement();
						
					if (!(element instanceof IMFElement))
						continue;
					
					IMFElement newInputElement2 = graphEditor
							.computeNewGraphEditorInputElement((IMFElement)element);
					// Every item must map to the same non-null input, compared by identity.
					// Example: X, X gives X; X, Y or X, null clears the candidate and stops the
					// loop.
					if (newInputElement2 != null
							&& (newInputElement == null || newInputElement == newInputElement2))
						newInputElement = newInputElement2;
					else {
						newInputElement = null;
						break;
					}
				}
				
				if (newInputElement != null) {
					boolean changed = graphEditor.changeInput(
							newInputElement);
					// When the input really changed, the selection is re-applied to the graph
					// outline page and listeners are not notified.
					if (changed) {
						graphContentOutlinePage.setSelection(sel);
						return;
					}
				}
			}
		}
		finally {
			// Runs on every exit path, early returns included, when the static debug flag is set.
			if (MFMultiEditor.PRINTOUT_MFMultiContentOutlinePage) 
				System.out.println("MFMultiContentOutlinePage.selectionChanged() "+
						"deltaT="+(System.currentTimeMillis()-t));
		}

		// Iterates over the array that getListeners returns, so listeners may be added or removed
		// during notification; each one receives the inner page's original event.
		Object[] listeners = selectionListeners.getListeners();
		for (int i = 0; i < listeners.length; i++)
			((ISelectionChangedListener) listeners[i]).selectionChanged(event);
				
		// Toolbar action states are refreshed after the listeners have run.
		if (currentPage instanceof MFGraphContentOutlinePage)
			((MFGraphContentOutlinePage) currentPage).updateActions();
	}


	/**
	 * Updates the action bars for the specified Content Outline Page.
	 *  
	 * @param page the Content Outline Page for which the action bars
	 * 	must be updated.
	 */
	private final void updateActionBars(IContentOutlinePage page) {
		IActionBars bars = getSite().getActionBars();
		IToolBarManager tbm = bars.getToolBarManager();
		// The toolbar is cleared for every page, but only graph outline pages put actions back and
		// update the bars.
		tbm.removeAll();
		if (page instanceof MFGraphContentOutlinePage) {
			for (IAction action : ((MFGraphContentOutlinePage) page).getToolBarActions())
				tbm.add(action);
			bars.updateActionBars();
			return;
		}
	}
	
}
