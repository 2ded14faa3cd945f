/*
 * Builds the statistics appendix as four two-column cards of counts: data model structure,
 * navigation elements, content units and operation units. Each card is made through createCard,
 * gets two column ids from generateColumns(2), and receives rows whose first cell carries an icon
 * and label from modelDocContext and whose second cell holds the number in a "value" Div. Elements
 * are counted by qualified tag name on the project or its data model. Averages use integer
 * division, and each one is guarded so that a zero divisor skips the row. Cards appear in the
 * order fill calls the builders.
 */
package com.cyderex.ide.ui.jobs.modeldoc.appendix;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAppendixPage;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;

public class StatisticsPage extends WebMLDocAppendixPage {
	public StatisticsPage(AppendixInfoKind appendixInfoKind,
			IModelDocContext modelDocContext) {
		super(appendixInfoKind, modelDocContext);
	}

	@Override
	protected void fill(AbstractContainer appendixContainer) {
		appendStructureCard(appendixContainer);
		appendNavigationCard(appendixContainer);
		List<Pair<Class<? extends IMFElement>, String>> containers = null;
		containers = new ArrayList<Pair<Class<? extends IMFElement>, String>>();
		containers.add(new Pair<Class<? extends IMFElement>, String>(ISiteView.class, "SiteView"));
		containers.add(new Pair<Class<? extends IMFElement>, String>(IPage.class, "Page"));
		appendUnitsCard(appendixContainer, "ContentUnits", "Content", containers);
		// A new list is built rather than reusing the old one, so the content and operation cards
		// get separate container sets.
		containers = new ArrayList<Pair<Class<? extends IMFElement>, String>>();
		containers.add(new Pair<Class<? extends IMFElement>, String>(ISiteView.class, "SiteView"));
		containers.add(new Pair<Class<? extends IMFElement>, String>(IArea.class, "Area"));
		containers.add(new Pair<Class<? extends IMFElement>, String>(IOperationGroup.class, "OperationGroup"));
		appendUnitsCard(appendixContainer, "OperationUnits", "Operation", containers);
	}

	/**
	 * Counts the children of every element tagged with tag, e.g. "ContentUnits", grouped by unit
	 * type, then writes a total row, one average row per container type that has instances, and
	 * one row per unit type found.
	 */
	private void appendUnitsCard(
			AbstractContainer appendixContainer,
			String tag,
			String typeLabel, 
			List<Pair<Class<? extends IMFElement>, String>> containers) {
		Card.Row row = null;
		Cell cell = null;
		IWebProject webProject = (IWebProject)modelDocContext.getProjectRootElement();
		Map<IUnitType, Integer> unitsCounterMap = new HashMap<IUnitType, Integer>();
		int unitsCounter = 0;
		// Only direct children ("*") of each grouping element are examined; children for which
		// UnitHelper finds no unit type are counted neither in the total nor per type.
		for (IMFElement contentUnits : webProject.getElementsByQName(tag)){
			for (IMFElement unit : contentUnits.selectElements("*")){
				IUnitType unitType = UnitHelper.getUnitType(unit);
				if (unitType != null){
					++unitsCounter;
					Integer value = unitsCounterMap.get(unitType);
					// A type seen for the first time starts from 0, so its stored count after this
					// step is 1.
					int i = value != null ? value.intValue() : 0;
					++i;
					unitsCounterMap.put(unitType, i);
				}
			}
		}
		List<IUnitType> unitsTypes = new ArrayList<IUnitType>(unitsCounterMap.keySet());
		// Unit type rows are listed in the order of their getName values.
		Collections.sort(unitsTypes, new Comparator<IUnitType>(){
			@Override
			public int compare(IUnitType o1, IUnitType o2) {
				return o1.getName().compareTo(o2.getName());
			}
			
		});

		// The card id and heading come from typeLabel, e.g. "Content_Units" and "Content Units";
		// the last argument becomes "StatisticsContentUnits", with any spaces replaced by
		// underscores.
		Card card = createCard(typeLabel + "_Units", typeLabel + " Units", appendixContainer, ("Statistics" + tag).replace(' ', '_'));
		String[] columns = card.generateColumns(2);
		
		// Total units
		row = card.addRow();
		cell = row.addCell(columns[0], null);
		cell.addLabel(typeLabel + " Units");
		cell = row.addCell(columns[1], null);
		cell.addDiv("value").addLabel(Integer.toString(unitsCounter));
		
		// units per container type
		for (Pair<Class<? extends IMFElement>, String> pair : containers){
			// Containers with no instances get no row, which also keeps the division below from
			// dividing by zero.
			int listSize = webProject.getElementsByQName(pair.second).size();
			if (listSize > 0){
				row = card.addRow();
				cell = row.addCell(columns[0], null);
				cell.addLabel(typeLabel + " Units per ");
				cell.addIcon(modelDocContext.getImagePath(pair.first));
				cell.addLabel(modelDocContext.getText(pair.first));
				cell = row.addCell(columns[1], null);
				// Integer division truncates: 7 units over 2 pages shows 3.
				cell.addDiv("value").addLabel(Integer.toString(unitsCounter/listSize));
			}
		}
		
		// units per unit type
		for (IUnitType unitType : unitsTypes) {
			Integer ii = unitsCounterMap.get(unitType);
			if (ii != null){
				row = card.addRow();
				cell = row.addCell(columns[0], null);
				cell.addIcon(modelDocContext.getImagePath(unitType));
				cell.addLabel(modelDocContext.getText(unitType));
				cell = row.addCell(columns[1], null);
				cell.addDiv("value").addLabel(ii.toString());
			}
		}
	}

