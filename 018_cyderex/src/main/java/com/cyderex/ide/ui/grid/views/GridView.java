/*
 * Hosts one grid page per WebProjectEditor in a page book, showing a message page for any other
 * editor or when no editor is active. Selection provider calls are forwarded to the book's own
 * provider, which follows the selection provider of the page shown; showPageRec installs the
 * GridViewPage as that provider when its site has none. The view also listens to the workbench
 * selection service, registered in initPage and removed in dispose, and pushes structured
 * selections from other parts into the current grid page. Static recomputeGridViewPage and select
 * let other code refresh the page or select model elements in its outline.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFSelectionValidatorManager;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class GridView
    extends
    PageBookView
    implements
    ISelectionProvider,
    ISelectionChangedListener,
    ISelectionListener,
    MFSelectionValidatorManager.IMFSelectionValidator {

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    getSelectionProvider().addSelectionChangedListener(listener);
  }

  /**
   * Every page, including the default message page, passes through here, so the view registers
   * itself as a selection listener each time a page is initialised.
   */
  protected void initPage(IPageBookViewPage page) {
    super.initPage(page);
    getSite().getWorkbenchWindow().getSelectionService()
        .addSelectionListener(this);
  }

  /*
   * (non-Javadoc) Method declared on PageBookView.
   */
  protected IPage createDefaultPage(PageBook book) {
    // Shown whenever the active part gets no grid page, for example an editor that is not a
    // WebProjectEditor.
    MessagePage page = new MessagePage();
    initPage(page);
    page.createControl(book);
    page.setMessage("A grid is not available."); //$NON-NLS-1$
    return page;
  }

  protected PageRec doCreatePage(IWorkbenchPart part) {
    // Only WebProjectEditor parts get a grid page; returning null for other parts leaves the
    // default page shown.
    if (part instanceof WebProjectEditor) {
      GridViewPage page = new GridViewPage((WebProjectEditor) part);
      initPage(page);
      page.createControl(getPageBook());

      // Seeds the new page with the editor's current selection, since the selection listener only
      // reports later changes; a missing or non-structured selection leaves the page as created.
      ISelectionProvider editorSelectionProvider = part.getSite()
          .getSelectionProvider();
      if (editorSelectionProvider != null) {
        ISelection selection = editorSelectionProvider.getSelection();
        if (selection instanceof IStructuredSelection) {
          page.updateSelectedElements((IStructuredSelection) selection);
        }
      }

      return new PageRec(part, page);
    }
    return null;
  }

  protected void doDestroyPage(IWorkbenchPart part, PageRec rec) {
    // The cast holds because doCreatePage only records GridViewPage instances; the page is
    // disposed before its record.
    GridViewPage page = (GridViewPage) rec.page;
    page.dispose();
    rec.dispose();
  }

  /**
   * The active editor decides the first page when the view opens; with no workbench page the
   * default page stays.
   */
  protected IWorkbenchPart getBootstrapPart() {
    IWorkbenchPage page = getSite().getPage();
    if (page != null) {
      return page.getActiveEditor();
    }

    return null;
  }

  public ISelection getSelection() {
    return getSelectionProvider().getSelection();
  }

  /**
   * Only editors cause page switches; activating another view keeps the current grid page.
   */
  protected boolean isImportant(IWorkbenchPart part) {
    return part instanceof IEditorPart;
  }

  /**
   * Treats an editor brought to the top like an activated one, so the page follows the visible
   * editor.
   */
  public void partBroughtToTop(IWorkbenchPart part) {
    partActivated(part);
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    getSelectionProvider().removeSelectionChangedListener(listener);
  }

  public void selectionChanged(final SelectionChangedEvent event) {
    getSelectionProvider().selectionChanged(event);
  }

  public void setSelection(ISelection selection) {
    getSelectionProvider().setSelection(selection);
  }

  @Override
  protected void showPageRec(PageRec pageRec) {
    IPageSite pageSite = getPageSite(pageRec.page);
    ISelectionProvider provider = pageSite.getSelectionProvider();
    // Installs the grid page as its site's provider when none was set, before the page is shown,
    // so the view's forwarded selection calls reach the grid page.
    if(provider == null && pageRec.page instanceof GridViewPage) {
      pageSite.setSelectionProvider((GridViewPage)pageRec.page);
    }
    super.showPageRec(pageRec);
  }

  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    // Ignores selections the view itself published, avoiding a loop back into its own page.
    if (part == this) {
      return;
    }

    IPage currentPage = getCurrentPage();
    if (!(currentPage instanceof GridViewPage)) {
      return;
    }

    if (!(selection instanceof IStructuredSelection)) {
      return;
    }

    ((GridViewPage) currentPage)
        .updateSelectedElements((IStructuredSelection) selection);
  }

  @Override
  public void dispose() {
    getSite().getWorkbenchWindow().getSelectionService()
        .removeSelectionListener(this);
    super.dispose();
  }

  @Override
  public Object getAdapter(Class key) {
    // Reports the editor behind the current page as the contributing part to views that ask for
    // it.
    if (key == IContributedContentsView.class) {
      return new IContributedContentsView() {

        @Override
        public IWorkbenchPart getContributingPart() {
          return getCurrentContributingPart();
        }

      };
    } else if (key == MFMultiEditor.class) {
      // Lets callers asking for the multi-editor reach the page's WebProjectEditor; any other page
      // falls through to the inherited adapter lookup.
      IPage currentPage = getCurrentPage();
      if (currentPage instanceof GridViewPage) {
        return ((GridViewPage) currentPage).getAdapter(WebProjectEditor.class);
      }
    }

    return super.getAdapter(key);
  }

  /**
   * Selects the given elements in the grid page's outline: the outline's EditPartViewer turns the
   * model elements into a viewer selection, and the outline is focused and updated only when that
   * selection has content. Nothing happens unless a grid page is shown.
   */
  public void select(Collection<IMFElement> elems) {
    IPage currentPage = getCurrentPage();
    if (!(currentPage instanceof GridViewPage)) {
      return;
    }

    GridViewPage gridViewPage = (GridViewPage) currentPage;
    IContentOutlinePage gridOutlinePage = (IContentOutlinePage) gridViewPage
        .getAdapter(IContentOutlinePage.class);
    EditPartViewer outlineViewer = ((IAdaptable) gridOutlinePage)
        .getAdapter(EditPartViewer.class);
    ISelection selection = SelectionHelper.createNewSelection(elems,
        outlineViewer);
    if (selection != null && !selection.isEmpty()) {
      gridOutlinePage.setFocus();
      gridOutlinePage.setSelection(selection);
    }
  }


  /**
   * True only when each element of the given selection is also in the grid page's current
   * selection; for example grid {a, b} accepts {a} and an empty selection but rejects {a, c}. A
   * null selection or a non-grid page gives false.
   */
  @Override
  public boolean isValidSelection(IStructuredSelection selection) {
    if (selection == null)
      return false;

    IPage currentPage = getCurrentPage();
    if (currentPage instanceof GridViewPage) {
      GridViewPage gridViewPage = (GridViewPage) currentPage;
      ISelection sel = gridViewPage.getSelection();
      // A non-structured grid selection counts as empty, so any non-empty query fails.
      IStructuredSelection grSelection = sel instanceof IStructuredSelection ? (IStructuredSelection)sel : StructuredSelection.EMPTY;
      // Copies into a hash set so each membership test is a hash lookup, relying on the elements'
      // equals and hashCode.
      Set set = new HashSet<>(grSelection.toList());
      for (Object obj : selection.toArray()) {
        if (!set.contains(obj))
          return false;
      }
      return true;
    }
    return false;

  }
  
  /**
   * Static entry point: finds the grid view by its id in the active page and recomputes its grid
   * page; does nothing if there is no active page, the view is not open, or a message page is
   * shown.
   */
  public static final void recomputeGridViewPage() {
    IWorkbenchPage workbenchPage = Workbenches.getActivePage();
    if (workbenchPage == null) {
      return;
    }
    IViewPart viewPart = workbenchPage.findView(IWRUIConstants.ID_GRID_VIEW);
    if (viewPart instanceof GridView) {
      IPage viewPage = ((GridView) viewPart).getCurrentPage();
      if (viewPage instanceof GridViewPage) {
        GridViewPage gridViewPage = (GridViewPage) viewPage;
        gridViewPage.recompute();
      }
    }
  }
  
}
