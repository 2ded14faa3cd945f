/*
 * Builds the details section of a model sheet, a tree of nested divs with one card per child
 * element, grouped under the sheet's top-level children-map keys. The constructor picks and orders
 * the keys, then calls addDetailsCard once per key with the main model. addDetailsCard fetches
 * children through getChildrenFor, drops unwanted ones, groups them with getGroups and recurses
 * through createAndFillDetailsCard, so each descendant gets its own nested card. sortKeys,
 * getGroups, isRelevant, isEnableGoToHeader and computeDetailsCardClassName are overridable hooks;
 * getChildrenFor and addDetailsCard are final.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public abstract class DefaultDetailsSection extends DetailsSection {

	public DefaultDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		// The hide-empty and hide-element-without-properties flags come from the sheet-wide
		// details configuration, not from the caller.
		super(ownerModelDocSheet, ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_EMPTY_PROPERTY, ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ELEMENT_WITHOUT_PROPERTIES, modelDocContext);
		List<SheetChildrenMapKey> keys = new ArrayList<SheetChildrenMapKey>(childrenMap.asList());
		// The keys are re-copied after sortKeys, so an override may return any list, including an
		// unmodifiable one.
		keys = new ArrayList<SheetChildrenMapKey>(sortKeys(keys));
		keys.remove(AbstractSection.PROPERTY);
		// PROPERTY is moved to the end, or appended if absent, so its list is rendered after every
		// other kept key.
		keys.add(AbstractSection.PROPERTY);
		//Only detail for a top level element
		for (Iterator<SheetChildrenMapKey> i = keys.iterator(); i.hasNext();) {
			SheetChildrenMapKey childrenMapKey = i.next();
			if (!(childrenMapKey instanceof SheetChildrenMapKey.ITopLevelKey)) {
				// Keys that are not ITopLevelKey are dropped here, including PROPERTY if it is not
				// one.
				i.remove();
			}
		}
		if (keys == null || keys.isEmpty()) {
			// With no top-level keys, no section div or title is added at all.
			return;
		}
		
		AbstractContainer sectionContainer = addDiv(sectionType);
		sectionContainer.addTitle("Details Section");
		for (SheetChildrenMapKey key : keys) {
			// The key value becomes a CSS-like class name: "@model (x)" gives "@model (x)List",
			// then "model (x)List", "model _x)List", "model _x_List" and finally "model__x_List".
			String className = key.value + "List";
			className = StringUtils.replace(className, "@", "").trim();
			className = StringUtils.replace(className, "(", "_").trim();
			className = StringUtils.replace(className, ")", "_").trim();
			className = StringUtils.replace(className, " ", "_").trim();
			
			addDetailsCard(mainModel, mainModel, key, childrenMap, (AbstractContainer)sectionContainer.addDiv(className), null);
		}
	}
	
	/**
	 * Colons are stripped from the qualified name, so "ns:Task" yields "nsTask".
	 */
	protected String computeDetailsCardClassName(IMFElement element) {
		return StringUtils.replace(element.getQName().getQualifiedName(), ":", "");
	}

	protected boolean isEnableGoToHeader(SheetChildrenMapKey key){
		return true;
	}
	
	/**
	 * For the main model the given container is used directly; any other element gets its own div
	 * named by computeDetailsCardClassName, holding its property card followed by its child
	 * groups.
	 */
	protected final void addDetailsCard(final IMFElement element, IMFElement mainModel, SheetChildrenMapKey key, ListOrderedMap childrenMap, AbstractContainer container, String elementType) {
		final boolean isMainModel = element == mainModel;
		
		String qName = computeDetailsCardClassName(element);		
		AbstractContainer mainContainer = isMainModel ? container : container.addDiv(qName);
		
		AbstractContainer listContainer = null;
		// listContainer stays null for sub-elements and for HiddenTitleKey keys, so only a titled
		// main-model list can be disabled below.
		if (isMainModel && !(key instanceof SheetChildrenMapKey.HiddenTitleKey)) {
			listContainer = mainContainer;
			if(isEnableGoToHeader(key)){
				mainContainer.addTitle(key.value + " List");
				mainContainer.addGoToHeader(getModelDocSheet(), mainModel);
			}
		} 
		
		if (!isMainModel) {
			AbstractContainer propertyCardContainer = mainContainer.addDiv("DetailsCard");
			/* add detail for the element */
			addPropertyCard("Details", "DetailsProperty", element, mainModel, false, propertyCardContainer, elementType);
			/* keep close division door */
			propertyCardContainer.addFixedDiv("EndOfDetailsCard");
		}

		
		//If there are only excluded children we don't need to persist the card.
		try {
			// A null pair means the element has no children under this key, so no groups are
			// built.
			Pair<List<ModelDocSheet.ChildInfo>, String> pair = getChildrenFor(element, isMainModel, key, childrenMap);
			if (pair == null) {
				/*
				 * Disabling the titles of list of models when there is no card
				 * in it
				 */
				Div.setDisabledDiv(listContainer);
				return;
			}
			
			//Elements matching the xPaths got in modelDocContext.getXPathsToSkip() are selected from the main model
			Set<String> xPathsToSkip = modelDocContext.getXPathsToSkip();
			// The skip xPaths are always evaluated against the main model, whatever element this
			// card is for.
			Set<IMFElement> elementsToSkip = new HashSet<IMFElement>();
			if(xPathsToSkip!=null && !xPathsToSkip.isEmpty()){
				for(String xPath:xPathsToSkip){
					elementsToSkip.addAll(mainModel.selectElements(xPath));
				}
			}
		
			// Filtering works on a copy so that the list stored in childrenMap is left unchanged
			// for other keys.
			List<ModelDocSheet.ChildInfo> children = new ArrayList<ModelDocSheet.ChildInfo>(pair.first);
			
			for (Iterator<ModelDocSheet.ChildInfo> i = children.iterator(); i.hasNext();) {
				ModelDocSheet.ChildInfo childInfo = i.next();
				/*
				 * Models, skipped elements and not relevant children are removed
				 * */
				if (modelDocContext.getModels().contains(childInfo.element) || descentFrom(childInfo.element, elementsToSkip)
						|| !isRelevant(childInfo, key, mainModel)) {
					i.remove();
				}
			}
			
			if (children == null || children.isEmpty()) {
				/*
				 * Disabling the titles of list of models when there is no card
				 * in it
				 */
				Div.setDisabledDiv(listContainer);
				return;
			}
			
			List<Pair<String, List<ModelDocSheet.ChildInfo>>> groups = getGroups(children);
			if (groups == null || groups.isEmpty()) {
				/*
				 * Disabling the titles of list of models when there is no card
				 * in it
				 */
				Div.setDisabledDiv(listContainer);
				return;
			}
			
			
			for (Pair<String, List<ModelDocSheet.ChildInfo>> group : groups) {
				// Null or empty groups are skipped without creating a title or list div.
				List<ModelDocSheet.ChildInfo> subChildren = group != null ? group.second : null;
				if(subChildren==null || subChildren.isEmpty()){
					continue;
				}
				
				// An untitled group, such as the single group from the default getGroups, is
				// labelled "Children".
				String groupTitle = StringUtils.defaultIfEmpty(group.first, "Children");
				
				if (ModelDocSheet.DEBUG_PRINT_OUT_SECTION_STEPS) {
					System.out.println("D => " + key + " " + groupTitle + " " + ((subChildren != null ? subChildren.size() : "/") + " " + (isMainModel ? "MainModel" : "SubModel")));
				}
				
				AbstractContainer cardListContainer = mainContainer;
				
				if (!isMainModel) {
					// Only sub-elements get a per-group list div; main-model children go straight
					// into the key's container.
					cardListContainer = mainContainer.addDiv(groupTitle + "List");
					if(!StringUtils.isEmpty(groupTitle)){
						cardListContainer.addTitle(groupTitle + " List");
					}
				}
				
				// Each child of the group is rendered by a recursive addDetailsCard call.
				createAndFillDetailsCard(subChildren, mainModel, key, childrenMap, cardListContainer, pair);
			}
		} finally {
			if (!isMainModel) {
				// Because this runs in finally, a sub-element's closing div is added even on the
				// early returns above.
				mainContainer.addFixedDiv("EndOf"+qName);
			}
		}
	}

	protected void createAndFillDetailsCard(List<ModelDocSheet.ChildInfo> subChildren, IMFElement mainModel, SheetChildrenMapKey key, ListOrderedMap childrenMap, AbstractContainer cardListContainer, Pair<List<ModelDocSheet.ChildInfo>, String> pair) {
		for (ModelDocSheet.ChildInfo child : subChildren) {
			IMFElement child_element = child.element;
			// The same type label from getChildrenFor is passed to every child in the group.
			String subElementType = pair.second;
			addDetailsCard(child_element, mainModel, key, childrenMap, cardListContainer, subElementType);
		}
	}

	/**
	 * The default puts all children, in their given order, into one group with a null title.
	 */
	protected List<Pair<String, List<ModelDocSheet.ChildInfo>>> getGroups(List<ModelDocSheet.ChildInfo> children) {
		List<Pair<String, List<ModelDocSheet.ChildInfo>>> list = new ArrayList<Pair<String, List<ModelDocSheet.ChildInfo>>>();
		List<ModelDocSheet.ChildInfo> subChildren = new ArrayList<ModelDocSheet.ChildInfo>(children);
		Pair<String, List<ModelDocSheet.ChildInfo>> pair = new Pair<String, List<ModelDocSheet.ChildInfo>>(null, subChildren);
		list.add(pair);
		return list;
	}

	/**
	 * The main model reads the list stored under the key itself; any other element reads the list
	 * under its own sub-elements key, and only when the sheet's showChildrenOnlyInDetailsSection
	 * allows it.
	 */
	protected final Pair<List<ModelDocSheet.ChildInfo>, String> getChildrenFor(IMFElement element, boolean isMainModel, SheetChildrenMapKey key, ListOrderedMap childrenMap) {
		List<ModelDocSheet.ChildInfo> children = null;
		if (isMainModel) {
			children = (List<ModelDocSheet.ChildInfo>) childrenMap.get(key);
		} else {
			if (getModelDocSheet().showChildrenOnlyInDetailsSection(element)) {
				children = (List<ModelDocSheet.ChildInfo>) childrenMap.get(SheetChildrenMapKey.createSubElementsKey(element, modelDocContext));
			}
		}
		
		if (children != null && !children.isEmpty()) {
			String subElementType = null;
			// A type label is reported only for TagKey and CustomKey keys; for other keys it stays
			// null.
			if (key instanceof SheetChildrenMapKey.TagKey || key instanceof SheetChildrenMapKey.CustomKey) {
				subElementType = key.label;
			}
			return new Pair<List<ModelDocSheet.ChildInfo>, String>(children, subElementType);
		}
		return null;
	}
	
	/**
	 * It can be overridden by subclasses in order to change the order of the keys
	 * @param input
	 * @return
	 */
	protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
		// The default keeps the input order and returns a new list.
		return new ArrayList<SheetChildrenMapKey>(input);
	}
	
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel){
		// When the hide-uncommented-children setting is on, a child whose comment list is empty is
		// filtered out; otherwise every child is kept.
		if(ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN && childInfo.comments.isEmpty()){
			return false;
		}
		return true;
	}
}
