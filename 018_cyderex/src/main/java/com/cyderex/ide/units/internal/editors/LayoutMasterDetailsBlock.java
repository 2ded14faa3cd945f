/*
 * Splits the Layout page into a master hierarchy tree and a details area. The details page shown
 * depends on the tag name of the element selected in the tree. The viewer taken from the master
 * part is shared with each details page and used to jump to a marker's element.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.UnitTypeEditor;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class LayoutMasterDetailsBlock extends MasterDetailsBlock implements IDetailsPageProvider {
  private LayoutPage editorPage;
  private TreeViewer treeViewer;

  public LayoutMasterDetailsBlock(UnitTypeEditor editor, LayoutPage editorPage) {
    this.editorPage = editorPage;
  }

  protected void createMasterPart(final IManagedForm managedForm, Composite parent) {
    FormToolkit toolkit = managedForm.getToolkit();
    LayoutHierarchyPart sectionPart = new LayoutHierarchyPart(parent, toolkit, editorPage);
    // Kept so details pages and selectAndReveal can use the master tree.
    treeViewer = sectionPart.getTreeViewer();
    managedForm.addPart(sectionPart);
  }

  protected void createToolBarActions(IManagedForm managedForm) {
  }

  protected void registerPages(DetailsPart detailsPart) {
    // Up to 10 created details pages are kept for reuse.
    detailsPart.setPageLimit(10);
    detailsPart.setPageProvider(this);
  }

  public Object getPageKey(Object object) {
    // Pages are keyed by tag name, so all elements with the same tag share one page; a non-Element
    // selection gets no page.
    if (object instanceof Element)
      return ((Element) object).getName();
    else
      return null;
  }

  public IDetailsPage getPage(Object key) {
    if (key instanceof String)
      return LayoutDetailsFormPart.newPage((String) key, editorPage, treeViewer);
    else
      return null;
  }
  
  /**
   * Selecting the element switches the details page, and the marker is then passed on only if that
   * page is a LayoutDetailsFormPart.
   */
  public void selectAndReveal(Element scriptElement, IMarker marker) {
    treeViewer.setSelection(new StructuredSelection(scriptElement), true);
    if (detailsPart.getCurrentPage() instanceof LayoutDetailsFormPart) {
      ((LayoutDetailsFormPart) detailsPart.getCurrentPage()).selectAndReveal(marker);
    }
  }

}
