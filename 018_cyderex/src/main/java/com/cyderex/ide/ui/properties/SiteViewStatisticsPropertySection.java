/*
 * Shows counts for the selected site view: areas, top-level pages, context parameters, units in
 * total, content units and operation units, plus an item for further statistics. createControls
 * lays the items out, with areas above pages. refresh recomputes each number with XPath queries on
 * the model on every call and writes the results as text. The total is derived from the two unit
 * counts instead of a separate query.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.properties.items.StatisticsPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class SiteViewStatisticsPropertySection extends AbstractWebMLPropertySection {
	private TextFieldPropertyItem pageCountItem;
	private TextFieldPropertyItem areaCountItem;
	private TextFieldPropertyItem contextParameterCountItem;
	private TextFieldPropertyItem totalUnitCountItem;
	private TextFieldPropertyItem contentUnitCountItem;
	private TextFieldPropertyItem operationUnitCountItem;
	private StatisticsPropertyItem moreInformationItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		
		areaCountItem = new TextFieldPropertyItem("areaCount", "Nr. of Areas", true, externalEditorsCount);
		areaCountItem.createControls(gridComposite, this);
		
		pageCountItem = new TextFieldPropertyItem("pageCount", "Nr. of Pages", true, externalEditorsCount);
		pageCountItem.createControls(gridComposite, this);
		
		contextParameterCountItem = new TextFieldPropertyItem("contextParamCount", "Nr. of Context Parameters", true, externalEditorsCount);
		contextParameterCountItem.createControls(gridComposite, this);
		
		totalUnitCountItem = new TextFieldPropertyItem("totalUnitCount", "Total Nr. of Units", true, externalEditorsCount);
		totalUnitCountItem.createControls(gridComposite, this);

		contentUnitCountItem = new TextFieldPropertyItem("contentUnitCount", "Nr. of Content Units", true, externalEditorsCount);
		contentUnitCountItem.createControls(gridComposite, this);
		
        operationUnitCountItem = new TextFieldPropertyItem("operationUnitCount", "Nr. of Operation Units", true, externalEditorsCount);
        operationUnitCountItem.createControls(gridComposite, this);

        moreInformationItem = new StatisticsPropertyItem("More Statistics", externalEditorsCount);
		moreInformationItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
	    // The cast throws a ClassCastException if the model is not a site view.
	    ISiteView sv = (ISiteView) model;
	    // This counts Area elements at any depth below the view, nested areas included.
	    String areaCount = Integer.toString(sv.selectElements(".//Area").size());
	    areaCountItem.setText(areaCount);

	    // Pages whose parent is a Page, an Alternative or a MasterPage are skipped. For example,
	    // take top-level pages A and D, where A contains page B and an Alternative holding page C.
	    // The count is 2: B is under a Page and C is under an Alternative.
	    String pageCount = Integer.toString(sv.selectElements(".//Page[not(parent::Page) and not(parent::Alternative) and not(parent::MasterPage)]").size());
	    pageCountItem.setText(pageCount);

	    // The path starts at the document root. It counts every context parameter of the web
	    // model, not only those of this site view, and the result is returned already as a string.
	    String contextParameterCount = model.valueOf("count(/WebProject/WebModel/ContextParameter)");
        contextParameterCountItem.setText(contextParameterCount);

        // Each child of any descendant ContentUnits or OperationUnits element counts as one unit.
        int cu = sv.selectElements(".//ContentUnits/*").size();
        int ou = sv.selectElements(".//OperationUnits/*").size();
        // The total is the sum of the two counts, so 4 content units and 2 operation units show 6.
        totalUnitCountItem.setText(Integer.toString(cu + ou));
        contentUnitCountItem.setText(Integer.toString(cu));
        operationUnitCountItem.setText(Integer.toString(ou));
        // Only the statistics link is locked; the count fields are left as created.
        if(!isEditableProject) {
			moreInformationItem.setEditable(false);
		}
	}

}
