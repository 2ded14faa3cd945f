/*
 * Renders one labelled entry as an "Item" element with an optional tag, label, image, typed
 * comments and a link to a referenced model element. Comments are grouped by ItemCommentDataType;
 * its commentTypeValue filters lists in extract and is also written on each Comment element. The
 * link is found through the context's anchor lookup in computeAnchorRefTemp and written by
 * fillWithAnchorRef, and subclasses may override both. createElement returns null unless some
 * content, or the createAnyWay flag, justifies the element.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.runtime.Assert;

public class Item extends AbstractModelDocElement implements IDivContent {

	/********************************************************************/
	public static abstract class ItemCommentDataType {

		/********************************************************************/
		public static final String COMMENT_TYPE_ATTR_NAME = "commentType";

		/********************************************************************/
		public final String id;
		public final String title;
		public final String commentTypeValue;

		/********************************************************************/
		public ItemCommentDataType(String id, String title, String commentTypeValue) {
			this.id = StringUtils.defaultString(id);
			this.title = StringUtils.defaultString(title);
			this.commentTypeValue = StringUtils.defaultString(commentTypeValue);
		}

		/********************************************************************/
		public abstract String getCommentXPath(IMFRootElement rootElement);

		/********************************************************************/
		public final List<ItemCommentData> extract(List<ItemCommentData> commentsDatas) {
			List<ItemCommentData> res = new ArrayList<Item.ItemCommentData>();
			for (ItemCommentData commentData : commentsDatas) {
				// Matching compares the commentTypeValue strings, so two type objects with the
				// same value select the same comments.
				if (commentTypeValue.equals(commentData.type.commentTypeValue)) {
					res.add(commentData);
				}
			}
			return res;
		}
	}

	/********************************************************************/
	public static final class ItemCommentData {

		/********************************************************************/
		public final String content;
		public final ItemCommentDataType type;

		/********************************************************************/
		public ItemCommentData(String content, ItemCommentDataType type) {
			this.content = StringUtils.defaultString(content);
			this.type = type;
			// A null type fails the assertion, so every comment that gets built has a type that
			// extract and createElement can read without a null check.
			Assert.isNotNull(type);
		}

		/********************************************************************/
		public final boolean isEmpty() {
			// Whitespace-only content counts as empty, so such comments produce no Comment
			// element.
			return StringUtils.isBlank(this.content);
		}
	}

	/********************************************************************/
	public final String tag;
	public final String label;
	public final String img;
	public final IMFElement elementToRef;
	public final List<ItemCommentData> comments;
	public final boolean isElementName;
	public final DocSheetKind sheetKind;

	/**
	 * When true, the element is produced even if it has no tag, label, image, comment or link.
	 */
	public boolean createAnyWay;

	/********************************************************************/
	public Item(String label, IMFElement elementToRef, String tag, boolean isElementName, String img, List<ItemCommentData> comments, DocSheetKind sheetKind,
			IModelDocContext modelDocContext) {
		super(modelDocContext);
		this.label = StringUtils.defaultString(label);
		this.img = StringUtils.defaultString(img);
		this.elementToRef = elementToRef;
		this.tag = StringUtils.defaultString(tag);
		this.isElementName = isElementName;
		this.sheetKind = sheetKind;
		// Null becomes an empty list. Otherwise a copy is wrapped read-only, so later changes to
		// the caller's list do not reach this item.
		if (comments == null) {
			this.comments = Collections.emptyList();
		} else {
			this.comments = Collections.unmodifiableList(new ArrayList<ItemCommentData>(comments));
		}
	}

	/********************************************************************/
	public Item setCreateAnyWay(boolean createAnyWay) {
		this.createAnyWay = createAnyWay;
		return this;
	}

	/********************************************************************/
	protected String computeAnchorRefTemp() {
		String anchorRefTemp = null;
		if (elementToRef != null) {
			// With no fixed sheetKind, every available kind is tried in order and the first
			// non-null anchor wins; with one set, only that kind is asked. For example, kinds [A,
			// B] where only B knows the element give B's anchor.
			DocSheetKind[] kinds = modelDocContext.getAvailableDocSheetKinds();
			if (this.sheetKind != null) {
				kinds = new DocSheetKind[] { this.sheetKind };
			}
			for (DocSheetKind kind : kinds) {
				anchorRefTemp = modelDocContext.getAnchorReferenceTemp(elementToRef, kind);
				if (anchorRefTemp != null) {
					break;
				}
			}
		}
		// Null when there is no referenced element or when no kind yields an anchor.
		return anchorRefTemp;
	}
	
	protected boolean fillWithAnchorRef(Element itemElement) {
		String anchorRefTemp = computeAnchorRefTemp();
		if (anchorRefTemp != null) {
			itemElement.addAttribute("anchorRefTemp", anchorRefTemp);
			return true;
		}
		return false;
	}

	/********************************************************************/
	@Override
	public final Element createElement() {
		Element item = DocumentHelper.createElement("Item");

		// Starts from createAnyWay, so a forced item survives even if nothing below sets the flag.
		boolean something = this.createAnyWay;

		// isElementName alone does not count as content: an item with only this flag and no
		// createAnyWay renders as null.
		if (isElementName) {
			item.addAttribute("isElementName", "true");
		}
		// isEmpty is used here, so a tag of a single space still counts as content; comments, by
		// contrast, are tested with isBlank.
		if (!StringUtils.isEmpty(tag)) {
			item.addAttribute("tag", tag);
			something = true;
		}
		if (!StringUtils.isEmpty(label)) {
			item.addAttribute("label", label);
			something = true;
		}
		if (!StringUtils.isEmpty(img)) {
			item.addAttribute("img", img);
			something = true;
		}
		for (ItemCommentData comment : comments) {
			if (comment.isEmpty()) {
				continue;
			}
			something = true;
			Element commentElement = item.addElement("Comment");
			commentElement.addAttribute(ItemCommentDataType.COMMENT_TYPE_ATTR_NAME, comment.type.commentTypeValue);
			// xml:space="preserve" asks XML consumers to keep the whitespace of the comment text
			// as written.
			commentElement.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
			commentElement.setText(comment.content);
		}
		// OR-ing keeps any content found above even when no anchor is resolved.
		something |= fillWithAnchorRef(item);

		if (!something) {
			return null;
		}
		return item;
	}
}
