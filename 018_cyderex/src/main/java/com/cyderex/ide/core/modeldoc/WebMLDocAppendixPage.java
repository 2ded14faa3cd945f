/*
 * Makes appendix pages build their content from WebML containers. The appendix container, and
 * every div, card and cell created beneath it, are subclasses that create further containers of
 * the same kinds. Because of this, the rule that decides which elements become links holds at
 * every depth of nesting. Items are plain Items, cards create WebMLCells for their columns, and
 * divs are appended to their owner's contents as soon as they are created.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the appendix pages of the WebML documentation: their divs, cards and cells are the
 * WebML documentation containers, where only elements with an id (or the project) are linked.
 */
public abstract class WebMLDocAppendixPage extends AbstractAppendixPage {

	protected WebMLDocAppendixPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
		super(appendixInfoKind, modelDocContext);
	}

	/**
	 * Final, so subclasses cannot replace the container. The anonymous container applies the same
	 * four overrides as WebMLDiv and WebMLCell.
	 */
	@Override
	protected final AppendixContainer createAppendixContainer(IModelDocContext modelDocContext) {
		return new AppendixContainer(modelDocContext) {
			@Override
			protected Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
					List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext context) {
				return new Item(label, elementToRef, tag, isElementName, img, comments, sheetKind, context);
			}

			@Override
			protected boolean canHaveReference(IMFElement element) {
				return WebMLDocAppendixPage.canHaveReference(element);
			}

			@Override
			protected Card createCard(String name, String className) {
				// Cards made here create WebMLCells for their columns, so the WebML link rule also
				// holds inside tables.
				return new WebMLCard(name, className, modelDocContext);
			}

			@Override
			protected Div addDiv(String className, boolean fixed) {
				return addWebMLDiv(className, fixed, this);
			}
		};
	}

	/**
	 * An element is linked only when it is the project root or has a non-blank id attribute. Null,
	 * a missing id, or an id made only of whitespace, such as " ", gives plain text.
	 */
	private static boolean canHaveReference(IMFElement element) {
		return element instanceof IMFRootElement || (element != null && !StringUtils.isBlank(element.valueOf("@id"))); //$NON-NLS-1$
	}

	/**
	 * Shared by all three container kinds. It builds the WebMLDiv with the owner's context and
	 * appends it to the owner before returning it, so the caller gets a div that is already in
	 * place.
	 */
	private static Div addWebMLDiv(String className, boolean fixed, AbstractContainer owner) {
		Div div = new WebMLDiv(className, fixed, owner.modelDocContext);
		owner.addToContents(div);
		return div;
	}

	/**
	 * A div whose nested items, cards and divs follow the WebML rules. The fixed flag from
	 * addWebMLDiv reaches the base Div as addAnyway.
	 */
	private static final class WebMLDiv extends Div {

		WebMLDiv(String className, boolean addAnyway, IModelDocContext modelDocContext) {
			super(className, addAnyway, modelDocContext);
		}

		@Override
		protected Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
				List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext context) {
			return new Item(label, elementToRef, tag, isElementName, img, comments, sheetKind, context);
		}

		@Override
		protected boolean canHaveReference(IMFElement element) {
			return WebMLDocAppendixPage.canHaveReference(element);
		}

		@Override
		protected Card createCard(String name, String className) {
			return new WebMLCard(name, className, modelDocContext);
		}

		@Override
		protected Div addDiv(String className, boolean fixed) {
			return addWebMLDiv(className, fixed, this);
		}
	}

	/**
	 * A card that changes only the cell type, so every column cell is a WebMLCell.
	 */
	private static final class WebMLCard extends Card {

		WebMLCard(String name, String className, IModelDocContext modelDocContext) {
			super(name, className, modelDocContext);
		}

		@Override
		public Cell createCell(String columnKey, String className, IModelDocContext context) {
			return new WebMLCell(columnKey, className, context);
		}
	}

	/**
	 * A cell with the same overrides as WebMLDiv, so content inside table cells also links only
	 * elements that pass canHaveReference.
	 */
	private static final class WebMLCell extends Cell {

		WebMLCell(String columnKey, String className, IModelDocContext modelDocContext) {
			super(columnKey, className, modelDocContext);
		}

		@Override
		protected Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
				List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext context) {
			return new Item(label, elementToRef, tag, isElementName, img, comments, sheetKind, context);
		}

		@Override
		protected boolean canHaveReference(IMFElement element) {
			return WebMLDocAppendixPage.canHaveReference(element);
		}

		@Override
		protected Card createCard(String name, String className) {
			return new WebMLCard(name, className, modelDocContext);
		}

		@Override
		protected Div addDiv(String className, boolean fixed) {
			return addWebMLDiv(className, fixed, this);
		}
	}
}
