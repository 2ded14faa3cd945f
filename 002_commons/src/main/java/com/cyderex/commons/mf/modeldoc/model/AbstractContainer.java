/*
 * Keeps an ordered list of child contents such as items, links, cards and divs, filled by the add
 * methods and rendered in insertion order by appendContents. Subclasses decide how items, cards
 * and divs are built and which elements can be referenced. The convenience adders all route to
 * addItem with different arguments left null. The path methods walk an element's parent chain to
 * add a root-first trail of items joined by separators.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public abstract class AbstractContainer extends AbstractClassHolderContainer {
	private final List<IDivContent> contents = new ArrayList<IDivContent>();

	protected AbstractContainer(String className,
			IModelDocContext modelDocContext) {
		super(className, modelDocContext);
	}

	/**
	 * The anchor is a div whose title has empty text and carries only the anchor name.
	 */
	public final void placeAnchor(String anchorName) {
		addDiv("Anchor").createTitle("", anchorName);
	}

	public final void addTitle(String title) {
		addDiv("Title").createTitle(title, "");
	}

	public final Item addComment(List<Item.ItemCommentData> comments) {
		return addItem(null, null, null, false, null, comments);
	}

	public final Item addLabel(String label) {
		return addItem(label, null, null, false, null, null);
	}

	public final Item addIcon(String img) {
		return addItem(null, null, null, false, img, null);
	}

	public final Item addElementRef(IMFElement elementToRef, boolean showQName) {
		return addElementRef(elementToRef, showQName, null);
	}

	/**
	 * The label and image come from the context; the tag is the qualified name only when showQName
	 * is set and the element is not null, and the item is marked as an element name.
	 */
	public final Item addElementRef(IMFElement elementToRef, boolean showQName,
			DocSheetKind sheetKind) {
		return addItem(modelDocContext.getText(elementToRef), elementToRef,
				showQName && (elementToRef != null) ? elementToRef.getQName()
						.getQualifiedName() : null, true,
				modelDocContext.getImagePath(elementToRef), null, sheetKind);
	}

	protected abstract Item createItem(String label, IMFElement elementToRef,
			String tag, boolean isElementName, String img,
			List<Item.ItemCommentData> comments, DocSheetKind sheetKind,
			IModelDocContext modelDocContext);

	public final Item addItem(String label, IMFElement elementToRef, String tag,
			boolean isElementName, String img, List<Item.ItemCommentData> comments) {
		return addItem(label, elementToRef, tag, isElementName, img, comments,
				null);
	}

	public final Item addItem(String label, IMFElement elementToRef, String tag,
			boolean isElementName, String img, List<Item.ItemCommentData> comments,
			DocSheetKind sheetKind) {
		Item item = createItem(label, elementToRef, tag, isElementName, img,
				comments, sheetKind, modelDocContext);

		addToContents(item);

		return item;
	}

	public final CustomLinkItem addCustomLinkItem(String label,
			String customLink, CustomLinkItem.LinkType type) {
		CustomLinkItem customLinkItem = new CustomLinkItem(label, customLink,
				type, modelDocContext);
		addToContents(customLinkItem);
		return customLinkItem;
	}

	/**
	 * Passes no container models and no ending models, so the walk reaches the root and every
	 * ancestor is listed.
	 */
	public final void addFullPathElements(IMFElement element) {
		addPathElements(element, null, null, false);
	}

	public final void addFullPathElements(IMFElement element,
			boolean alwaysEnableHRef) {
		addPathElements(element, null, null, alwaysEnableHRef);
	}

	/**
	 * Drops null ending models and the start element itself, so the walk never stops before its
	 * first step; container models come from the context, so the trail stops at the nearest one.
	 */
	public final void addPathElements(IMFElement element,
			boolean alwaysEnableHRef, IMFElement... endingModels) {
		Set<IMFElement> containerModels = new HashSet<IMFElement>(
				modelDocContext.getAvailableContainerModels());
		Set<IMFElement> endingModelSet = new HashSet<IMFElement>();
		if (endingModels != null) {
			for (IMFElement endingModel : endingModels) {
				if ((endingModel != null) && (endingModel != element)) {
					endingModelSet.add(endingModel);
				}
			}
		}
		addPathElements(element, containerModels, endingModelSet,
				alwaysEnableHRef);
	}

	/**
	 * Walks from the element to its parents, inserting each kept node at the front so the list
	 * runs root-first. Every node is kept only when both sets are absent or empty; otherwise only
	 * nodes that canHaveReference accepts are kept. Example: C under B under A, with B a container
	 * model, gives [B, C]. Every item except the last links to its element unless alwaysEnableHRef
	 * is set; a single node is linked only with that flag.
	 */
	protected void addPathElements(IMFElement element,
			Set<IMFElement> containerModels, Set<IMFElement> endingModelSet,
			boolean alwaysEnableHRef) {
		if (endingModelSet == null) {
			endingModelSet = Collections.emptySet();
		}
		boolean everyNodes = (containerModels == null)
				&& endingModelSet.isEmpty();
		List<IMFElement> nodes = new ArrayList<IMFElement>();
		IMFElement node = element;
		// Walk up towards the root, stopping at an ending model or after a container model
		while ((node != null) && !endingModelSet.contains(node)) {
			boolean belongToMainModels = (node != null)
					&& (containerModels != null)
					&& containerModels.contains(node);

			boolean hasId = canHaveReference(node);

			if ((node instanceof IMFElement) && (hasId || everyNodes)) {
				nodes.add(0, node);
			}
			if (belongToMainModels) {
				break;
			}
			node = node != null ? node.getParentElement() : null;
		}
		Iterator<IMFElement> i = nodes.iterator();
		while (i.hasNext()) {
			node = i.next();
			IMFElement elem = node;
			IMFElement refElem = null;
			if (alwaysEnableHRef || ((nodes.size() > 1) && i.hasNext())) {
				refElem = elem;
			}

			addItem(modelDocContext.getText(elem), refElem, null, true,
					modelDocContext.getImagePath(elem), null);
			// A "*" separator div goes between items, never after the last one.
			if (i.hasNext()) {
				addDiv("IdRefPathItemSeparator").addLabel("*");
			}
		}
	}

	protected abstract boolean canHaveReference(IMFElement element);

	protected abstract Card createCard(String name, String className);

	public final Card addCard(String name, String className) {
		Card card = createCard(name, className);
		addToContents(card);
		return card;
	}

	public final Div addDiv(String className) {
		return addDiv(className, false);
	}

	public final Div addFixedDiv(String className) {
		return addDiv(className, true);
	}

	protected abstract Div addDiv(String className, boolean fixed);

	/**
	 * The link points at the main model using the sheet's kind, so it targets that sheet's page
	 * header.
	 */
	public final void addGoToHeader(ModelDocSheet modelDocSheet,
			IMFElement mainModel) {
		DocSheetKind goToHeaderSheetKind = modelDocSheet.getSheetKind();
		addDiv("GoToHeader").addItem("Go To Header", mainModel, null, false,
				null, null, goToHeaderSheetKind);
	}

	public final void addToContents(IDivContent cellContent) {
		contents.add(cellContent);
	}

	/**
	 * Read-only view; contents can be added only through addToContents.
	 */
	protected final List<IDivContent> getContents() {
		return Collections.unmodifiableList(contents);
	}

	/**
	 * The class attribute is written even when no content renders; the result is true only if at
	 * least one child produced an element.
	 */
	public final boolean appendContents(Element element) {
		appendClassName(element);

		boolean something = false;

		for (IDivContent content : contents) {
			Element contentElement = content.createElement();
			if (contentElement != null) {
				element.add(contentElement);
				something = true;
			}
		}

		return something;
	}
}
