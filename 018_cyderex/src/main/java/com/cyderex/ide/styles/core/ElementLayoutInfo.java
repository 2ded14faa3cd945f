/*
 * Holds one layout assignment being edited: type, unit type, own and inherited paths, and a list
 * of parameter entries. The first constructor loads the stored parameters. setLayoutPath then
 * resolves the template in effect through the style model, reads it and appends each declared
 * parameter name not yet present, with an empty value. The copy constructor copies each parameter
 * entry, so a copy and its source compare equal until either is edited.
 */
package com.cyderex.ide.styles.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.styles.StylesPlugin;

/**
 * The layout of one type set on a web model element (or a unit configuration): its path, the
 * inherited path, and its parameters: the stored ones, then those the layout template declares with
 * <wr:LayoutParameter name="…"/> that are not stored, with no value.
 */
public class ElementLayoutInfo {

	/**
	 * Matches each LayoutParameter tag whatever its attributes. PARAM_NAME_PATTERN then takes the
	 * first name attribute inside the tag, matching lazily up to the next quote.
	 */
	private static final Pattern PARAM_TAG_PATTERN = Pattern.compile("<wr:LayoutParameter[^>]*>"); //$NON-NLS-1$
	private static final Pattern PARAM_NAME_PATTERN = Pattern.compile("name=\"(.*?)\""); //$NON-NLS-1$

	private final IElementLayout.Type layoutType;
	private final String unitType;
	private String layoutPath = ""; //$NON-NLS-1$
	private String inheritedLayoutPath = ""; //$NON-NLS-1$
	private final List<LayoutParameterInfo> layoutParameters = new ArrayList<LayoutParameterInfo>();

	public ElementLayoutInfo(IElementLayout.Type layoutType, String unitType, List<Pair<String, String>> storedParamNamesValues) {
		this.layoutType = layoutType;
		this.unitType = unitType;
		for (Pair<String, String> param : storedParamNamesValues) {
			layoutParameters.add(new LayoutParameterInfo(param.first, param.second));
		}
	}

	public ElementLayoutInfo(ElementLayoutInfo info) {
		this.layoutType = info.layoutType;
		this.unitType = info.unitType;
		this.layoutPath = info.layoutPath;
		this.inheritedLayoutPath = info.inheritedLayoutPath;
		for (LayoutParameterInfo param : info.layoutParameters) {
			layoutParameters.add(new LayoutParameterInfo(param));
		}
	}

	/** Sets the paths and adds the parameters declared by the template the element uses. */
	public void setLayoutPath(String layoutPath, String inheritedLayoutPath, IProject[] referencedProjects) {
		this.layoutPath = StringUtils.defaultString(layoutPath);
		this.inheritedLayoutPath = StringUtils.defaultString(inheritedLayoutPath);
		// The own path wins. When it is blank the inherited path picks the template to read: own
		// path blank, inherited Default/main reads Default/main.
		String path = StringUtils.isBlank(this.layoutPath) ? this.inheritedLayoutPath : this.layoutPath;
		// With no type, no path or no model, no declared parameters are added, but the paths are
		// still stored.
		if (layoutType == null || StringUtils.isBlank(path) || StylesPlugin.getStyleModel() == null) {
			return;
		}
		// Unit layouts are looked up by unit type and name, all others by name and type.
		IElementLayout layout = layoutType == IElementLayout.Type.UNIT
				? StylesPlugin.getStyleModel().getUnitLayout(unitType, path, referencedProjects)
				: StylesPlugin.getStyleModel().getElementLayout(path, layoutType, referencedProjects);
		// A workspace style gives an IFile, turned into its local file; an installed style gives a
		// File directly.
		File file = layout == null ? null
				: layout.getWorkspaceFile() != null ? layout.getWorkspaceFile().getLocation().toFile() : layout.getFileSystemFile();
		if (file == null || !file.isFile()) {
			return;
		}
		String content;
		try {
			// If the template cannot be read, only the stored parameters remain.
			content = FileUtils.readFileToString(file);
		} catch (IOException e) {
			return;
		}
		Matcher matcher = PARAM_TAG_PATTERN.matcher(content);
		while (matcher.find()) {
			Matcher name = PARAM_NAME_PATTERN.matcher(matcher.group());
			// A name already present, stored or declared earlier, is skipped, so a repeated call
			// adds no duplicates. Parameters added for a previous template are never removed.
			if (name.find() && getParameter(name.group(1)) == null) {
				layoutParameters.add(new LayoutParameterInfo(name.group(1), "")); //$NON-NLS-1$
			}
		}
	}

	private LayoutParameterInfo getParameter(String name) {
		for (LayoutParameterInfo param : layoutParameters) {
			if (param.getName().equals(name)) {
				return param;
			}
		}
		return null;
	}

	public String getLayoutPath() {
		return layoutPath;
	}

	public String getInheritedLayoutPath() {
		return inheritedLayoutPath;
	}

	public IElementLayout.Type getLayoutType() {
		return layoutType;
	}

	public List<LayoutParameterInfo> getLayoutParameters() {
		return layoutParameters;
	}

	/** No path of its own and no parameter value to keep. */
	public boolean isEmpty() {
		// Only the own path counts, so an inherited path alone still leaves the info empty.
		// Removed entries and empty values keep nothing.
		if (!StringUtils.isEmpty(layoutPath)) {
			return false;
		}
		for (LayoutParameterInfo param : layoutParameters) {
			if (!param.isRemoved() && !StringUtils.isEmpty(param.getValue())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementLayoutInfo)) {
			return false;
		}
		ElementLayoutInfo other = (ElementLayoutInfo) obj;
		// The inherited path and unit type are left out. List equality depends on order, so the
		// same parameters in another order are not equal.
		return ObjectUtils.equals(layoutType, other.layoutType) && layoutPath.equals(other.layoutPath)
				&& layoutParameters.equals(other.layoutParameters);
	}

	@Override
	public int hashCode() {
		// Hashes a subset of what equals compares, so equal infos always share a hash.
		return layoutPath.hashCode() ^ layoutParameters.hashCode();
	}
}
