/*
 * Shows statistics about the whole data model in a property tab: counts of entities, attributes
 * and relationships, with derived items broken out. createControls builds three text fields in one
 * grid, and refresh fills them from the selected element each time the section is shown. Entity
 * and attribute counts come from XPath count expressions evaluated through the model, while
 * relationships are counted by walking the relationship elements in Java.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IRelationship;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DataModelStatisticsPropertySection extends AbstractWebMLPropertySection{

	private TextFieldPropertyItem entityCountItem;
	private TextFieldPropertyItem relCountItem;
	private TextFieldPropertyItem attributesCountItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		entityCountItem = new TextFieldPropertyItem("entityCount", "Nr. of Entities", true, externalEditorsCount);
		entityCountItem.createControls(gridComposite, this);
		attributesCountItem = new TextFieldPropertyItem("attributesCount", "Nr. of Attributes", true, externalEditorsCount);
		attributesCountItem.createControls(gridComposite, this);
		relCountItem = new TextFieldPropertyItem("relCount", "Nr. of Relationships", true, externalEditorsCount);
		relCountItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// The paths start at the document root, so the totals cover the entire WebProject data
		// model whichever element is selected. An entity counts as derived when its
		// derivationQuery attribute is non-empty, giving text of the form N [D derived] [V
		// volatile].
		String entityCount = model.valueOf("count(/WebProject/DataModel/Entity)") + 
							" [" + model.valueOf("count(/WebProject/DataModel/Entity[@derivationQuery != ''])") +" derived] " +
									"[" + model.valueOf("count(/WebProject/DataModel/Entity[@duration = 'volatile'])") +" volatile]";
		entityCountItem.setText(entityCount);

		String attributesCount = model.valueOf("count(/WebProject/DataModel/Entity/Attribute)") + 
		" [" + model.valueOf("count(/WebProject/DataModel/Entity/Attribute[@derivationQuery != ''])") +" derived]";
		attributesCountItem.setText(attributesCount);
		
		
		List<IRelationship> rels = model.selectElements("/WebProject/DataModel/Relationship");
		
		// Relationships are tallied in a loop because derivation is decided by isDerived() on each
		// element rather than by an attribute test; relNum always ends equal to the list size.
		int relNum = 0, derivedRelNum = 0;
		for (IRelationship rel: rels){
			relNum ++;
			if (rel.isDerived()){
				derivedRelNum ++;
			}
		}
		String relsCount = relNum + " [" + derivedRelNum +" derived]";
		relCountItem.setText(relsCount);
		
		
		if (!isEditableProject) {
			entityCountItem.setReadOnly(true);
			attributesCountItem.setReadOnly(true);
			relCountItem.setReadOnly(true);
		}
	}

}
