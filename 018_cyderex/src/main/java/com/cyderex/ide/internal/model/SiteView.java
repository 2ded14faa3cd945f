/*
 * Wraps a SiteView element and lists its areas, master pages, pages, operation groups, operation
 * units, unit configurations and ports, each from direct children only. Pages kept inside an Area
 * are therefore not in getPageList and must be reached through getAreaList.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IUnitConfiguration;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISiteView}.
 */
public class SiteView extends WebMLElement implements ISiteView {

	public static final QName QNAME = getQName("SiteView");

	private static final Class<ISiteView> PUBLIC_TYPE = ISiteView.class;

	public SiteView(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISiteView> getPublicType() {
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
		return selectElements("OperationUnits/*");
	}

	public List<IUnitConfiguration> getUnitConfigurationList() {
		return selectElements("layout:UnitConfiguration");
	}

	public List<IPort> getPortList() {
		return selectElements("Port");
	}

	public boolean isHomeSiteView() {
		// The absolute path reads homeSiteView from the document's WebProject/WebModel element, so
		// the answer does not depend on where this view sits. It is true only for the view whose
		// id equals that attribute.
		return ownId().equals(valueOf("/WebProject/WebModel/@homeSiteView"));
	}
}
