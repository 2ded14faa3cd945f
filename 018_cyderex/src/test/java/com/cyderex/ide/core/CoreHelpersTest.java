/*
 * Loads the shared web model once for the class into the static project, after registering the
 * model, and checks helper results on elements looked up by id. Every test reads the same loaded
 * project. idListsAndVisibilityConditions sets attributes on cell c1, and those stay on the shared
 * model for any later read in this class.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.ide.core.operations.OperationHelper;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the web-modelling jobs rest on: entity hierarchies and roles, the scope
 * of a unit (view, top-level page, variables, incoming links), id lists and visibility conditions.
 */
public class CoreHelpersTest {

	/**
	 * Set once by load and read by all tests.
	 */
	static IWebProject project;

	@BeforeClass
	public static void load() throws Exception {
		WebModelTest.registerModel();
		project = WebModelTest.load(WebModelTest.MODEL);
	}

	@Test
	public void entityHierarchyKeysAndRoles() {
		IEntity book = (IEntity) project.getElementById("ent2");
		// Ancestors come root first: ent1 before its sub entity ent2.
		assertEquals(Arrays.asList(project.getElementById("ent1"), book), DataModelHelper.getAncestorEntitiesAndSelf(book));
		// keys come from the root of the hierarchy, attributes are inherited root first
		assertEquals(Arrays.asList(project.getElementById("att1")), DataModelHelper.getKeyAttributes(book));
		assertEquals(Arrays.asList("att1", "att2", "att3"), ids(book.getAllAttributeList()));
		// role 1 of Category -> Product reaches Book through its super entity
		IRelationshipRole role1 = (IRelationshipRole) project.getElementById("rr1");
		assertEquals(Arrays.asList(role1), DataModelHelper.getAllIncomingRelationshipRoles(book));
		assertSame(project.getElementById("rr2"), DataModelHelper.getInverseRole(role1));
		assertSame(project.getElementById("ent3"), DataModelHelper.getSourceEntity(role1));
		// Only the sizes are compared, so the order of the sub entities of ent1 is not checked.
		// Two means ent1 and ent2.
		assertEquals(Arrays.asList(book, project.getElementById("ent1")).size(),
				DataModelHelper.getSubEntitiesAndSelf((IEntity) project.getElementById("ent1")).size());
	}

	/**
	 * Collects each element's id attribute in list order, so that element lists can be compared as
	 * string lists.
	 */
	static java.util.List<String> ids(java.util.List<? extends com.cyderex.commons.mf.IMFElement> elems) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (com.cyderex.commons.mf.IMFElement e : elems) {
			ids.add(e.valueOf("@id"));
		}
		return ids;
	}

	@Test
	public void derivationQueries() throws Exception {
		IAttribute next = (IAttribute) project.getElementById("att3");
		// The stored query, att1 + 1 as read below, is shown with attribute names, so att1 appears
		// as oid.
		assertEquals("oid + 1", DerivationPlugin.getUserFriendlyDerivationQuery(next));
		assertEquals(Arrays.asList("att1"), DerivationPlugin.getDependencies(next));
		// The result type follows the operators: + with the integer 1 gives integer, * with 1.5
		// gives float, and || gives string.
		assertEquals("integer", DerivationPlugin.getDerivedAttributeType(next, "att1 + 1"));
		assertEquals("float", DerivationPlugin.getDerivedAttributeType(next, "att1 * 1.5"));
		assertEquals("string", DerivationPlugin.getDerivedAttributeType(next, "att1 || 'x'"));
		assertEquals("att1 + 1", DataModelHelper.removeQueryPrefix(next.valueOf("@derivationQuery")));
	}

	@Test
	public void attributesReachedThroughRoles() {
		IEntity category = (IEntity) project.getElementById("ent3");
		// The container for ent3 lists roles as children, and each role lists the attributes
		// reached through it. rr1 is the first role.
		NavigationHelper.INavigatedAttributeInfo role = NavigationHelper.NavigatedAttributeInfo
				.getNavigatedAttributeInfoContainer(category, false, true, true).getChildren().get(0);
		NavigationHelper.NavigatedAttributeInfo oid = (NavigationHelper.NavigatedAttributeInfo) role.getChildren().get(0);
		// A reached attribute's id is the role id, a dot and the attribute id.
		assertEquals("rr1.att1", oid.getId());
		assertTrue(oid.isImported());
		// a role to many offers the aggregates of a number
		assertEquals(5, oid.availableAggregates.length);
		// An aggregate expression is parsed back into its aggregate and the plain attribute id,
		// without the role.
		NavigationHelper.NavigatedAttributeInfo sum = NavigationHelper.NavigatedAttributeInfo.getNavigatedAttributeInfo(
				project, "sum(rr1.att1)", category, true);
		assertSame(NavigationHelper.Aggregate.SUM, sum.getAggregate());
		assertEquals("att1", sum.attributeId);
		// From ent1, the same path rr1.att1 does not resolve, and the result is null.
		assertNull(NavigationHelper.NavigatedAttributeInfo.getNavigatedAttributeInfo(project, "rr1.att1",
				(IEntity) project.getElementById("ent1"), true));
	}

	@Test
	public void scopeOfAUnit() {
		MFElement sortAttribute = (MFElement) project.getElementById("sa1");
		assertSame(project.getElementById("sv1"), WebModelHelper.getTopLevelWebView(sortAttribute));
		assertSame(project.getElementById("page1"), WebModelHelper.getTopLevelAbstractPage(sortAttribute));
		assertEquals(Arrays.asList(project.getElementById("var1")),
				WebModelHelper.getAvailableBooleanVariables(project.getElementById("iu1")));
		assertEquals(Arrays.asList(project.getElementById("ln1")),
				WebModelHelper.getIncomingLinks(project.getElementById("dau1"), true, false, false));
		assertTrue(WebModelHelper.getIncomingLinks(project.getElementById("dau1"), false, true, true).isEmpty());
		// The text is split at '(', ')', '.' and space, and the listed word sum is dropped, so
		// sum(a.b) c gives a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), WebModelHelper.getIdRefList("sum(a.b) c", "(). ", new String[] { "sum" }));
	}

	@Test
	public void idListsAndVisibilityConditions() {
		MFElement cell = (MFElement) project.getElementById("c1");
		cell.setAttribute("linkOrder", "l1 l2");
		// With true, an id not yet in the list is appended, and an id already present leaves the
		// list unchanged.
		assertEquals("l1 l2 l3", OperationHelper.getNewOrderAttribute(cell, "linkOrder", "l3", true));
		assertEquals("l1 l2", OperationHelper.getNewOrderAttribute(cell, "linkOrder", "l2", true));
		// With false the id is removed. Each call starts again from the stored l1 l2, because none
		// writes its result back: l1 l2 without l1 gives l2.
		assertEquals("l2", OperationHelper.getNewOrderAttribute(cell, "linkOrder", "l1", false));
		assertFalse(VisibilityConditionTypes.hasDefinedVisibilityConditions(cell));
		// Setting the CELL condition's attribute name with Variable appended to var1 is enough for
		// the cell to count as having a condition.
		cell.setAttribute(VisibilityConditionTypes.Type.CELL.attrName + "Variable", "var1");
		assertTrue(VisibilityConditionTypes.hasDefinedVisibilityConditions(cell));
	}
}
