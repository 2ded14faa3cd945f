/*
 * Joins the logic tree to its details pages: the master part is a LogicHierarchyPart whose tree
 * viewer is kept, and this block serves as the details page provider, keying pages by element name
 * and creating them through LogicDetailsFormPart.newPage. selectAndReveal selects an element in
 * the tree and then moves the shown page's script viewer to a marker.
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

public class LogicMasterDetailsBlock extends MasterDetailsBlock
    implements
      IDetailsPageProvider {

  private LogicPage editorPage;
  private TreeViewer treeViewer;

  public LogicMasterDetailsBlock(UnitTypeEditor editor,
      LogicPage editorPage) {
    this.editorPage = editorPage;
  }

  @Override
  protected void createMasterPart(IManagedForm managedForm,
      Composite parent) {
    FormToolkit toolkit = managedForm.getToolkit();
    LogicHierarchyPart sectionPart = new LogicHierarchyPart(parent,
        toolkit, editorPage);
    // Kept so pages created later and selectAndReveal can reach the tree.
    treeViewer = sectionPart.getTreeViewer();
    managedForm.addPart(sectionPart);
  }

  @Override
  protected void createToolBarActions(IManagedForm managedForm) {
  }

  @Override
  protected void registerPages(DetailsPart detailsPart) {
    // The details part caches up to 10 pages by key; since the key is the element name, all
    // elements with one name share one page instance.
    detailsPart.setPageLimit(10);
    detailsPart.setPageProvider(this);
  }

  public Object getPageKey(Object object) {
    // Non-Element selections get a null key.
    if (object instanceof Element)
      return ((Element) object).getName();

    return null;
  }

  public IDetailsPage getPage(Object key) {
    if (key instanceof String) {
      // Returns a ScriptPage for the four script tag names and null for any other key, including
      // "Unit".
      return (LogicDetailsFormPart.newPage((String) key, this.editorPage,
          this.treeViewer));
    }
    return null;
  }

  public void selectAndReveal(Element scriptElement, IMarker marker) {
    // Selecting first lets the details part switch to the element's page before the marker is
    // passed to it.
    treeViewer.setSelection(new StructuredSelection(scriptElement),
        true);
    if (detailsPart.getCurrentPage() instanceof LogicDetailsFormPart) {
      LogicDetailsFormPart currentPage = (LogicDetailsFormPart) detailsPart
          .getCurrentPage();
      currentPage.selectAndReveal(marker);
    }
  }
}
