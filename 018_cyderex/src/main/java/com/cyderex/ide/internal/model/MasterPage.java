/*
 * Wraps a MasterPage element and offers what it contains: pages, alternatives, content units,
 * variables, condition expressions, link sequences and layout settings. It also returns the links
 * that leave or reach it. Outgoing links are its own Link, OKLink and KOLink children, while
 * incoming ones come from selectIncoming for each link kind, so the two directions use different
 * lookups.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.model.IVariable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IMasterPage}.
 */
public class MasterPage extends WebMLElement implements IMasterPage {

	public static final QName QNAME = getQName("MasterPage");

	private static final Class<IMasterPage> PUBLIC_TYPE = IMasterPage.class;

	public MasterPage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IMasterPage> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IPage> getPageList() {
		return selectElements("Page");
	}

	public List<IAlternative> getAlternativeList() {
		return selectElements("Alternative");
	}

	public List<IContentUnit> getContentUnitList() {
		// The wildcard takes every child of ContentUnits, whatever the unit's element name.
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

	/**
	 * Unit configurations, custom locations and the grid use the layout prefix; all other paths
	 * here are unprefixed children.
	 */
	public List<IUnitConfiguration> getUnitConfigurationList() {
		return selectElements("layout:UnitConfiguration");
	}

	public List<ILink> getOutgoingLinkList() {
		return selectElements("Link");
	}

	public List<IOKLink> getOutgoingOKLinkList() {
		return selectElements("OKLink");
	}

	public List<IKOLink> getOutgoingKOLinkList() {
		return selectElements("KOLink");
	}

	public List<ILink> getIncomingLinkList() {
		// Unlike outgoing links, which are read as children, incoming ones come from
		// selectIncoming, one call per link kind.
		return selectIncoming("Link");
	}

	public List<IOKLink> getIncomingOKLinkList() {
		return selectIncoming("OKLink");
	}

	public List<IKOLink> getIncomingKOLinkList() {
		return selectIncoming("KOLink");
	}

	public List<ILinkSequence> getLinkSequenceList() {
		return selectElements("LinkSequence");
	}

	public List<ICustomLinkPropagations> getCustomLinkPropagations() {
		// Returns a list of CustomLinkPropagations children, even though the method name does not
		// end in List.
		return selectElements("CustomLinkPropagations");
	}
}
