/*
 * Base for roles documentation sheets. On initialization it walks the model tree, groups
 * referenceable elements into lists keyed by SheetChildrenMapKey, and publishes them in a sorted
 * ordered map that sections read through getChildrenMap. The walk starts in fillElementMap, reads
 * order-attribute descriptors first and then recurses through parseChildren2 and
 * parseOtherChildren. A shared visited set keeps each element in at most one list, so the first
 * path that reaches it wins. Lists marked custom-sorted keep traversal order, while every other
 * list is sorted before registration.
 */
package com.cyderex.bpm.roles.core.modeldoc.sheets;

import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesDiagramSection;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesHeaderSection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public abstract class AbstractBPMRolesDocSheet extends ModelDocSheet {

	/**
	 * Null until initSheet has run; sections built from getChildrenMap depend on it being filled
	 * first.
	 */
	private ListOrderedMap childrenMap;

	public AbstractBPMRolesDocSheet(final IMFElement model,
			final String modelParentSectionId,
			final IModelDocContext modelDocContext,
			final DocSheetKind sheetKind) {
		super(model, modelParentSectionId, modelDocContext, sheetKind);
	}

	@Override
	protected HeaderSection createHeaderSection(final IMFElement model) {
		return new BPMRolesHeaderSection(model, this, modelDocContext, true,
				true);
	}

	@Override
	protected DiagramSection createDiagramSection(final IMFElement model) {
		return new BPMRolesDiagramSection(this, modelDocContext);
	}

	@Override
	protected final void initSheet(final IMFElement model) {
		// A fresh map is made on each call, so earlier registrations are dropped.
		childrenMap = new ListOrderedMap();
		final Map<SheetChildrenMapKey, List<ChildInfo>> tempMap = new HashMap<>();
		final Set<IMFElement> visitedElements = new HashSet<>();
		fillChildrenMap(model, tempMap, visitedElements);
		// Keys are sorted by their natural order before registration, so the ordered map does not
		// follow HashMap iteration order.
		final List<SheetChildrenMapKey> keyList = new ArrayList<>(tempMap
				.keySet());
		Collections.sort(keyList);
		for (SheetChildrenMapKey key : keyList) {
			ChildInfo.registerChildren(key, tempMap.get(key), childrenMap,
					modelDocContext);
		}
	}

	protected final ListOrderedMap getChildrenMap() {
		return childrenMap;
	}

	/**
	 * Turns the raw element lists from fillElementMap into ChildInfo lists and stores them in map
	 * under the same keys.
	 */
	private final void fillChildrenMap(final IMFElement model,
        final Map<SheetChildrenMapKey, List<ChildInfo>> map,
        final Set<IMFElement> visitedElements)
    {
        final Set<SheetChildrenMapKey> customSortedKeys = new HashSet<>();
        final Map<SheetChildrenMapKey, List<IMFElement>> elementMap = new HashMap<>();
        fillElementMap(model, elementMap, customSortedKeys, visitedElements);
        Map<IMFElement, List<SheetChildrenMapKey>> checkMap = new HashMap<>();
        boolean printOutCheckMap = false;
        for (Map.Entry<SheetChildrenMapKey, List<IMFElement>> item : elementMap
            .entrySet())
        {
            final SheetChildrenMapKey sheetChildrenMapKey = item.getKey();
            final List<ChildInfo> childInfos = ChildInfo
                .computeChildInfoList(item.getValue(), modelDocContext);
            // Custom-sorted keys keep the order the walk produced, for example the order an order
            // descriptor returned; all other lists are sorted by ChildInfo's natural order.
            if (!customSortedKeys.contains(sheetChildrenMapKey)) {
                Collections.sort(childInfos);
            }
            map.put(sheetChildrenMapKey, childInfos);
            if (printOutCheckMap) {
                for (ChildInfo child : childInfos) {
                    IMFElement element = child.element;
                    if (element != null) {
                        List<SheetChildrenMapKey> keys = checkMap.get(element);
                        if (keys == null) {
                            keys = new ArrayList<>();
                            checkMap.put(element, keys);
                        }
                        keys.add(sheetChildrenMapKey);
                    }
                }
            }
        }
        if (printOutCheckMap) {
            System.out.println(new StringBuilder(
                "fillChildrenMap   PageId='").append(getId()).append(
                    "'  SheetKind='").append(getSheetKind()).append("'")
                .toString());
            for (Map.Entry<IMFElement, List<SheetChildrenMapKey>> item : checkMap
                .entrySet())
            {
                final IMFElement element = item.getKey();
                final List<SheetChildrenMapKey> keys = item.getValue();
                if ((keys != null) && !keys.isEmpty()) {
                    final int size = keys.size();
                    System.out.println(new StringBuilder("The element ")
                        .append(modelDocContext.getIdentifier(element)).append(
                            " is shown by the following ").append(
                                SheetChildrenMapKey.class.getSimpleName())
                        .append("  [size=").append(size).append("]  ").append(
                            size > 1 ? "MORE_ONE" : "").toString());
                    for (SheetChildrenMapKey key : keys) {
                        System.out.println(key);
                    }
                }
            }
        }
    }

	/**
	 * Overridable entry point of the walk. Order-descriptor children of the root are listed first,
	 * then the root is processed with isFirstCall true, which never adds the root to a list but
	 * still descends into its children.
	 */
	protected void fillElementMap(final IMFElement model,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements) {
		this.readOrderAttributeNames(model, map, customSortedKeys,
				visitedElements, true, null);
		this.parseChildren(model, map, customSortedKeys, visitedElements, true,
				null, true);
	}

	/**
	 * Variant for starting at any node. The given list is used, and isFirstCall is false, so the
	 * node itself is listed too unless it was already visited.
	 */
	protected final void parseChildren(final IMFElement node,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements, final List<IMFElement> list) {
		this.readOrderAttributeNames(node, map, customSortedKeys,
				visitedElements, true, list);
		this.parseChildren(node, map, customSortedKeys, visitedElements, true,
				list, false);
	}

	/**
	 * If there's an order attribute (or attribute list), it reads it and puts
	 * elements in the map.
	 */
	protected final void readOrderAttributeNames(final IMFElement node,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements, final boolean checkOrder,
			List<IMFElement> list) {
		for (ClipboardOrderAttributeDescriptor desc : getOrderAttributeNames(node)) {
			List<IMFElement> col = new ArrayList<IMFElement>(desc.getSortChildren(node));
			// Empty descriptors are skipped, because the key is taken from the first child's
			// qualified tag name.
			if (col.isEmpty()) {
				continue;
			}
			final IMFElement firstElement = col.get(0);
			final String tagName = firstElement.getQName().getQualifiedName();
			final SheetChildrenMapKey key = SheetChildrenMapKey.createTagKey(tagName);
			// A caller-supplied list takes precedence; otherwise an existing list for the tag is
			// reused, or else a new one is registered as custom-sorted.
			if (list == null) {
				list = map.get(key);
			}
			if (list == null) {
				list = new ArrayList<IMFElement>();
				insertList(list, key, map, customSortedKeys, true);
			}
			// Each child goes through parseChildren2 with isFirstCall false, so it is listed once
			// and its own children are walked when checkOrder holds.
			for (final IMFElement elem : col) {
				parseChildren2(elem, map, customSortedKeys, visitedElements,
						checkOrder, list, false);
			}
		}
	}

	/**
	 * Adds an element to a container, checking its attributes, map keys and
	 * then mapping its children
	 */
	protected final void parseChildren(final IMFElement node,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements, final boolean checkOrder,
			final List<IMFElement> list, final boolean isFirstCall) {
		parseChildren2(node, map, customSortedKeys, visitedElements,
				checkOrder, list, isFirstCall);
	}

	/**
	 * Adds an element to a container, checking its attributes, map keys and
	 * then mapping its children
	 */
	private final void parseChildren2(final IMFElement node,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements, final boolean checkOrder,
			List<IMFElement> list, final boolean isFirstCall) {

		// This is read before anything is added, so a node reached a second time is not listed
		// again, but its children are still walked.
		final boolean alreadyShownChild = visitedElements.contains(node);

		// Children are entered only when checkOrder is set and, except for the starting node, only
		// when the node is not one of the context's models. Such a model is listed here, but its
		// contents are not.
		final boolean includeChildren = checkOrder
				&& (isFirstCall || !modelDocContext.getModels().contains(node));

		// A node that fails the reference rule is dropped together with its whole subtree.
		if (!canHaveReference(node, getSheetKind())) {
			return;
		}

		if (!alreadyShownChild && !isFirstCall) {
			String tagName = node.getQName().getQualifiedName();
			final SheetChildrenMapKey tagKey = SheetChildrenMapKey.createTagKey(tagName);
			// This uses the same fallback as readOrderAttributeNames, but a list created here is
			// not custom-sorted, so it gets sorted in fillChildrenMap.
			if (list == null) {
				list = map.get(tagKey);
			}
			if (list == null) {
				list = new ArrayList<IMFElement>();
				insertList(list, tagKey, map, customSortedKeys, false);
			}
			list.add(node);
			visitedElements.add(node);
		}
		
		if (includeChildren) {
			List<IMFElement> computedList = null;
			// When a node's children are shown only in the details section, they are gathered
			// under a per-node sub-elements key as a custom-sorted list. Otherwise computedList
			// stays null and each child falls back to its tag-name list.
			if (showChildrenOnlyInDetailsSection(node)) {
				SheetChildrenMapKey key = SheetChildrenMapKey.createSubElementsKey(node, modelDocContext);
				computedList = map.get(key);
				if (computedList == null) {
					computedList = new ArrayList<IMFElement>();
					addCustomSortedList(computedList, key, map, customSortedKeys);
				}
			}
			parseOtherChildren(node, map, customSortedKeys, visitedElements, checkOrder, computedList, computedList);
		}
	}
	
	/**
	 * Checks its order attribute (or list) and maps all children
	 */
	private final void parseOtherChildren(final IMFElement node,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements, final boolean includeChildren,
			final List<IMFElement> computedList,
			final List<IMFElement> standardList) {

		// Order-descriptor children are visited first, so they are marked visited in descriptor
		// order before the plain child scan meets them again.
		for (ClipboardOrderAttributeDescriptor desc : getOrderAttributeNames(node)) {
			for (IMFElement elem : desc.getSortChildren(node)) {
				parseChildren2(elem, map, customSortedKeys,
						visitedElements, includeChildren, computedList, false);
			}
		}
		
		// Direct child elements are copied before the walk, and any failing the reference rule are
		// skipped here.
		final List<IMFElement> children = new ArrayList<IMFElement>(node.selectElements("*"));
		for (IMFElement elem : children) {
			if (canHaveReference(elem, getSheetKind())) {
				parseChildren2(elem, map, customSortedKeys, visitedElements, includeChildren, standardList, false);
			}
		}
	}

	/**
	 * Hook for subclasses that always registers the list as custom-sorted.
	 */
	protected void addCustomSortedList(final List<IMFElement> list,
			final SheetChildrenMapKey sheetChildrenMapKey,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys) {
		Assert.isNotNull(customSortedKeys);
		insertList(list, sheetChildrenMapKey, map, customSortedKeys, true);
	}

	private void insertList(List<IMFElement> list,
			final SheetChildrenMapKey sheetChildrenMapKey,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final boolean customSortedKey) {
		// The key is stamped with this sheet's id before it is stored.
		final String pageId = getId();
		sheetChildrenMapKey.setModelDocSheetId(pageId);
		
		if (DEBUG_PRINT_OUT_SECTION_STEPS) {
			System.out.println(new StringBuilder("I => ").append(
					sheetChildrenMapKey).toString());
		}
		Assert.isNotNull(list);
		Assert.isNotNull(sheetChildrenMapKey);
		Assert.isNotNull(map);

		// Registering a key that already holds elements fails the assertion, since put would
		// replace them; an existing empty list is replaced without complaint.
		List<IMFElement> oldList = map.get(sheetChildrenMapKey);
		int oldListSize = oldList != null ? oldList.size() : 0;
		Assert.isTrue(oldListSize == 0, new StringBuilder(String
				.valueOf(oldListSize)).append(" element(s) will be lost!")
				.toString());
		map.put(sheetChildrenMapKey, list);

		if (customSortedKey) {
			customSortedKeys.add(sheetChildrenMapKey);
		}
	}

	/**
	 * Collects only the order-attribute descriptors of the node's clipboard handler. A handler
	 * that is not an AbstractMFClipboardHandler yields an empty list, so no ordered children are
	 * read.
	 */
	private static final List<ClipboardOrderAttributeDescriptor> getOrderAttributeNames(
			final IMFElement node) {
		final List<ClipboardOrderAttributeDescriptor> result = new ArrayList<>();
		if (node instanceof IMFElement) {
			IMFClipboardHandler clipboardHandler = node
					.getClipboardHandler();
			if (clipboardHandler instanceof AbstractMFClipboardHandler) {
				final AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) clipboardHandler;
				for (IClipboardAttributeDescriptor attrDescr : handler
						.getModelDocAttributeDescriptors()) {
					if (attrDescr instanceof ClipboardOrderAttributeDescriptor) {
						result.add((ClipboardOrderAttributeDescriptor) attrDescr);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null is never referenceable. A non-root element whose id attribute is blank (for example
	 * only spaces) is referenceable only on non-standard sheet kinds. A non-blank id or a root
	 * element always is.
	 */
	public static boolean canHaveReference(final IMFElement node,
			final DocSheetKind sheetKind) {
		if (node == null) {
			return false;
		}
		if (StringUtils.isBlank((node.valueOf("@id")))
				&& !(node instanceof IMFRootElement)) {
			if (sheetKind != ModelDocSheet.STANDARD_SHEET_KIND) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

}
