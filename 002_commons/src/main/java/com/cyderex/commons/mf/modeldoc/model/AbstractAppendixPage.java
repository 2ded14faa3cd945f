/*
 * Builds an appendix page as a tree of containers and renders it as an "AppendixPage" element. The
 * constructor takes the id from the appendix kind, asserts it is not blank, gets the container
 * from the subclass and registers anchor "AppendixPage_" plus id with the context and in the
 * container. It then adds a header holding the kind label and appendix navigation, and finally
 * calls fill for the subclass content. createAppendixContainer and fill run inside this
 * constructor, before subclass fields are initialized. createElement returns null when the
 * container renders nothing.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;

public abstract class AbstractAppendixPage extends AbstractModelDocElement {
	public static final String PREFIX_ANCHOR = "AppendixPage_";

	private final String id;
	private final AbstractContainer appendixContainer;

	protected AbstractAppendixPage(AppendixInfoKind appendixInfoKind,
			IModelDocContext modelDocContext) {
		super(modelDocContext);

		this.id = appendixInfoKind.id;

		Assert.isTrue(!StringUtils.isBlank(id), "Invalid blank id");

		appendixContainer = createAppendixContainer(modelDocContext);

		String anchorName = getAnchor();

		modelDocContext.placeAnchor(getId(), anchorName, getId());

		appendixContainer.placeAnchor(anchorName);

		Div header = appendixContainer.addDiv("Header");
		Div modelDiv = header.addDiv("Model");

		modelDiv.addItem(appendixInfoKind.label, null, null, false, null, null,
				ModelDocSheet.STANDARD_SHEET_KIND);

		appendAppendixRefs(header, modelDocContext, appendixInfoKind);

		fill(appendixContainer);
	}

	/**
	 * Adds nothing when the context has no appendix info. Otherwise it adds an "Appendix" div:
	 * first a link to the project root when a current kind is given, then one entry per kind in
	 * context order. The current kind, matched by identity, is a plain title, and every other kind
	 * is an internal link whose target is its id. With a null current kind every kind becomes a
	 * link.
	 */
	public static final void appendAppendixRefs(
			AbstractContainer abstractContainer,
			IModelDocContext modelDocContext,
			AppendixInfoKind currentAppendixInfoKind) {
		List<IModelDocContext.AppendixInfo> appendixInfoList = modelDocContext
				.getAppendixInfoList();
		if ((appendixInfoList == null) || appendixInfoList.isEmpty()) {
			return;
		}

		Div appendixDiv = abstractContainer.addDiv("Appendix");

		if (currentAppendixInfoKind != null) {
			IMFElement elementToRef = modelDocContext.getProjectRootElement();
			appendixDiv.addDiv(null).addItem(
					modelDocContext.getText(elementToRef), elementToRef, null,
					true, null, null, ModelDocSheet.STANDARD_SHEET_KIND);
		}

		for (AppendixInfoKind appendixInfoKind : modelDocContext
				.getAppendixInfoKindValues()) {
			if (appendixInfoKind == currentAppendixInfoKind) {
				appendixDiv.addDiv(null).addTitle(appendixInfoKind.label);
			} else {
				appendixDiv.addDiv(null).addCustomLinkItem(
						appendixInfoKind.label, appendixInfoKind.id,
						CustomLinkItem.LinkType.INTERNAL);
			}
		}
	}

	public final String getId() {
		return id;
	}

	public final String getAnchor() {
		return PREFIX_ANCHOR + id;
	}

	protected abstract void fill(AbstractContainer appendixContainer);

	/**
	 * Uses the name as the group title too.
	 */
	protected final Card createCard(String name,
			AbstractContainer appendixContainer, String className) {
		return createCard(name, name, appendixContainer, className);
	}

	/**
	 * Each card sits in its own "Group" div with the title above it; a blank className adds no
	 * extra class, and the card gets name as both its name and its class name.
	 */
	protected final Card createCard(String name, String title,
			AbstractContainer appendixContainer, String className) {
		Div groupDiv = appendixContainer.addDiv("Group");
		if (!StringUtils.isBlank(className)) {
			groupDiv.appendClassName(className);
		}
		groupDiv.addTitle(title);
		return groupDiv.addCard(name, name);
	}

	/**
	 * Returns null instead of an empty page when the container produced no content, so callers
	 * must handle null.
	 */
	public final Element createElement() {
		Element element = DocumentHelper.createElement("AppendixPage");
		element.addAttribute("id", this.id);

		Element containerElement = appendixContainer.createElement();
		if (containerElement != null) {
			element.add(containerElement);
		} else {
			return null;
		}

		return element;
	}

	protected abstract AppendixContainer createAppendixContainer(
			IModelDocContext modelDocContext);

	/**
	 * Renders the container's contents inside an "AppendixSection" element, or null when no child
	 * content produced an element, even though a class attribute may already have been added.
	 */
	public static abstract class AppendixContainer extends AbstractContainer {
		private String ID = "AppendixSection";

		protected AppendixContainer(IModelDocContext modelDocContext) {
			super("", modelDocContext);
		}

		public final Element createElement() {
			Element element = DocumentHelper.createElement(ID);

			boolean something = false;

			something = appendContents(element);

			if (!something) {
				return null;
			}
			return element;
		}
	}
}
