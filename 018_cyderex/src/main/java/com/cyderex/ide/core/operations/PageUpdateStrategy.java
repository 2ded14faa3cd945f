/*
 * Gathers the input parameters of all content units of a page into one ordered set. It reuses the
 * parameter lookup and the ParameterInfo type of VariableUpdateStrategy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IContentUnit;

import java.util.LinkedHashSet;
import java.util.Set;

import org.dom4j.Element;

/**
 * The parameters a page's URL can carry (its URL fragment): the input parameters of the page's
 * content units that coupling shows.
 */
public final class PageUpdateStrategy {

	private PageUpdateStrategy() {
	}

	/** The input parameters of the page's content units, in unit order, each name once. */
	public static Set<VariableUpdateStrategy.ParameterInfo> getParameterInfoList(IAbstractPage page, IMFRootElement rootElement) {
		// A LinkedHashSet keeps first-seen order, and ParameterInfo equality goes by name alone.
		// So a parameter whose name was already seen is dropped: units A(oid, name) and B(oid)
		// give [oid, name].
		Set<VariableUpdateStrategy.ParameterInfo> infos = new LinkedHashSet<VariableUpdateStrategy.ParameterInfo>();
		for (IContentUnit unit : page.getContentUnitList()) {
			for (Element parameter : VariableUpdateStrategy.getParameters(unit, true)) {
				// A unit whose parameters cannot be computed adds nothing, since getParameters
				// logs the error and returns an empty list.
				infos.add(new VariableUpdateStrategy.ParameterInfo(parameter));
			}
		}
		return infos;
	}
}
