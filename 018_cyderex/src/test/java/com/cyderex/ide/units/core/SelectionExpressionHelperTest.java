/*
 * Loads a data unit whose selector has one key condition and one attributes condition, and checks
 * which condition expressions SelectionExpressionHelper accepts for that selector.
 */
package com.cyderex.ide.units.core;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;

import org.junit.Test;

/**
 * A selector's condition expression, as the selector's property sheet checks it before it is
 * stored: condition ids of the selector joined by AND and OR, with balanced brackets.
 */
public class SelectionExpressionHelperTest {

	@Test
	public void anExpressionIsValidOnlyWithOperatorsAndBracketsInPlace() throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load("<WebProject id='wp'><WebModel><SiteView id='sv1'><Page id='p1'><ContentUnits>"
				+ "<DataUnit id='dau1'><Selector id='su1'><KeyCondition id='kc1'/><AttributesCondition id='ac1'/></Selector>"
				+ "</DataUnit></ContentUnits></Page></SiteView></WebModel></WebProject>");
		// kc1 and ac1 are the ids of this selector's conditions, and they are the operands the
		// expressions use.
		IMFElement selector = project.getElementById("su1");
		// NOT may stand directly before a bracket, and brackets may group an OR under an AND.
		assertTrue(SelectionExpressionHelper.isValidExpression(selector, "(kc1 OR ac1) AND NOT(kc1)"));
		// an operator first, and a closing bracket before its opening one
		assertFalse(SelectionExpressionHelper.isValidExpression(selector, "AND kc1"));
		// There is one bracket of each kind here, so a count alone would pass; it is the closing
		// bracket coming first that makes the expression invalid.
		assertFalse(SelectionExpressionHelper.isValidExpression(selector, "kc1 ) AND ( ac1"));
	}
}
