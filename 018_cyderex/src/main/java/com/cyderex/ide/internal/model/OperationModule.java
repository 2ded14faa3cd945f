/*
 * Wraps an OperationModule element with the same accessors and child paths as HybridModule. It
 * offers pages, alternatives, variables, condition expressions, areas, master pages, operation
 * groups, layout elements, and the content and operation units held in container children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IVariable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IOperationModule}.
 */
public class OperationModule extends WebMLElement implements IOperationModule {

	public static final QName QNAME = getQName("OperationModule");

	private static final Class<IOperationModule> PUBLIC_TYPE = IOperationModule.class;

	public OperationModule(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IOperationModule> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IPage> getPageList() {
		return selectElements("Page");
	}

	public List<IAlternative> getAlternativeList() {
		return selectElements("Alternative");
	}

	public List<IContentUnit> getContentUnitList() {
		// The wildcard returns every child of ContentUnits regardless of element name; units
		// outside that container are not included.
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
		// A single layout:Grid child is read, while custom locations come back as a list.
		return selectSingleElement("layout:Grid");
	}

	public List<IOperationGroup> getOperationGroupList() {
		return selectElements("OperationGroup");
	}

	public List<IOperationUnit> getOperationUnitList() {
		// Only units in the module's own OperationUnits container appear; units inside operation
		// groups are reached through getOperationGroupList and each group's getOperationUnitList.
		return selectElements("OperationUnits/*");
	}

	public List<IArea> getAreaList() {
		return selectElements("Area");
	}

	public List<IMasterPage> getMasterPageList() {
		return selectElements("MasterPage");
	}
}
