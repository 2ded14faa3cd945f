/*
 * Indexes, once at construction, every custom link propagation element of a web project by the
 * page that directly contains it. The map that results is read-only and never changes after the
 * constructor returns, so callers can share it.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The custom propagation rules of a web project, by page: every page that declares custom link
 * propagations, with its rules.
 */
public final class CustomPropagationRulesManager {

	private final Map<IPage, Set<ICustomLinkPropagations>> customLinkPropagationsMap;

	public CustomPropagationRulesManager(IWebProject webProject) {
		Map<IPage, Set<ICustomLinkPropagations>> map = new HashMap<IPage, Set<ICustomLinkPropagations>>();
		// Matches at any depth. An element whose direct parent is not a page is skipped.
		for (IMFElement element : webProject.selectElements(".//" + ICustomLinkPropagations.QUALIFIED_NAME)) { //$NON-NLS-1$
			IMFElement page = element.getParentElement();
			if (page instanceof IPage && element instanceof ICustomLinkPropagations) {
				Set<ICustomLinkPropagations> set = map.get(page);
				if (set == null) {
					// A LinkedHashSet keeps each page's rules in the order selectElements returned
					// them and drops duplicates.
					set = new LinkedHashSet<ICustomLinkPropagations>();
					map.put((IPage) page, set);
				}
				set.add((ICustomLinkPropagations) element);
			}
		}
		// Pages without rules are absent from the map, so get returns null for them.
		this.customLinkPropagationsMap = Collections.unmodifiableMap(map);
	}

	public Map<IPage, Set<ICustomLinkPropagations>> getCustomLinkPropagationsMap() {
		return customLinkPropagationsMap;
	}
}
