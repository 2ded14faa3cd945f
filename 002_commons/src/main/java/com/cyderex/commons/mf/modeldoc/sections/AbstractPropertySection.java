/*
 * Renders the property cards of one model element into a section container. addPropertyCard first
 * collects the element's properties per documentation attribute type from the context's property
 * factory and optionally drops empty ones. Unless the card sits inside a property section, it then
 * writes an anchor and a description block. Finally it emits one titled card per non-empty
 * attribute type, with a row per property and a nested table of that property's child values.
 * Subclasses can override getSubstituteElement to supply a fallback element whose values stand in
 * when the element's own values are empty.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractPropertySection extends AbstractSection {

	public static final String COLUMN_NAME_CLASS_NAME = "ColumnName";
	public static final String COLUMN_VALUE_CLASS_NAME = "ColumnValue";

	/**
	 * When true, a property is removed before rendering if it is empty on both the element and its
	 * substitute.
	 */
	private final boolean skipEmptyProperty;
	/**
	 * When true, an element left with no properties is skipped, unless it has comments and is not
	 * inside a property section.
	 */
	private final boolean skipElementWithoutProperty;
	
	protected AbstractPropertySection(
			String sectionType,
			ModelDocSheet ownerModelDocSheet,
			boolean skipEmptyProperty,
			boolean skipElementWithoutProperty,
			IModelDocContext modelDocContext) {
		super(sectionType, ownerModelDocSheet, modelDocContext);
		this.skipEmptyProperty = skipEmptyProperty;
		this.skipElementWithoutProperty = skipElementWithoutProperty;
	}

	/**
	 * Copies into a new ArrayList so callers can remove entries without touching the list the
	 * factory returned.
	 */
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element, IMFElement mainModel, ModelDocAttributeType docAttributeType) {
		return new ArrayList<IModelDocProperty>(
				this.modelDocContext.getModelDocPropertyFactory().createModelDocPropertyList(element, docAttributeType, this.modelDocContext)
		);
	}

	
	protected abstract void addPropertyCard(
			String localName, 
			String sectionGroup,
			IMFElement element, 
			IMFElement mainModel,
			boolean usedInPropertySection,
			AbstractContainer container,
			String elementType);
	
	/**
	 * All section state is read through abstractPropertySection. hiddenCardHeaderPropIds may be
	 * null, and addGoToHeaderFlag matters only when usedInPropertySection is false.
	 */
	protected static final void addPropertyCard(
			String localName, 
			String sectionGroup,
			IMFElement element, 
			IMFElement mainModel,
			boolean usedInPropertySection,
			AbstractPropertySection abstractPropertySection,
			AbstractContainer container,
			String elementType,
			boolean addGoToHeaderFlag, 
			Set<String> hiddenCardHeaderPropIds) {
		
		if(ModelDocSheet.DEBUG_PRINT_OUT_SECTION_STEPS) System.out.println("P => "+abstractPropertySection.modelDocContext.getIdentifier(element));
		
		
		
		{
			// For example, localName 'Main' gives 'Main PropertyCard[<identifier>]', and a blank
			// localName drops the prefix and its space. This name labels every card built below.
			String name = (!StringUtils.isBlank(localName) ? localName + " " : "")
					+ "PropertyCard[" + abstractPropertySection.modelDocContext.getIdentifier(element) + "]";
					;
			
			IMFRootElement rootElem = element.getRootElement();

			
			//get the map attributeType -> list of properties
			Map<ModelDocAttributeType, List<IModelDocProperty>> modelDocPropertyMap = new HashMap<ModelDocAttributeType, List<IModelDocProperty>>();
			// Every attribute type gets a key, hidden types included, so before the skip step the
			// map holds one list per type.
			for(ModelDocAttributeType docAttributeType : abstractPropertySection.modelDocContext.getModelDocAttributeTypes()) {
				List<IModelDocProperty> modelDocPropertyList = null;
				// Hidden types are never asked for properties and keep an empty list.
				if(!ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(docAttributeType)) {
					modelDocPropertyList = abstractPropertySection.createModelDocPropertyList(element, mainModel, docAttributeType);
				}
				// The map always owns a fresh, non-null, mutable list, so the removals below
				// cannot alter a list returned by an overriding createModelDocPropertyList.
				modelDocPropertyList = (modelDocPropertyList!=null ? new ArrayList<IModelDocProperty>(modelDocPropertyList) : new ArrayList<IModelDocProperty>());
				modelDocPropertyMap.put(docAttributeType, modelDocPropertyList);
			}
			
			//skip empty property
			if(abstractPropertySection.skipEmptyProperty) {
				// Iterates over a copy of the key set because types are removed from the map
				// inside the loop. Removing while iterating the live key view would throw
				// ConcurrentModificationException.
				for(ModelDocAttributeType docAttributeType : new HashSet<ModelDocAttributeType>(modelDocPropertyMap.keySet())){
					List<IModelDocProperty> modelDocPropertyList = modelDocPropertyMap.get(docAttributeType);
					for(Iterator<IModelDocProperty> i = modelDocPropertyList.iterator(); i.hasNext();) {
						IModelDocProperty prop = i.next();
						// A property that is empty on the element survives only if a distinct
						// IMFElement substitute has a non-empty value. With the default null
						// substitute, it is removed.
						if(prop.isEmpty(element)) {
							boolean isEmpty = true;
							Object substitute = abstractPropertySection.getSubstituteElement(element);
							if(substitute instanceof IMFElement && substitute!=element) {
								isEmpty = prop.isEmpty((IMFElement) substitute);
							}
							if(isEmpty){
								i.remove();
							}
						}
					}
					// Removing emptied types lets the map become empty, which the skip test below
					// relies on. Without skipEmptyProperty every type keeps its key, so the map is
					// empty only when the context lists no attribute types.
					if(modelDocPropertyList.isEmpty()){
						modelDocPropertyMap.remove(docAttributeType);
					}
				}
			}

			//read comments attached to element
			List<Item.ItemCommentData> comments = ModelDoc.getComment(element, abstractPropertySection.modelDocContext.getCommentDataTypes());
			
			
			//if skipping element without properties and property map is empty 
			if(abstractPropertySection.skipElementWithoutProperty && modelDocPropertyMap.isEmpty()){
				//skip if used in property section or no comments are provided
				if(usedInPropertySection || comments.isEmpty()) {
					// Inside a property section, an element without properties is dropped even
					// when it has comments.
					return;
				}
			}

			//the anchor is placed only when not used in property section
			if(!usedInPropertySection) {
				// Registers the anchor in the context under this section's type, sheet id and
				// sheet kind, then places it in the container.
				String anchorName = abstractPropertySection.modelDocContext.placeAnchor(abstractPropertySection.sectionType, element, abstractPropertySection.getSheetId(), abstractPropertySection.getSheetKind());
				container.placeAnchor(anchorName);

				Div elemDescrDiv = container.addDiv("ElementDescription");
				
				String id = element.getFinalId();
				// The Id block appears only for a non-blank final id. The type, path and comment
				// blocks are always added.
				if(!StringUtils.isBlank(id)) {
					elemDescrDiv.addDiv("Id").addLabel(id);
				}
				if(addGoToHeaderFlag) {
					elemDescrDiv.addGoToHeader(abstractPropertySection.getModelDocSheet(), mainModel);
				}
				elemDescrDiv.addDiv("ElementType").addLabel(StringUtils.defaultString(elementType));
				elemDescrDiv.addDiv("ElementPath").addPathElements(element, false, mainModel);
				{	//comment of element
					Div elementCommentDiv = elemDescrDiv.addDiv("ElementComment");
					elementCommentDiv.addComment(comments).setCreateAnyWay(true);
				}
			}
			
			// Cards follow the context's attribute-type order, not the HashMap's order. Types
			// missing from the map, or with empty lists, produce nothing.
			for(ModelDocAttributeType docAttributeType : abstractPropertySection.modelDocContext.getModelDocAttributeTypes()) {

				
				String docAttributeTypeName = docAttributeType.name();
				List<IModelDocProperty> modelDocPropertyList = modelDocPropertyMap.get(docAttributeType);
				if(modelDocPropertyList!=null && !modelDocPropertyList.isEmpty()){
					
					String nameColumnKey = docAttributeType.nameColumnKey;
					String valueColumnKey = docAttributeType.valueColumnKey;
					
					Div propertyCardContainer = container.addDiv(docAttributeTypeName);
					Div cardTitleDiv = propertyCardContainer.addDiv("Title");
					cardTitleDiv.addIcon(abstractPropertySection.modelDocContext.getImagePath(docAttributeType));
					cardTitleDiv.addLabel(docAttributeType.label);
					
					Card propertyCard = propertyCardContainer.addCard(name, null);
							
					propertyCard.addColumn(nameColumnKey);
					propertyCard.addColumn(valueColumnKey);
					
					
					
					// The header is hidden only when the card holds a single property whose id is
					// in hiddenCardHeaderPropIds. With two or more properties, this loop never
					// hides it.
					boolean multiProp = modelDocPropertyList.size() > 1;
					
					for(IModelDocProperty prop : modelDocPropertyList) {
						
						Card.Row row = propertyCard.addRow();
						
						Pair[] keys = prop.getKeys();
						// A property without keys has no columns to show, so its child values are
						// skipped and the row added just above stays empty.
						if(keys==null || keys.length==0){
							continue;
						}

						if(!multiProp
								&& hiddenCardHeaderPropIds!=null 
								&& hiddenCardHeaderPropIds.contains(prop.getPropertyId())) {
							propertyCard.setHideCardHeader(true);
						}
						
						
						Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> labelPair = prop.getLabel();

						ModelDocPropertyValue attrLabel = labelPair.first;
						Cell cellValue = null;
						// With a non-empty label, the row gets a name cell holding the label and a
						// separate value cell. With an empty label, the values go straight into
						// the name column, styled as a value.
						if(!StringUtils.isEmpty(attrLabel.value)) {
							Cell cellAttrLabel = row.addCell(nameColumnKey, COLUMN_NAME_CLASS_NAME);
							abstractPropertySection.modelDocContext.getModelDocPropertyFactory().addModelDocPropertyValue(
									attrLabel, labelPair.second, cellAttrLabel, abstractPropertySection, rootElem, element, mainModel, ""
									);
							cellValue = row.addCell(valueColumnKey, COLUMN_VALUE_CLASS_NAME);
						} else {
							cellValue = row.addCell(nameColumnKey, COLUMN_VALUE_CLASS_NAME);
						}

						// The nested card's class and each cell's class come from the property's
						// runtime class name. For example, a class ListProperty with key 'type'
						// gives cells classed 'ListProperty_type'.
						String valuesCardClassName = prop.getClass().getSimpleName();
						Card valuesCard = cellValue.addCard(name+" "+attrLabel.value, valuesCardClassName);
								
						for(Pair<String, String> k : keys) {
							valuesCard.addColumn(k.first, k.second);
						}
						
						// Builds one row per child of the property and one cell per key, in
						// getKeys order.
						List<Object> prop_children = prop.getChildren(element);
						for(Object child : prop_children) {
							Card.Row valueRow = valuesCard.addRow();
							for(Pair<String, String> k : keys) {
								String key = k.first;
								Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> valuePair = prop.getValue(key, child);
								ModelDocPropertyValue value = valuePair != null ? valuePair.first : null;
								IModelDocProperty.IdRefType idRefType = valuePair != null ? valuePair.second : null;
								
								// An empty or missing value is looked up again on a distinct
								// substitute of the child. The substitute's result replaces the
								// first one even when it is null.
								if(value == null || StringUtils.isEmpty(value.value)) {
									Object substitute = abstractPropertySection.getSubstituteElement(child);
									if(substitute!=null && substitute!=child){
										valuePair = prop.getValue(key, substitute);
										value = valuePair!=null ? valuePair.first : null;
										idRefType = valuePair!=null ? valuePair.second : null;
									}
								}
								
								Cell cell;
								// The cell is added before the null check, so every row has one
								// cell per key and the columns stay aligned. For keys a and b, a
								// child with no value for b still gets two cells, the second one
								// empty.
								cell = valueRow.addCell(key, valuesCardClassName+"_"+key);
								if(value == null) {
									continue;
								}
								cell.appendClassName(value.className);
								// invalidIdRefChar is fetched per child and passed to the factory
								// with the value. The label cell above passes an empty string
								// instead.
								String invalidIdRefChar = prop.getInvalidIdRefChar(child);								
								abstractPropertySection.modelDocContext.getModelDocPropertyFactory().addModelDocPropertyValue(
										value, idRefType, cell, abstractPropertySection, rootElem, element, mainModel, invalidIdRefChar 
										);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * By default there is no substitute, so both fallbacks above do nothing unless a subclass
	 * overrides this method.
	 */
	protected Object getSubstituteElement(Object child) {
		return null;
	}
	
}
