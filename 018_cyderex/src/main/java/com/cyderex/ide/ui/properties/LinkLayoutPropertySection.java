/*
 * Builds and refreshes the layout tab for a link. createControls places the inherited label,
 * style, link-layout, style-class and unit editors and one alternative-text field on a single
 * grid. refresh reloads only that text field and locks it when the project is not editable. The
 * tab is editable only when the superclass allows it and the element also belongs to the viewer
 * model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class LinkLayoutPropertySection extends AbstractLayoutPropertySection {
	private TextFieldPropertyItem alternativeTextPropertyItem;

	public LinkLayoutPropertySection() {
	}

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// Every item on this grid gets the same three external editor columns, so the rows line
		// up.
		final int externalEditorsCount = 3;
		createLabelPropertyItem(gridComposite, externalEditorsCount);
		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK, externalEditorsCount);
		createStyleClassPropertyItem(gridComposite, externalEditorsCount);
		createUnitPropertyItem(gridComposite, externalEditorsCount);
		alternativeTextPropertyItem = new TextFieldPropertyItem("alternativeText","Alternative Text", false, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		alternativeTextPropertyItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper) {
		// alternativeTextPropertyItem is assigned only in createControls, so that method must have
		// run before any refresh.
		alternativeTextPropertyItem.refresh(models, model, commonParent, null); 
	    alternativeTextPropertyItem.setReadOnly(!isEditableProject);
	}

	@Override
	protected boolean valuateEditablePropertySection() {
		// Short-circuits: belongToViewerModel is consulted only when the superclass check has
		// already passed.
		if(!super.valuateEditablePropertySection()) return false;
		return belongToViewerModel();
	}
	
}