	/**
	 * Writes one total row per tag in publicTypeMap, even when the count is zero, plus average
	 * rows for pages and areas per site view and for operation groups per view of any kind.
	 */
	private void appendNavigationCard( AbstractContainer appendixContainer) {
		Card.Row row = null;
		Cell cell = null;
		IWebProject webProject = (IWebProject)modelDocContext.getProjectRootElement();
		// LinkedMap keeps insertion order, so asList returns the tags, and the rows appear, in the
		// order they are put here.
		LinkedMap publicTypeMap = new LinkedMap();
		publicTypeMap.put("SiteView", ISiteView.class);
		publicTypeMap.put("ServiceView", IServiceView.class);
		publicTypeMap.put("ModuleView", IModuleView.class);
		publicTypeMap.put("ContextParameter", IContextParameter.class);
		publicTypeMap.put("Area", IArea.class);
		publicTypeMap.put("Page", IPage.class);
		publicTypeMap.put("MasterPage", IMasterPage.class);
		publicTypeMap.put("OperationGroup", IOperationGroup.class);
		publicTypeMap.put("Port", IPort.class);
		publicTypeMap.put("Job", IJob.class);
		publicTypeMap.put("ContentModule", IContentModule.class);
		publicTypeMap.put("OperationModule", IOperationModule.class);
		publicTypeMap.put("HybridModule", IHybridModule.class);
		
		int siteViewListSize = webProject.getSiteViewList().size();
		int serviceViewListSize = webProject.getServiceViewList().size();
		int moduleViewListSize = webProject.getModuleViewList().size();
		// Site, service and module views together form the divisor for the operation group
		// average.
		int viewListSize = siteViewListSize + serviceViewListSize + moduleViewListSize;
		
		Card card = createCard("Navigation", appendixContainer, "StatisticsNavigation");
		String[] columns = card.generateColumns(2);
		for (Object key : publicTypeMap.asList()) {
			String tag = (String)key;
			Set<IMFElement> children = webProject.getElementsByQName(tag);
			int childrenSize = children.size();
			// The map value is the interface used for the row's icon and label text; the key is
			// the tag that was queried.
			Class<? extends IMFElement> publicType = (Class<? extends IMFElement>)publicTypeMap.get(tag);
			
			// Total elements
			row = card.addRow();
			cell = row.addCell(columns[0], null);
			cell.addIcon(modelDocContext.getImagePath(publicType));
			cell.addLabel(modelDocContext.getText(publicType));
			cell = row.addCell(columns[1], null);
			cell.addDiv("value").addLabel(Integer.toString(childrenSize));

			// Pages and Areas per SiteView
			if (("Page".equals(tag) || "Area".equals(tag)) && siteViewListSize > 0){
				row = card.addRow();
				cell = row.addCell(columns[0], null);
				cell.addIcon(modelDocContext.getImagePath(publicType));
				cell.addLabel(modelDocContext.getText(publicType) + " per ");
				cell.addIcon(modelDocContext.getImagePath(ISiteView.class));
				cell.addLabel(modelDocContext.getText(ISiteView.class));
				cell = row.addCell(columns[1], null);
				cell.addDiv("value").addLabel(Integer.toString(childrenSize/siteViewListSize));
			}

			// Operation groups per View
			if ("OperationGroup".equals(tag) && viewListSize > 0){
				row = card.addRow();
				cell = row.addCell(columns[0], null);
				cell.addIcon(modelDocContext.getImagePath(publicType));
				cell.addLabel(modelDocContext.getText(publicType) + " per ");
				cell.addIcon(modelDocContext.getImagePath(ISiteView.class));
				cell.addIcon(modelDocContext.getImagePath(IServiceView.class));
				cell.addIcon(modelDocContext.getImagePath(IModuleView.class));
				cell.addLabel("View");
				cell = row.addCell(columns[1], null);
				cell.addDiv("value").addLabel(Integer.toString(childrenSize/viewListSize));
			}
		}
	}

