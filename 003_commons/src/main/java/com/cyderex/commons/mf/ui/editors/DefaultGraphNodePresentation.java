package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A default node graph presentation.
 */
public class DefaultGraphNodePresentation implements IMFGraphNodePresentation {

	/**
	 * An empty name is stored as null. A blank name such as " " is kept as is.
	 */
	private final String xQualifiedName;
	private final String yQualifiedName;

	/**
	 * A new presentation associated to two qualified names for extracting the position of the presented node. Empty
	 * names are stored as null.
	 * @param xQualifiedName The qualified name for extracting the X coordinate.
	 * @param yQualifiedName The qualified name for extracting the Y coordinate.
	 */
	public DefaultGraphNodePresentation(String xQualifiedName, String yQualifiedName) {
		this.xQualifiedName = Strings.emptyToNull(xQualifiedName);
		this.yQualifiedName = Strings.emptyToNull(yQualifiedName);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFGraphNodePresentation#processModelChildren(java.util.List,
	 *      com.cyderex.commons.mf.ui.editors.IModelChildrenBuilderContext)
	 */
	@Override
	public List<?> processModelChildren(List<?> children, IModelChildrenBuilderContext context) {
		return children;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFGraphNodePresentation#getXQualifiedName()
	 */
	@Override
	public final String getXQualifiedName() {
		return xQualifiedName;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFGraphNodePresentation#getYQualifiedName()
	 */
	@Override
	public final String getYQualifiedName() {
		return yQualifiedName;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFGraphNodePresentation#getGraphModelInfo(com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig)
	 */
	@Override
	public IMFGraphNodeConfig.GraphModelInfo getGraphModelInfo(IMFElement model, IMFGraphNodeConfig nodeConfig) {
		// The position is read with the node config's names, not with the names stored in this
		// presentation.
		String localXQualifiedName = nodeConfig.getXQName();
		String localYQualifiedName = nodeConfig.getYQName();
		// If either name is null, empty or blank, no position is given, and the result is null.
		if (StringUtils.isBlank(localXQualifiedName) || StringUtils.isBlank(localYQualifiedName)) {
			return null;
		} else {
			// Each name is read as an attribute XPath, so "x" becomes "@x".
			return new IMFGraphNodeConfig.GraphModelInfo(model.numberValueOf('@' + localXQualifiedName).intValue(),
					model.numberValueOf('@' + localYQualifiedName).intValue());
		}
	}
}
