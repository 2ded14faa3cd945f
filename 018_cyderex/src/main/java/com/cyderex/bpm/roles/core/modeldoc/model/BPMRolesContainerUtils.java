/*
 * Lets every roles documentation container build its content through the same factories: items
 * come from createItem, divs from doAddDiv and cards from createCard. The private RolesDiv,
 * RolesCard and RolesCell override their framework hooks to call back into these methods, so
 * whatever they nest inside themselves is again a roles container. doAddPathElements writes an
 * element's ancestry as a linked breadcrumb into any owner.
 */
package com.cyderex.bpm.roles.core.modeldoc.model;

import com.cyderex.bpm.roles.core.modeldoc.sheets.AbstractBPMRolesDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The containers of the roles model documentation: the divs, cards and cells that the roles
 * sections add are built here, and build their own contents the same way.
 */
public final class BPMRolesContainerUtils {

	private BPMRolesContainerUtils() {
	}

	/**
	 * Single construction point for roles items; the sections and containers all route their
	 * createItem hook here.
	 */
	public static Item createItem(final String label, final IMFElement elementToRef, final String tag,
			final boolean isElementName, final String img, final List<Item.ItemCommentData> comments,
			final DocSheetKind sheetKind, final IModelDocContext modelDocContext) {
		return new Item(label, elementToRef, tag, isElementName, img, comments, sheetKind, modelDocContext);
	}

	/**
	 * A new div of the roles documentation, added to the owner's contents. A fixed div is written
	 * even when it stays empty.
	 */
	public static Div doAddDiv(final String className, final boolean fixed, final AbstractContainer owner) {
		// A RolesDiv, so divs added later inside it also go through this class.
		Div div = new RolesDiv(className, fixed, owner.modelDocContext);
		owner.addToContents(div);
		return div;
	}

	public static Card createCard(final String cardId, final String cardClassName, final AbstractContainer owner) {
		// Unlike doAddDiv, the card is not added to the owner; only the owner's context is taken.
		return new RolesCard(cardId, cardClassName, owner.modelDocContext);
	}

	/**
	 * The path of the node from the root down (the root first), as items separated by "*": the
	 * walk up stops at an ending model (left out) or after a container model. Every item but the
	 * last links to its element (the last too with showReferenceItemInstead).
	 */
	public static void doAddPathElements(final IMFElement element, final Set<IMFElement> containerModels,
			final Set<IMFElement> endingModelSet, final boolean showReferenceItemInstead,
			final AbstractContainer owner) {
		List<IMFElement> nodes = new ArrayList<IMFElement>();
		IMFElement node = element;
		// A null ending set never stops the walk; the ending model itself is left out.
		while (node != null && (endingModelSet == null || !endingModelSet.contains(node))) {
			// Elements that cannot take a reference are skipped, but the walk still climbs through
			// them.
			if (AbstractBPMRolesDocSheet.canHaveReference(node, null)) {
				// Inserting at the front turns the upward walk into a root-first list.
				nodes.add(0, node);
			}
			// Checked after the add, so a container model is itself listed before the walk stops.
			if (containerModels != null && containerModels.contains(node)) {
				break;
			}
			node = node.getParentElement();
		}
		IModelDocContext modelDocContext = owner.modelDocContext;
		for (Iterator<IMFElement> i = nodes.iterator(); i.hasNext();) {
			IMFElement elem = i.next();
			// For nodes A, B, C: A and B link, C links only with showReferenceItemInstead; a
			// single node behaves like the last one.
			IMFElement refElem = showReferenceItemInstead || (nodes.size() > 1 && i.hasNext()) ? elem : null;
			owner.addItem(modelDocContext.getText(elem), refElem, null, true, modelDocContext.getImagePath(elem), null);
			if (i.hasNext()) {
				// Written between items only: three items get two separators, an empty list writes
				// nothing.
				owner.addDiv("IdRefPathItemSeparator").addLabel("*");
			}
		}
	}

	/**
	 * Overrides each factory hook so nested content stays in the roles family.
	 */
	private static final class RolesDiv extends Div {

		RolesDiv(String className, boolean addAnyway, IModelDocContext modelDocContext) {
			super(className, addAnyway, modelDocContext);
		}

		@Override
		protected Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
				List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
			return BPMRolesContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind,
					modelDocContext);
		}

		@Override
		protected boolean canHaveReference(IMFElement element) {
			return AbstractBPMRolesDocSheet.canHaveReference(element, null);
		}

		@Override
		protected Card createCard(String name, String className) {
			return BPMRolesContainerUtils.createCard(name, className, this);
		}

		@Override
		protected Div addDiv(String className, boolean fixed) {
			return doAddDiv(className, fixed, this);
		}
	}

	/**
	 * Only the cell factory changes: every cell of a roles card is a RolesCell.
	 */
	private static final class RolesCard extends Card {

		RolesCard(String name, String className, IModelDocContext modelDocContext) {
			super(name, className, modelDocContext);
		}

		@Override
		public Cell createCell(String columnKey, String className, IModelDocContext modelDocContext) {
			return new RolesCell(columnKey, className, modelDocContext);
		}
	}

	/**
	 * Same four hooks as RolesDiv, for content built inside a table cell.
	 */
	private static final class RolesCell extends Cell {

		RolesCell(String columnKey, String className, IModelDocContext modelDocContext) {
			super(columnKey, className, modelDocContext);
		}

		@Override
		protected Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
				List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
			return BPMRolesContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind,
					modelDocContext);
		}

		@Override
		protected boolean canHaveReference(IMFElement element) {
			return AbstractBPMRolesDocSheet.canHaveReference(element, null);
		}

		@Override
		protected Card createCard(String name, String className) {
			return BPMRolesContainerUtils.createCard(name, className, this);
		}

		@Override
		protected Div addDiv(String className, boolean fixed) {
			return doAddDiv(className, fixed, this);
		}
	}
}
