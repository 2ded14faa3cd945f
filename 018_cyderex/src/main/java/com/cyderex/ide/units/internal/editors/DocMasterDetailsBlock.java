/*
 * Builds the Documentation page's master-details layout, with the hierarchy tree as master and a
 * details page chosen by the selected element's tag name. InputDescription, OutputDescription and
 * BeanDescription each get a page of their own kind. Any other tag name gets a page built with an
 * empty kind. The tree viewer captured while the master part is built is handed to every details
 * page.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.UnitTypeEditor;

import org.dom4j.Element;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DocMasterDetailsBlock extends MasterDetailsBlock implements
        IDetailsPageProvider {
    private DocPage editorPage;
    private TreeViewer treeViewer;
    
    public DocMasterDetailsBlock(UnitTypeEditor editor, DocPage editorPage) {
        this.editorPage = editorPage;
    }

    @Override
    protected void createMasterPart(final IManagedForm managedForm, Composite parent) {
        FormToolkit toolkit = managedForm.getToolkit();        
        DocHierarchyPart sectionPart = new DocHierarchyPart(parent, toolkit, editorPage);     
        // The viewer is kept so that details pages, created later when a selection first needs
        // them, can work with the same tree.
        treeViewer = sectionPart.getTreeViewer();
        managedForm.addPart(sectionPart);
    }

    @Override
    protected void createToolBarActions(IManagedForm managedForm) {
        // no actions
    }

    @Override
    protected void registerPages(DetailsPart detailsPart) {
        // The details part keeps up to ten created pages, each stored under its key.
        detailsPart.setPageLimit(10);
        detailsPart.setPageProvider(this);
    }

    @Override
    public Object getPageKey(Object object) {
        // The tag name is the key, so all elements with the same name share one details page. A
        // selection that is not an element gives a null key and no page.
        if (object instanceof Element) {
            return ((Element) object).getName();
        }
        return null;
    }

    @Override
    public IDetailsPage getPage(Object key) {
        if (key instanceof String) {
            if (key.equals("InputDescription") || key.equals("OutputDescription") || key.equals("BeanDescription")) {
                return DocDetailsFormPart.newPage((String) key, editorPage, treeViewer);
            } else {
                return DocDetailsFormPart.newPage("", editorPage, treeViewer);                
            }
        }
        return null;
    }

}
