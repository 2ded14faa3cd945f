/*
 * Explorer node for a style's helper templates. It lists the style's .template files through
 * StyleModel and drops any whose name ends with a layout type's suffix plus .template. What
 * remains is mapped to style resources, and those are both the children and the resources.
 */
package com.cyderex.ide.styles.ui.viewers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;
import com.cyderex.ide.styles.internal.core.StyleModel;

/**
 * The helper templates of a style: the .template files (outside the Units folder) that are no
 * layout of any type.
 */
public class HelpersGroupNode implements IStyleGroupNode {

	private final IStyleProject styleProject;
	private final int category;

	public HelpersGroupNode(IStyleProject styleProject, int category) {
		this.styleProject = styleProject;
		this.category = category;
	}

	public int getCategory() {
		return category;
	}

	public Object[] getChildren() {
		List<Object> helpers = new ArrayList<Object>();
		// The file paths come from StyleModel.listFiles, given the style's directory, an empty
		// string and the .template suffix.
		for (String path : StyleModel.listFiles(new File(styleProject.getAbsolutePath()), "", ".template")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (!isLayout(path)) {
				helpers.add(StyleResources.get(styleProject, path, false));
			}
		}
		return helpers.toArray();
	}

	private static boolean isLayout(String path) {
		for (IElementLayout.Type type : IElementLayout.Type.values()) {
			// A path is a layout when it ends with '.', some type's suffix and .template. For a
			// suffix of field, a/b.field.template is a layout, while a/b.template is a helper.
			if (path.endsWith('.' + type.getSuffix() + ".template")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * The children are already style resources, so no mapping is needed.
	 */
	public Object[] getChildrenAsResources() {
		return getChildren();
	}

	@Override
	public String toString() {
		return "Helpers"; //$NON-NLS-1$
	}
}