	/**
	 * Reports entity, attribute and relationship totals from the data model, each with how many
	 * are derived, plus attributes and relationships per entity.
	 */
	private void appendStructureCard( AbstractContainer statisticsContainer) {
		Card.Row row = null;
		Cell cell = null;
		IWebProject webProject = (IWebProject)modelDocContext.getProjectRootElement();

		Card card = createCard("Structure", statisticsContainer, "StatisticsStructure");
		String[] columns = card.generateColumns(2);
		// add the row for total entities
		List<IEntity> entityList = webProject.getDataModel().getAllEntityList();
		int entityListSize = entityList.size();
		// Each entity is tested separately for derived and volatile, so one entity can add to both
		// counts.
		int derivatedEntityListSize = 0;
		int valatileEntityListSize = 0;
		for (IEntity entity : entityList){
			if (DataModelHelper.isDerived(entity))
				++derivatedEntityListSize;
			if (DataModelHelper.isVolatile(entity))
				++valatileEntityListSize;
		}
		row = card.addRow();
		cell = row.addCell(columns[0], null);
		cell.addIcon(modelDocContext.getImagePath(IEntity.class));
		cell.addLabel(modelDocContext.getText(IEntity.class));
		cell = row.addCell(columns[1], null);
		cell.addDiv("value").addLabel(Integer.toString(entityListSize));
		cell.addDiv("derivated").addLabel("(" + Integer.toString(derivatedEntityListSize) + " derived)");
		cell.addDiv("volatile").addLabel("(" + Integer.toString(valatileEntityListSize) + " volatile)");

		// add the row for total attributes
		Set<IMFElement> attributes = webProject.getDataModel().getElementsByQName("Attribute");
		int attributeCount = attributes.size();
		int derivedAttributeCount = 0;
		for (IMFElement element : attributes){
			if (DataModelHelper.isDerived(element))
				++derivedAttributeCount;
		}
		row = card.addRow();
		cell = row.addCell(columns[0], null);
		cell.addIcon(modelDocContext.getImagePath(IAttribute.class));
		cell.addLabel(modelDocContext.getText(IAttribute.class));
		cell = row.addCell(columns[1], null);
		cell.addDiv("value").addLabel(Integer.toString(attributeCount));
		cell.addDiv("derivated").addLabel("(" + Integer.toString(derivedAttributeCount) + " derived)");
		
		// add the row for attributes per entity
		if (entityListSize > 0) {
			row = card.addRow();
			cell = row.addCell(columns[0], null);
			cell.addIcon(modelDocContext.getImagePath(IAttribute.class));
			cell.addLabel(modelDocContext.getText(IAttribute.class) + " per ");
			cell.addIcon(modelDocContext.getImagePath(IEntity.class));
			cell.addLabel(modelDocContext.getText(IEntity.class));
			cell = row.addCell(columns[1], null);
			cell.addDiv("value").addLabel(Integer.toString(attributeCount/entityListSize));
			cell.addDiv("derivated").addLabel("(" + Integer.toString(derivedAttributeCount/entityListSize) + " derived)");
		}
		
		// add the row for relationships
		Set<IMFElement> relationships = webProject.getDataModel().getElementsByQName("Relationship");
		int relationshipCount = relationships.size();
		int derivedRelationshipCount = 0;
		for (IMFElement element : relationships){
			if (DataModelHelper.isDerived(element))
				++derivedRelationshipCount;
		}
		row = card.addRow();
		cell = row.addCell(columns[0], null);
		cell.addIcon(modelDocContext.getImagePath(IRelationship.class));
		cell.addLabel(modelDocContext.getText(IRelationship.class));
		cell = row.addCell(columns[1], null);
		cell.addDiv("value").addLabel(Integer.toString(relationshipCount));
		cell.addDiv("derivated").addLabel("(" + Integer.toString(derivedRelationshipCount) + " derived)");
		
		// add the row for relationships per entity
		if (entityListSize > 0) {
			row = card.addRow();
			cell = row.addCell(columns[0], null);
			cell.addIcon(modelDocContext.getImagePath(IRelationship.class));
			cell.addLabel(modelDocContext.getText(IRelationship.class) + " per ");
			cell.addIcon(modelDocContext.getImagePath(IEntity.class));
			cell.addLabel(modelDocContext.getText(IEntity.class));
			cell = row.addCell(columns[1], null);
			cell.addDiv("value").addLabel(Integer.toString(relationshipCount/entityListSize));
			cell.addDiv("derivated").addLabel("(" + Integer.toString(derivedRelationshipCount/entityListSize) + " derived)");
		}
	}
}
