/*
 * Lets a presentation name a node's coordinates, rewrite its model children and compute its
 * position from the node config.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IMFGraphNodePresentation {
	String getXQualifiedName();

	String getYQualifiedName();

	List<?> processModelChildren(List<?> modelChildren, IModelChildrenBuilderContext context);

	IMFGraphNodeConfig.GraphModelInfo getGraphModelInfo(IMFElement e, IMFGraphNodeConfig config);
}
