/*
 * Loads a field whose Mandatory rule holds a Selector with a KeyCondition, and checks the path
 * getSubVRulePath builds from element names at three depths.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;

import org.junit.Test;

/**
 * The help context of a rule element's property page follows the rule element and its sub-rules,
 * named by their element names.
 */
public class VRuleHelperTest {

	@Test
	public void subRulePathFollowsElementNames() throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load("<WebProject id='wp'><WebModel><SiteView id='sv1'><Page id='p1'><ContentUnits>"
				+ "<EntryUnit id='eu1'><Field id='f1'><VRules><Mandatory id='vr1'><Selector id='s1'><KeyCondition id='kc1'/></Selector>"
				+ "</Mandatory></VRules></Field></EntryUnit></ContentUnits></Page></SiteView></WebModel></WebProject>");
		IMFElement keyCondition = project.selectSingleElement("//KeyCondition");
		// The KeyCondition is loaded as a rule element, and that is the type getSubVRulePath is
		// asked about below.
		assertTrue(keyCondition instanceof IAbstractVRuleElement);
		// Element names are joined with '/' from the rule under VRules down to the given element.
		assertEquals("Mandatory/Selector/KeyCondition", VRuleHelper.getSubVRulePath(keyCondition));
		assertEquals("Mandatory", VRuleHelper.getSubVRulePath(project.selectSingleElement("//Mandatory")));
		// A Field is not inside any rule, so it gives the empty string.
		assertEquals("", VRuleHelper.getSubVRulePath(project.selectSingleElement("//Field")));
	}
}
