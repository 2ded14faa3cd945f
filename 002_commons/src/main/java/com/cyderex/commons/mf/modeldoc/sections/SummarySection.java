/*
 * Builds a document section of summary cards for a main model, one card for each top-level
 * children-map key that still has relevant children after filtering. The constructor filters and
 * orders the keys, moves PROPERTY to the end, resolves skip XPaths to elements, and then adds one
 * card per key that has children left. Subclasses change the result through the overridable hooks
 * chooseContainer, sortKeys, getPrimaryPropertyIds, isRelevant, fillSummaryCard and addCommentTo.
 * A card lists each child as a "Node" div holding its path, optional primary property values and
 * its comments.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty.IdRefType;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet.ChildInfo;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet.SummarySectionConfiguration;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public abstract class SummarySection extends AbstractSection {
	
	public static final String TYPE = "SummarySection";

	protected final IMFClipboardHandler mainModelClipboardHandler;
	
	public SummarySection(
		IMFElement mainModel,
		ModelDocSheet ownerModelDocSheet,
		IModelDocContext modelDocContext,
		ListOrderedMap childrenMap)
	{
		super(TYPE, ownerModelDocSheet, modelDocContext);
		
		// Fails fast with NullPointerException when the model has no clipboard handler, so
		// subclasses can rely on the field being set.
		this.mainModelClipboardHandler = Preconditions.checkNotNull(mainModel.getClipboardHandler());
		
		AbstractContainer summarySectionContainer = addDiv(this.sectionType);
		summarySectionContainer.addTitle("Summary Section");
				
		// Copies the keys in the map's insertion order and keeps only ITopLevelKey ones, so
		// per-parent SubElementsKey entries never get their own card.
		List<SheetChildrenMapKey> keys = new ArrayList<SheetChildrenMapKey>(childrenMap.asList());
		for (Iterator<SheetChildrenMapKey> keyIterator = keys.iterator(); keyIterator.hasNext(); ) {
			SheetChildrenMapKey childrenMapKey = keyIterator.next();
			if (!(childrenMapKey instanceof SheetChildrenMapKey.ITopLevelKey)) keyIterator.remove();
		}
		keys = new ArrayList<SheetChildrenMapKey>(sortKeys(keys));
		// Keys compare equal by value alone, so this removes any key equal to PROPERTY and appends
		// PROPERTY last. PROPERTY is appended even when it was absent, in which case its lookup
		// yields null and no card.
		keys.remove(PROPERTY);
		keys.add(PROPERTY);
		final Map<SheetChildrenMapKey, AbstractContainer> containerMap = new HashMap<SheetChildrenMapKey, AbstractContainer>();
		
		// Skip XPaths are resolved against the main model once, before the loop, rather than once
		// per child.
		final Set<String> xPathsToSkip = this.modelDocContext.getXPathsToSkip();
		final Set<IMFElement> elementsToSkip = new HashSet<IMFElement>();
		if (xPathsToSkip != null && !xPathsToSkip.isEmpty()) {
			for (String xPath : xPathsToSkip) {
				elementsToSkip.addAll(mainModel.selectElements(xPath));
			}
		}
		
		for (SheetChildrenMapKey key : keys) {
			List<ChildInfo> children = (List<ChildInfo>) childrenMap.get(key);
			
			//clone the children list and exclude the non-relevant children 
			List<ChildInfo> newChildren = new ArrayList<ChildInfo>();
			if (children != null) {
				newChildren.addAll(children);
				for (Iterator<ChildInfo> childIterator =  newChildren.iterator();  childIterator.hasNext(); ) {
					ChildInfo childInfo = childIterator.next();
					// A child is dropped when descentFrom matches its element against the skipped
					// set, or when the isRelevant hook rejects it.
					if (descentFrom(childInfo.element, elementsToSkip) || !isRelevant(childInfo, key, mainModel)) childIterator.remove();
				}
			}
			
			if (newChildren != null && !newChildren.isEmpty()) {
				// The default chooseContainer returns null, so each card goes straight under the
				// section div. The map records each card so an overriding chooseContainer can nest
				// a later key's card inside an earlier one.
				AbstractContainer container = chooseContainer(key, containerMap);
				if (container == null) container = summarySectionContainer;
				container = addSummaryCard(container, key, newChildren, mainModel);
				containerMap.put(key, container);
			}
		}
	}
	
	protected AbstractContainer chooseContainer(SheetChildrenMapKey key, Map<SheetChildrenMapKey, AbstractContainer> containerMap) {
		return null;
	}
	
	protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
		return new ArrayList<SheetChildrenMapKey>(input);
	}

	protected final AbstractContainer addSummaryCard(AbstractContainer container, SheetChildrenMapKey key, List<ChildInfo> children, IMFElement mainModel) {
		// Spaces are stripped from the key value to form the div name. For example, "Input Data"
		// gives "InputDataSummary", and an empty value gives "ChildrenSummary".
		final String keyValue = StringUtils.replace(key.value, " ", "");
		final String newContainerName = StringUtils.defaultIfEmpty(keyValue, "Children") + "Summary";
		Div newContainer = container.addDiv(newContainerName);
		
		if (!(key instanceof SheetChildrenMapKey.HiddenTitleKey)) {
			final String title = key.label + " Summary";
			newContainer.addTitle(title);
		}
		
		if (ModelDocSheet.DEBUG_PRINT_OUT_SECTION_STEPS) System.out.println("S => " + key + " " + (children != null ? children.size() : "/"));
		fillSummaryCard(newContainer, key, children, mainModel);
		return newContainer;
	}
	
	protected void fillSummaryCard(AbstractContainer container, SheetChildrenMapKey key, List<ChildInfo> children, IMFElement mainModel) {
		ModelDocAttributeType modelDocAttributeTypes[] = new ModelDocAttributeType[] { ModelDocAttributeType.GENERAL };
		fillSummaryCard(container, key, children, mainModel, modelDocAttributeTypes);
	}
	
	/**
	 * With primary property ids, each child's properties of every given attribute type are
	 * collected and filtered down to those ids. Without them, only the path and comments are
	 * written, and the comments go through the overridable addCommentTo instead of being added
	 * directly.
	 */
	protected final void fillSummaryCard(AbstractContainer container, SheetChildrenMapKey key, List<ChildInfo> children, IMFElement mainModel, ModelDocAttributeType[] modelDocAttributeTypes) {
		List<String> primaryPropertyIds = getPrimaryPropertyIds(key.value);
		
		if (primaryPropertyIds != null && !primaryPropertyIds.isEmpty()) {		
			for (ChildInfo child : children) {
				AbstractContainer childContainer = container.addDiv("Node");
				
				childContainer.addPathElements(child.element, true, mainModel);
				
				List<IModelDocProperty> propertyList = new ArrayList<IModelDocProperty>();
				ModelDocPropertyFactory mdpf = this.modelDocContext.getModelDocPropertyFactory();
				for (ModelDocAttributeType mdat : modelDocAttributeTypes) {
					propertyList.addAll(mdpf.createModelDocPropertyList(child.element, mdat, this.modelDocContext));
				}
				
				this.addPrimaryProperties(primaryPropertyIds, propertyList, child.element, childContainer);
				
				childContainer.addComment(child.comments);
			}
		}
		else {
			for (ChildInfo child : children) {
				AbstractContainer childContainer = container.addDiv("Node");
				childContainer.addPathElements(child.element, true, mainModel);
				addCommentTo(child, childContainer);
			}
		}
	}
	
	/**
	 * Picks, for each primary id in list order, the first property with that id. Ids with no
	 * matching property are skipped, so the output follows primaryPropertyIds order and never
	 * contains duplicates.
	 */
	private static void addPrimaryProperties(final List<String> primaryPropertyIds, final List<IModelDocProperty> propertyList, final IMFElement element, final AbstractContainer childContainer) {
		List<IModelDocProperty> props = new ArrayList<IModelDocProperty>();
		nextPrimary:
		for (String propPrimaryId : primaryPropertyIds) {
			for (IModelDocProperty prop : propertyList) {
				String propId = prop.getPropertyId();
				if (propPrimaryId.equals(propId)) {
					props.add(prop);
					continue nextPrimary;
				}
			}
		}

		for (IModelDocProperty prop : props) {
			final Pair<String, String>[] keys = prop.getKeys();
			List<Object> prop_children = prop.getChildren(element);

			// Writes one labelled div for each child value and key whose value is non-blank. Null
			// or blank values produce nothing.
			for (Object prop_child : prop_children) {
				for (Pair<String, String> keyPair : keys) {
					String keyName = keyPair.first;
					Pair<ModelDocPropertyValue, IdRefType> valuePair = prop.getValue(keyName, prop_child);
					ModelDocPropertyValue value = (valuePair != null ? valuePair.first : null);
					if (value == null || StringUtils.isBlank(value.value)) continue;
					
					String propName = prop.getLabel().first.value;
					Div div = childContainer.addDiv("primaryProperties " + StringUtils.replace(propName, " ", "_"));
					div.addDiv("name").addLabel(propName);
					
					IdRefType idRefType = (valuePair != null ? valuePair.second : null);
					// SINGLE_PATH values are ids, resolved to an element and rendered as a
					// reference. A FULL_PATH value reaching this branch throws
					// IllegalStateException, and any other type is shown as plain text.
					if (IdRefType.SINGLE_PATH == idRefType) {
						IMFElement elem = element.getElementById(value.value);
						div
							.addDiv("value " + value.className)
							.addElementRef(elem, false);
					}
					else {
						Preconditions.checkState(IdRefType.FULL_PATH != idRefType, "Unexpected id ref type %s processing child:\n%s", idRefType, prop_child);
						div
							.addDiv("value " + value.className)
							.addLabel(value.value);
					}
				} 
			}
		}
	}
	
	protected void addCommentTo(ChildInfo child, AbstractContainer childContainer) {
		childContainer.addComment(child.comments);
	}
	
	/**
	 * Returning null or an empty list makes fillSummaryCard take the path-and-comments-only
	 * branch.
	 */
	protected List<String> getPrimaryPropertyIds(String keyValue) {
		return null;
	}
	
	protected boolean isRelevant(ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		// When the configuration flag is set, any child with an empty comment list is dropped.
		// Otherwise every child counts as relevant.
		if (SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN) {
			if (childInfo.comments.isEmpty()) return false; //not commented
		}
		return true;
	}
	
}
