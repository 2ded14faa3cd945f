/*
 * Splits the sub-elements editor page into a master tree of property elements and a details area
 * whose page is chosen by the selected XML element's name. createMasterPart builds the tree
 * section and keeps its viewer. getPage later hands that viewer to each details page, and
 * selectAndReveal drives it, so the master part must exist before either is used. This block is
 * its own page provider, so details pages are created on demand.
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

public class SubElementsMasterDetailsBlock extends MasterDetailsBlock implements
		IDetailsPageProvider {
	private SubElementsPage editorPage;
	private TreeViewer treeViewer;

	/**
	 * The editor argument is not stored; only the owning page is kept, for the tree section and
	 * the details pages.
	 */
	public SubElementsMasterDetailsBlock(UnitTypeEditor editor,
			SubElementsPage editorPage) {
		this.editorPage = editorPage;
	}

	@Override
	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		PropertyHierarchyPart sectionPart = new PropertyHierarchyPart(parent,
				toolkit, editorPage);
		treeViewer = sectionPart.getTreeViewer();
		managedForm.addPart(sectionPart);
	}

	@Override
	protected void createToolBarActions(IManagedForm managedForm) {
		// nothing to do
	}

	@Override
	protected void registerPages(DetailsPart detailsPart) {
		// The details part keeps at most ten pages cached, one per distinct key.
		detailsPart.setPageLimit(10);
		detailsPart.setPageProvider(this);
	}

	/**
	 * Pages are keyed by element name, so every element with the same name shares one details
	 * page. A selection that is not an Element yields null, so no page is shown.
	 */
	public Object getPageKey(Object object) {
		if (object instanceof Element)
			return ((Element) object).getName();
		return null;
	}

	/**
	 * Keys only come from getPageKey, so a String here is an element name.
	 */
	public IDetailsPage getPage(Object key) {
		if (key instanceof String)
			return PropertyDetailsFormPart.newPage(((String) key), editorPage,
					treeViewer);
		return null;
	}

	public void selectAndReveal(Element propertyElement, IMarker marker) {
		// The current page is checked only after the selection is set, because the details page
		// shown depends on the selected element.
		treeViewer.setSelection(new StructuredSelection(propertyElement), true);
		if (detailsPart.getCurrentPage() instanceof PropertyDetailsFormPart.IsEnabledDetailsPage)
			((PropertyDetailsFormPart.IsEnabledDetailsPage) detailsPart.getCurrentPage())
					.selectAndReveal(marker);
	}
}
