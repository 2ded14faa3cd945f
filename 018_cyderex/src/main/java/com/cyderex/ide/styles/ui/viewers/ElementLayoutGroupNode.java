/*
 * Explorer node for the layouts of one type in a style. Children are rebuilt from StyleModel on
 * each call and passed through accepts: all are kept when unfiltered, and only listed template
 * paths are kept when filtered. For unit layouts there is one ElementUnitLayoutGroupNode per
 * unit-type folder that has accepted layouts, and that node applies its parent's filter with the
 * unit path form. getChildrenAsResources maps the same children to files or folders.
 */
package com.cyderex.ide.styles.ui.viewers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.IStyleUnitType;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;
import com.cyderex.ide.styles.internal.core.StyleModel;

/**
 * The layouts of one type in a style. Unit layouts are grouped by unit type. When filtered, only
 * the layouts whose template path ("<style>/<path>.<suffix>.template", unit layouts
 * "<style>/<unit type>/<name>.unit.template") is in the given set are children.
 */
public class ElementLayoutGroupNode implements IStyleGroupNode {

	/**
	 * The unit layouts of one unit type (the folder Units/<unit type>) in a style.
	 */
	public static class ElementUnitLayoutGroupNode implements IStyleUnitType {

		/**
		 * Public so that getChildrenAsResources can build the unit folder path "Units/<unitName>".
		 */
		public final String unitName;
		private final ElementLayoutGroupNode parent;

		ElementUnitLayoutGroupNode(ElementLayoutGroupNode parent, String unitName) {
			this.parent = parent;
			this.unitName = unitName;
		}

		public List<IElementLayout> getUnitLayouts() {
			List<IElementLayout> layouts = new ArrayList<IElementLayout>();
			for (IElementLayout layout : StyleModel.getUnitLayouts(parent.styleProject, unitName)) {
				// Builds the template path from the style name, unit type and the layout name
				// after its first '/'. For style s, unit Grid and layout s/Simple this gives
				// s/Grid/Simple.unit.template.
				if (parent.accepts(new StringBuilder(parent.styleProject.getName()).append('/').append(unitName).append('/')
						.append(StringUtils.substringAfter(layout.getName(), "/")).append(".unit.template").toString())) { //$NON-NLS-1$ //$NON-NLS-2$
					layouts.add(layout);
				}
			}
			return layouts;
		}

		public Object[] getChildren() {
			return getUnitLayouts().toArray();
		}

		@Override
		public String toString() {
			return unitName;
		}
	}

	private final IElementLayout.Type type;
	private final IStyleProject styleProject;
	private final int category;
	private final Set<String> templatePaths;
	private final boolean filtered;

	public ElementLayoutGroupNode(IElementLayout.Type type, IStyleProject styleProject, int category, Set<String> templatePaths,
			boolean filtered) {
		this.type = type;
		this.styleProject = styleProject;
		this.category = category;
		this.templatePaths = templatePaths;
		this.filtered = filtered;
	}

	/**
	 * Unfiltered accepts everything. Filtered with a null set accepts nothing.
	 */
	private boolean accepts(String templatePath) {
		return !filtered || (templatePaths != null && templatePaths.contains(templatePath));
	}

	public IElementLayout.Type getType() {
		return type;
	}

	public int getCategory() {
		return category;
	}

	/** The layouts of the group; for unit layouts, one node per unit type that has some. */
	public Object[] getChildren() {
		List<Object> children = new ArrayList<Object>();
		if (type == IElementLayout.Type.UNIT) {
			// Each unit-type directory becomes a node, but only if at least one of its layouts
			// passes the filter; this lists its layouts once now and again whenever its children
			// are asked for.
			for (File unitDir : StyleModel.getUnitTypeDirectories(styleProject)) {
				ElementUnitLayoutGroupNode unitNode = new ElementUnitLayoutGroupNode(this, unitDir.getName());
				if (!unitNode.getUnitLayouts().isEmpty()) {
					children.add(unitNode);
				}
			}
		} else {
			for (IElementLayout layout : StyleModel.getElementLayouts(styleProject, type)) {
				// For a layout named s/Main whose type suffix is field, the path tested is
				// s/Main.field.template.
				if (accepts(new StringBuilder(layout.getName()).append('.').append(type.getSuffix()).append(".template").toString())) { //$NON-NLS-1$
					children.add(layout);
				}
			}
		}
		return children.toArray();
	}

	/** The templates of the group; for unit layouts, the folders of the unit types. */
	public Object[] getChildrenAsResources() {
		List<Object> resources = new ArrayList<Object>();
		for (Object child : getChildren()) {
			if (child instanceof ElementUnitLayoutGroupNode) {
				// A unit type maps to its folder under Units, as a folder resource.
				resources.add(StyleResources.get(styleProject, "Units/" + ((ElementUnitLayoutGroupNode) child).unitName, true)); //$NON-NLS-1$
			} else {
				IElementLayout layout = (IElementLayout) child;
				// Uses the workspace file when there is one, otherwise the file-system file,
				// matching StyleResources' split.
				resources.add(layout.getWorkspaceFile() != null ? layout.getWorkspaceFile() : layout.getFileSystemFile());
			}
		}
		return resources.toArray();
	}

	@Override
	public String toString() {
		return type.getLabel() + " Layouts"; //$NON-NLS-1$
	}
}
