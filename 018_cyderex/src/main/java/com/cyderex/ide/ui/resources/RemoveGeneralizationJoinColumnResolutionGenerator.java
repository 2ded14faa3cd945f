/*
 * Treats the marker's own elements as the join-column containers, so the base class deletes their
 * matching db:JoinColumn children.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

public class RemoveGeneralizationJoinColumnResolutionGenerator extends
		AbstractRemoveJoinColumnResolutionGenerator {

	@Override
	protected List<IMFElement> getJoinColumnContainers() {
		// The elements are copied into a new IMFElement list to match the container type.
		List<IMFElement> elements = new ArrayList<IMFElement>();
		for (IWebMLElement elem : elems) {
			elements.add(elem);
		}
		return elements;
	}
}
