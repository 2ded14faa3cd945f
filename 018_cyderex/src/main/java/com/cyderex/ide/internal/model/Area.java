/*
 * Exposes a model "Area" element: its nested areas, master pages, pages, operation groups and
 * units, and layout configurations, all read as child paths. Incoming links of each kind are found
 * with selectIncoming. isDefaultArea compares this area's id with its parent's defaultArea
 * attribute.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnitConfiguration;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IArea}.
 */
public class Area extends WebMLElement implements IArea {

	public static final QName QNAME = getQName("Area");

	/**
	 * Returned by getPublicType as the interface this element is seen as.
	 */
	private static final Class<IArea> PUBLIC_TYPE = IArea.class;

	public Area(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IArea> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IArea> getAreaList() {
		return selectElements("Area");
	}

	public List<IMasterPage> getMasterPageList() {
		return selectElements("MasterPage");
	}

	public List<IPage> getPageList() {
		return selectElements("Page");
	}

	public List<IOperationGroup> getOperationGroupList() {
		return selectElements("OperationGroup");
	}

	public List<IOperationUnit> getOperationUnitList() {
		// The wildcard takes every element inside the OperationUnits container, whatever kind of
		// unit it is.
		return selectElements("OperationUnits/*");
	}

	public List<IUnitConfiguration> getUnitConfigurationList() {
		// The "layout:" prefix picks elements of the layout namespace.
		return selectElements("layout:UnitConfiguration");
	}

	public List<ILink> getIncomingLinkList() {
		// Links pointing at this area, as opposed to child links; OK and KO links are selected
		// separately below.
		return selectIncoming("Link");
	}

	public List<IOKLink> getIncomingOKLinkList() {
		return selectIncoming("OKLink");
	}

	public List<IKOLink> getIncomingKOLinkList() {
		return selectIncoming("KOLink");
	}

	public boolean isDefaultArea() {
		// True only when the parent element's defaultArea attribute holds this area's id, so for a
		// nested area the enclosing area's attribute decides.
		return ownId().equals(valueOf("../@defaultArea"));
	}
}
