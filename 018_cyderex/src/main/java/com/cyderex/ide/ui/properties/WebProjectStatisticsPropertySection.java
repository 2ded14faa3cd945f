/*
 * Shows statistics about a whole web project: counts of entities, attributes, relationships, site
 * views, areas, pages, context parameters, service views, ports and units, plus an item labelled
 * More Statistics. createControls creates the items in one grid composite. refresh recomputes
 * every count from the model each time it runs, mostly through XPath count expressions passed to
 * valueOf, and writes the results as text.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.ui.properties.items.StatisticsPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class WebProjectStatisticsPropertySection extends
		AbstractWebMLPropertySection {

	private TextFieldPropertyItem entityCountItem;
	private TextFieldPropertyItem attributesCountItem;
	private TextFieldPropertyItem relCountItem;
	private TextFieldPropertyItem pageCountItem;
	private TextFieldPropertyItem siteViewCountItem;
	private TextFieldPropertyItem areaCountItem;
	private TextFieldPropertyItem contextParameterCountItem;
	private TextFieldPropertyItem serviceViewCountItem;
	private TextFieldPropertyItem portCountItem;
	private TextFieldPropertyItem contentUnitCountItem;
	private TextFieldPropertyItem operationUnitCountItem;
	private TextFieldPropertyItem totalUnitCountItem;
	private StatisticsPropertyItem moreInformationItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		int externalEditorsCount = 1; 

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		entityCountItem = new TextFieldPropertyItem("entityCount", "Nr. of Entities", true, externalEditorsCount);
		entityCountItem.createControls(gridComposite, this);
		
		attributesCountItem = new TextFieldPropertyItem("attributesCount", "Nr. of Attributes", true, externalEditorsCount);
		attributesCountItem.createControls(gridComposite, this);
		
		relCountItem = new TextFieldPropertyItem("relCount", "Nr. of Relationships", true, externalEditorsCount);
		relCountItem.createControls(gridComposite, this);
	
		siteViewCountItem = new TextFieldPropertyItem("siteViewCount", "Nr. of Site Views", true, externalEditorsCount);
		siteViewCountItem.createControls(gridComposite, this);

		areaCountItem = new TextFieldPropertyItem("areaCount", "Nr. of Areas", true, externalEditorsCount);
		areaCountItem.createControls(gridComposite, this);
		
		pageCountItem= new TextFieldPropertyItem("pageCount", "Nr. of Pages", true, externalEditorsCount);
		pageCountItem.createControls(gridComposite, this);
		
		contextParameterCountItem = new TextFieldPropertyItem("contextParamCount", "Nr. of Context Parameters", true, externalEditorsCount);
		contextParameterCountItem.createControls(gridComposite, this);

		serviceViewCountItem = new TextFieldPropertyItem("serviceViewCount", "Nr. of Service Views", true, externalEditorsCount);
		serviceViewCountItem.createControls(gridComposite, this);

		portCountItem = new TextFieldPropertyItem("portCount", "Nr. of Ports", true, externalEditorsCount);
		portCountItem.createControls(gridComposite, this);
		
		totalUnitCountItem = new TextFieldPropertyItem("totalUnitCount", "Total Nr. of Units", true, externalEditorsCount);
		totalUnitCountItem.createControls(gridComposite, this);

		contentUnitCountItem = new TextFieldPropertyItem("contentUnitCount", "Nr. of Content Units", true, externalEditorsCount);
		contentUnitCountItem.createControls(gridComposite, this);
		
		operationUnitCountItem = new TextFieldPropertyItem("operationUnitCount", "Nr. of Operation Units", true, externalEditorsCount);
		operationUnitCountItem.createControls(gridComposite, this);
		
		// Unlike the count fields, this item takes only a label and the editors count, with no
		// attribute id.
		moreInformationItem = new StatisticsPropertyItem("More Statistics", externalEditorsCount);
		moreInformationItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// Combines three counts into one string, e.g. 5 entities, of which 1 has a non-empty
		// derivationQuery and 2 have duration 'volatile', give "5 [1 derived] [2 volatile]"; the
		// absolute paths count across the whole document, not below the selected element.
		String entityCount = 
			model.valueOf("count(/WebProject/DataModel/Entity)") + 
			" [" + model.valueOf("count(/WebProject/DataModel/Entity[@derivationQuery != ''])") + " derived]" + 
			" [" + model.valueOf("count(/WebProject/DataModel/Entity[@duration = 'volatile'])") + " volatile]";
		entityCountItem.setText(entityCount);
		
		// Same format for the attributes of all entities, e.g. 12 attributes with 3 derived show
		// as "12 [3 derived]".
		String attributesCount = 
			model.valueOf("count(/WebProject/DataModel/Entity/Attribute)") 
			+ " [" + model.valueOf("count(/WebProject/DataModel/Entity/Attribute[@derivationQuery != ''])") + " derived]";
		
		attributesCountItem.setText(attributesCount);
		// Relationships are counted by walking the selected elements, with derivation taken from
		// isDerived() rather than from an attribute test; e.g. 4 relationships with one derived
		// give "4 [1 derived]", and none give "0 [0 derived]".
		List<IRelationship> rels = model.selectElements("/WebProject/DataModel/Relationship");
		int relNum = 0;
		int derivedRelNum = 0;
		for (IRelationship rel : rels) {
			relNum++;
			if (rel.isDerived()) {
				derivedRelNum++;
			}
		}
		String relsCount = relNum + " [" + derivedRelNum + " derived]";
		relCountItem.setText(relsCount);
		siteViewCountItem.setText(model.valueOf("count(/WebProject/WebModel/SiteView)"));
		areaCountItem.setText(model.valueOf("count(get-by-qname('Area'))"));
		// A page whose parent is a Page, Alternative or MasterPage is not counted; pages under any
		// other parent are.
		pageCountItem.setText(model.valueOf("count(get-by-qname('Page')[not(parent::Page) and not(parent::Alternative) and not(parent::MasterPage)])"));
		contextParameterCountItem.setText(model.valueOf("count(/WebProject/WebModel/ContextParameter)"));
		serviceViewCountItem.setText(model.valueOf("count(/WebProject/WebModel/ServiceView)"));
		portCountItem.setText(model.valueOf("count(get-by-qname('Port'))"));
		
		// Unit counts use paths relative to the selected element and count every child of any
		// ContentUnits or OperationUnits element below it; e.g. 3 content and 2 operation units
		// give a total of "5".
		int contentUnits = model.selectElements(".//ContentUnits/*").size();
		int operationUnits = model.selectElements(".//OperationUnits/*").size();
		totalUnitCountItem.setText(Integer.toString(contentUnits+operationUnits));
		contentUnitCountItem.setText(Integer.toString(contentUnits));
		operationUnitCountItem.setText(Integer.toString(operationUnits));
		
		// For a non-editable project every count field is set read-only and the More Statistics
		// item is made uneditable.
		if (!isEditableProject) {
			entityCountItem.setReadOnly(true);
			attributesCountItem.setReadOnly(true);
			relCountItem.setReadOnly(true);
			siteViewCountItem.setReadOnly(true);
			areaCountItem.setReadOnly(true);
			pageCountItem.setReadOnly(true);
			contextParameterCountItem.setReadOnly(true);
			serviceViewCountItem.setReadOnly(true);
			portCountItem.setReadOnly(true);
			totalUnitCountItem.setReadOnly(true);
			contentUnitCountItem.setReadOnly(true);
			operationUnitCountItem.setReadOnly(true);
			moreInformationItem.setEditable(false);
		}
	}
}
