/*
 * Loads a project whose page and its contents carry path ids rooted at sv2 while they sit in site
 * view sv1. It checks which ids the checker flags and which id it expects, then aligns them and
 * checks every referencing attribute. checkSyntaxId only reports, while fixSyntaxId changes the
 * model in place; a second check afterwards finds nothing.
 */
package com.cyderex.ide.model;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Path ids follow the model's structure ("sv1#page1#iu1"): the check finds those that don't, and
 * the alignment renames them and every reference to them, lists and paths included.
 */
public class MultiFileProjectCheckerTest {

	@Test
	public void misalignedIdsAreFoundAndFixedWithTheirReferences() throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load("<WebProject id='wp'><DataModel><Entity id='ent1'><Attribute id='ent1#att1'/>"
				+ "</Entity></DataModel><WebModel><SiteView id='sv1' homePage='sv2#page1'><Page id='sv2#page1'><Variable id='var1'/>"
				+ "<ContentUnits><IndexUnit id='sv2#page1#iu1' entity='ent1' displayAttributes='ent1#att1'>"
				+ "<Link id='sv2#page1#iu1#ln1' to='sv2#page1#dau1'/></IndexUnit><DataUnit id='sv2#page1#dau1' entity='ent1'/>"
				+ "</ContentUnits></Page></SiteView></WebModel></WebProject>");

		// the page was moved from sv2: its path and those under it are stale; plain ids stand for themselves
		MultiFileProjectChecker.CheckInfo info = MultiFileProjectChecker.checkSyntaxId(project);
		Set<String> invalid = new HashSet<String>();
		for (IMFElement e : info.getInvalidElements()) {
			invalid.add(e.valueOf("@id"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("sv2#page1", "sv2#page1#iu1", "sv2#page1#iu1#ln1", "sv2#page1#dau1")),
				invalid);
		// The expected id joins the ids of the link's ancestors and its own last segment with #,
		// giving sv1, page1, iu1 and ln1.
		assertEquals("sv1#page1#iu1#ln1", info.getExpectedId(project.selectSingleElement("//Link")));

		MultiFileProjectConverterHelper.fixSyntaxId(project, null, false, false, null);
		// The homePage attribute and the link's to attribute follow the renamed ids. The data
		// model reference ent1#att1 was never flagged and is left as is, and the plain id var1 is
		// not rewritten.
		assertEquals("sv1#page1", project.selectSingleElement("//SiteView").valueOf("@homePage"));
		assertEquals("sv1#page1#dau1", project.selectSingleElement("//Link").valueOf("@to"));
		assertEquals("ent1#att1", project.selectSingleElement("//IndexUnit").valueOf("@displayAttributes"));
		assertNotNull(project.getElementById("sv1#page1#iu1"));
		assertNotNull(project.getElementById("var1"));
		assertTrue(MultiFileProjectChecker.checkSyntaxId(project).getInvalidElements().isEmpty());
	}
}
