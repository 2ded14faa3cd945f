/*
 * Loads a small site view and checks LinkHelper.isIntraPage on one link that stays in its
 * top-level page and one that leaves it.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.*;

import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;

import org.junit.Test;

/**
 * A link is intra-page when its source and target lie in the same top-level page: a link into a
 * unit of a sub-page is, a link into another page is not.
 */
public class LinkHelperTest {

	@Test
	public void intraPageLinksStayInTheirTopLevelPage() throws Exception {
		WebModelTest.registerModel();
		// ln1 goes from du1 in p1 to du2 in p1b, a page nested inside p1. ln2 goes to du3 in the
		// separate page p2.
		IWebProject project = WebModelTest.load("<WebProject id='wp'><WebModel><SiteView id='sv1'>"
				+ "<Page id='p1'><ContentUnits><DataUnit id='du1'><Link id='ln1' to='du2'/><Link id='ln2' to='du3'/></DataUnit>"
				+ "</ContentUnits><Page id='p1b'><ContentUnits><DataUnit id='du2'/></ContentUnits></Page></Page>"
				+ "<Page id='p2'><ContentUnits><DataUnit id='du3'/></ContentUnits></Page></SiteView></WebModel></WebProject>");
		// Both ends of ln1 have top-level page p1.
		assertTrue(LinkHelper.isIntraPage((IGenericLink) project.getElementById("ln1")));
		assertFalse(LinkHelper.isIntraPage((IGenericLink) project.getElementById("ln2")));
	}
}
