/*
 * Default presentation whose processModelChildren hands back the same children list unchanged.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.List;

public abstract class AbstractTreeNodePresentation implements IMFTreeNodePresentation {

	@Override
	public List<?> processModelChildren(List<?> children) {
		return children;
	}

}
