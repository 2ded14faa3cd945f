/*
 * Explorer node for the special pages of one type in a style. Pages come from StyleModel on each
 * call. When a set of page paths is given, only pages whose path, formed as "name.suffix.page", is
 * in the set are kept. getChildrenAsResources maps the same pages to files relative to the style.
 */
package com.cyderex.ide.styles.ui.viewers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;
import com.cyderex.ide.styles.internal.core.StyleModel;

/**
 * The special pages of one type in a style. When given the paths of the pages a project uses
 * ("<style>/<path>.<suffix>.page"), only those pages are children.
 */
public class StylePageGroupNode implements IStyleGroupNode {

	private final IStylePage.Type type;
	private final IStyleProject styleProject;
	private final int category;
	/**
	 * Null means no filter, so every page of the type is a child.
	 */
	private final Set<String> stylePagePaths;

	public StylePageGroupNode(IStylePage.Type type, IStyleProject styleProject, int category) {
		this(type, styleProject, category, null);
	}

	public StylePageGroupNode(IStylePage.Type type, IStyleProject styleProject, int category, Set<String> stylePagePaths) {
		this.type = type;
		this.styleProject = styleProject;
		this.category = category;
		this.stylePagePaths = stylePagePaths;
	}

	public IStylePage.Type getType() {
		return type;
	}

	public int getCategory() {
		return category;
	}

	/**
	 * For a page s/error whose type suffix is x, this gives s/error.x.page.
	 */
	private static String getPath(IStylePage page) {
		return new StringBuilder(page.getName()).append('.').append(page.getType().getSuffix()).append(".page").toString(); //$NON-NLS-1$
	}

	public Object[] getChildren() {
		List<IStylePage> pages = new ArrayList<IStylePage>();
		for (IStylePage page : StyleModel.getStylePages(styleProject, type)) {
			if (stylePagePaths == null || stylePagePaths.contains(getPath(page))) {
				pages.add(page);
			}
		}
		return pages.toArray();
	}

	/** Whether a page of the group is one of the given pages (false when none were given). */
	public boolean referenceGivenStylePages() {
		// Computes the filtered children again, so the result follows the model's current pages.
		return stylePagePaths != null && getChildren().length > 0;
	}

	public Object[] getChildrenAsResources() {
		List<Object> resources = new ArrayList<Object>();
		for (Object child : getChildren()) {
			// Drops the style name before the first '/', turning s/error.x.page into error.x.page
			// relative to the style.
			resources.add(StyleResources.get(styleProject, StringUtils.substringAfter(getPath((IStylePage) child), "/"), false)); //$NON-NLS-1$
		}
		return resources.toArray();
	}

	@Override
	public String toString() {
		return type.getLabel() + " Pages"; //$NON-NLS-1$
	}
}
