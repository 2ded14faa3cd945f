/*
 * Hosts one child outline page at a time inside a page book and shows its control, swapping pages
 * whenever setPageActive is called, with a shared empty placeholder standing in for null. It
 * listens to the active child's selection and re-broadcasts each change to its own listeners with
 * itself as the event source. The page book exists only after createControl, so a page set earlier
 * is merely recorded until setActionBars re-applies it. Dispose clears the listener list, and that
 * null list is what marks the page as disposed.
 */
package com.cyderex.commons.eclipse.ui.editors;

import com.cyderex.commons.base.ListenerList;

import javax.annotation.Nullable;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * An {@link IContentOutlinePage} that forwards messages to a specified outline
 * page set via {@link #setPageActive(IContentOutlinePage)}.
 */
public final class MultiContentOutlinePage extends Page implements IContentOutlinePage, ISelectionProvider,
        ISelectionChangedListener {

  private PageBook pageBook;

  private IContentOutlinePage currentPage;

  private IContentOutlinePage emptyPage;

  /**
   * Last selection received from the active child or set directly; null until the first one
   * arrives.
   */
  private ISelection selection;

  private ListenerList<ISelectionChangedListener> listeners = ListenerList.newList();

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    this.listeners.add(listener);
  }

  public ISelection getSelection() {
    return this.selection;
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    this.listeners.remove(listener);
  }

  /**
   * The selection is stored before the null check, so getSelection still reflects it after dispose
   * even though no event is sent then.
   */
  public void setSelection(ISelection selection) {
    this.selection = selection;
    if (this.listeners == null)
      return;
    SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
    for (ISelectionChangedListener listener : this.listeners)
      listener.selectionChanged(event);
  }

  @Override
  public void createControl(Composite parent) {
    this.pageBook = new PageBook(parent, SWT.NONE);
  }

  @Override
  public Control getControl() {
    return this.pageBook;
  }

  @Override
  public void setFocus() {
    if (this.currentPage != null)
      this.currentPage.setFocus();
  }

  /**
   * Only the placeholder page is disposed here; pages passed to setPageActive are not disposed by
   * this class.
   */
  @Override
  public void dispose() {
    if (this.pageBook != null && !this.pageBook.isDisposed()) {
      this.pageBook.dispose();
    }
    if (this.emptyPage != null) {
      this.emptyPage.dispose();
      this.emptyPage = null;
    }
    this.pageBook = null;
    this.listeners = null;
    super.dispose();
  }

  public void selectionChanged(SelectionChangedEvent event) {
    setSelection(event.getSelection());
  }

  public boolean isDisposed() {
    if (this.listeners == null)
      return true;
    return false;
  }

  /**
   * Set the current page that will receive any messages from this
   * {@link IContentOutlinePage}
   * 
   * @param page {@link IContentOutlinePage}
   * the current active page
   */
  public void setPageActive(@Nullable IContentOutlinePage page) {
    // A null page shows the placeholder, which is created once and then reused.
    if (page==null) {
      page = getEmptyPage();
    }
    // Detaching from the previous page first means only the active page's selection changes are
    // forwarded.
    if (this.currentPage != null) {
      this.currentPage.removeSelectionChangedListener(this);
    }
    page.addSelectionChangedListener(this);
    this.currentPage = page;
    // Without a page book the page is only recorded; setActionBars calls this again and shows it
    // if the book exists by then.
    if (this.pageBook==null) {
      return;
    }
    Control control = page.getControl();
    // A child's control is created in the page book the first time it is shown, or again if it was
    // disposed.
    if (control == null || control.isDisposed()) {
      page.createControl(this.pageBook);
      control = page.getControl();
    }
    this.pageBook.showPage(control);
    this.currentPage = page;
  }

  @Override
  public void setActionBars(IActionBars actionBars) {
    super.setActionBars(actionBars);
    if (this.currentPage!=null) {
      setPageActive(this.currentPage);
    }
  }


  private IContentOutlinePage getEmptyPage() {
    if (this.emptyPage==null) {
      this.emptyPage = new EmptyOutlinePage();
    }
    return this.emptyPage;
  }

  

  private static final class EmptyOutlinePage implements IContentOutlinePage {

    private Composite control;

    public void createControl(Composite parent) {
      this.control = new Composite(parent, SWT.NONE);
    }

    public void dispose() {
      // nothing to do
    }

    public Control getControl() {
      return this.control;
    }

    public void setActionBars(IActionBars actionBars) {
    }

    public void setFocus() {
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
    }

    public ISelection getSelection() {
      return StructuredSelection.EMPTY;
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    }

    public void setSelection(ISelection selection) {
    }

  }

}
