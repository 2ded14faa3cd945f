/*
 * Drives PageFormatter over a page with two content units joined by one intra-page link, then
 * reads back the layout nodes it fills in. format builds the model from the given gr:x/gr:y
 * attributes, overrides getFigure so that every unit gets a 100 x 40 figure at its model position,
 * and runs performLayout on the page. topLeft then turns a node's centre back into a top-left
 * corner. The nodes map is shared by the formatter and the assertions, so format must run before
 * topLeft.
 */
package com.cyderex.ide.ui.formatter;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelInitializer;
import com.cyderex.ide.model.WebModelTest;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.Test;

/**
 * Auto-format of a page. Units joined by an intra-page link are aligned on the nearer axis
 * and pushed apart when they overlap; the page is then shifted out of negative coordinates.
 */
public class PageFormatterTest {

	/**
	 * performLayout fills this with one Node per element it lays out; the edge map passed beside
	 * it is never read back.
	 */
	private final Map<IMFElement, Node> nodes = new HashMap<IMFElement, Node>();

	private IWebProject format(String sourceXY, String targetXY) throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load("<WebProject id='wp' xmlns:gr='" + WebMLModelInitializer.GRAPH_NS + "'>"
				+ "<WebModel><SiteView id='sv1' homePage='page1'><Page id='page1'><ContentUnits>"
				+ "<IndexUnit id='iu1' entity='ent1' " + sourceXY + "><Link id='ln1' to='dau1' type='normal'/></IndexUnit>"
				+ "<DataUnit id='dau1' entity='ent1' " + targetXY + "/></ContentUnits></Page></SiteView></WebModel></WebProject>");
		// unit figures of 100 x 40 where the model places them (the editor's figures in the IDE)
		new PageFormatter(nodes, new HashMap<IMFElement, Edge>()) {
			@Override
			protected IFigure getFigure(IMFElement element) {
				Figure figure = new Figure();
				figure.setBounds(new Rectangle(Integer.parseInt(element.valueOf("@gr:x")),
						Integer.parseInt(element.valueOf("@gr:y")), 100, 40));
				return figure;
			}
		}.performLayout(project.getElementById("page1"));
		return project;
	}

	/**
	 * A Node holds its centre, so half the size is taken off: a 100 x 40 unit centred at (150,
	 * 220) has its top-left corner at (100, 200).
	 */
	private int[] topLeft(IWebProject project, String id) {
		Node node = nodes.get(project.getElementById(id));
		return new int[] { node.x - node.width / 2, node.y - node.height / 2 };
	}

	@Test
	public void theTargetIsAlignedOnTheNearAxis() throws Exception {
		// The target is 30 to the right of the source and 60 below it; the horizontal gap is the
		// smaller one, so the target takes the source's x and keeps its own y.
		IWebProject project = format("gr:x='100' gr:y='200'", "gr:x='130' gr:y='260'");
		assertArrayEquals(new int[] { 100, 200 }, topLeft(project, "iu1"));
		assertArrayEquals(new int[] { 100, 260 }, topLeft(project, "dau1"));
	}

	@Test
	public void overlappingUnitsArePushedApartAndOutOfNegativeCoordinates() throws Exception {
		// same column, 20 apart: the target is put on the source's row, then moved 120 to the left
		// (half widths + 20), which puts its left edge at -20: both move 20 to the right
		IWebProject project = format("gr:x='100' gr:y='200'", "gr:x='100' gr:y='220'");
		assertArrayEquals(new int[] { 120, 200 }, topLeft(project, "iu1"));
		assertArrayEquals(new int[] { 0, 200 }, topLeft(project, "dau1"));
	}

	@Test
	public void unitsFarApartStayWhereTheyAre() throws Exception {
		// With gaps of 300 and 200, the target is neither aligned nor pushed, so its corner stays
		// at (400, 300).
		IWebProject project = format("gr:x='100' gr:y='100'", "gr:x='400' gr:y='300'");
		assertArrayEquals(new int[] { 400, 300 }, topLeft(project, "dau1"));
	}
}
