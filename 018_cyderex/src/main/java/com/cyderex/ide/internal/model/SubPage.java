/*
 * Wraps a layout SubPage, which holds the same kinds of children as a Page (nested pages,
 * alternatives, content units, variables, conditions, custom locations and a grid) plus further
 * sub-pages. Unlike Page, it exposes only plain outgoing Link children: there are no OK or KO
 * links, no incoming links and no unit configurations.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IVariable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISubPage}.
 */
public class SubPage extends WebMLElement implements ISubPage {

	public static final QName QNAME = getQName("layout:SubPage");

	private static final Class<ISubPage> PUBLIC_TYPE = ISubPage.class;

	public SubPage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISubPage> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IPage> getPageList() {
		return selectElements("Page");
	}

	public List<IAlternative> getAlternativeList() {
		return selectElements("Alternative");
	}

	public List<IContentUnit> getContentUnitList() {
		// The wildcard takes every child of ContentUnits, whatever its element name.
		return selectElements("ContentUnits/*");
	}

	public List<IVariable> getVariableList() {
		return selectElements("Variable");
	}

	public List<IConditionExpression> getConditionExpressionList() {
		return selectElements("ConditionExpression");
	}

	public List<ICustomLocation> getCustomLocationList() {
		return selectElements("layout:CustomLocation");
	}

	public IGrid getGrid() {
		return selectSingleElement("layout:Grid");
	}

	public List<ISubPage> getSubPageList() {
		// Only direct layout:SubPage children are returned; deeper levels are reached by calling
		// this again on each result.
		return selectElements("layout:SubPage");
	}

	public List<ILink> getOutgoingLinkList() {
		return selectElements("Link");
	}
}
