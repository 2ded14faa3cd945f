/*
 * Builds a style folder of empty template files in a temporary directory, with an anonymous
 * IStyleProject pointing at it, and reads it through the explorer's group nodes.
 * StylesContentProvider gives the top groups and the layouts of a unit type.
 * ElementLayoutGroupNode and StylePageGroupNode take the set of "<style>/..." names a project uses
 * and keep only what that set mentions. Only paths and names matter here, not file contents.
 */
package com.cyderex.ide.styles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.HelpersGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylesContentProvider;

/** The style tree of the explorer and of the search dialog's Styles tab (only what a project uses). */
public class StyleGroupNodesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void groupsAStyleAndKeepsOnlyTheTemplatesAndPagesAProjectUses() throws Exception {
		final File dir = tmp.newFolder("Blue");
		// Files are sorted into groups by suffix and folder. Page layouts end in .page.template,
		// unit layouts sit under Units/<unit>/, login pages end in .login.page and helpers sit
		// under helpers/. Layout.xml falls into none of the checked groups.
		for (String path : new String[] { "Main.page.template", "Units/DataUnit/Normal.unit.template", "Units/DataUnit/Wide.unit.template",
				"Units/IndexUnit/List.unit.template", "Default.login.page", "helpers/Util.template", "Layout.xml" }) {
			FileUtils.writeStringToFile(new File(dir, path), "");
		}
		IStyleProject style = new IStyleProject() {
			public String getName() { return "Blue"; }
			public boolean isWorkspaceProject() { return false; }
			public String getAbsolutePath() { return dir.getAbsolutePath(); }
			public boolean isAvailable(IProject[] contextProjects) { return true; }
			public IProject getProject() { return null; }
		};

		Object[] groups = new StylesContentProvider().getChildren(style);
		// Helpers are not one of the top groups; HelpersGroupNode lists them separately.
		assertEquals("[Page Layouts, Unit Layouts, Login Pages]", java.util.Arrays.toString(groups));
		assertArrayEquals(new Object[] { new File(dir, "helpers/Util.template") }, new HelpersGroupNode(style, 3).getChildrenAsResources());

		// The used set names DataUnit's Wide layout as "Blue/DataUnit/Wide.unit.template", without
		// the Units folder. As a result only DataUnit survives among unit types and only Wide
		// among its layouts, named "Blue/Wide"; IndexUnit is dropped.
		ElementLayoutGroupNode units = new ElementLayoutGroupNode(IElementLayout.Type.UNIT, style, 1,
				new HashSet<String>(Collections.singleton("Blue/DataUnit/Wide.unit.template")), true);
		Object[] unitTypes = units.getChildren();
		assertEquals(1, unitTypes.length);
		assertEquals("DataUnit", ((ElementLayoutGroupNode.ElementUnitLayoutGroupNode) unitTypes[0]).unitName);
		Object[] layouts = new StylesContentProvider().getChildren(unitTypes[0]);
		assertEquals(1, layouts.length);
		assertEquals("Blue/Wide", ((IElementLayout) layouts[0]).getName());
		// As resources, the node returns the surviving unit type's folder, not the template file.
		assertArrayEquals(new Object[] { new File(dir, "Units/DataUnit") }, units.getChildrenAsResources());
		// An empty used set leaves the page layout group with no children, even though
		// Main.page.template exists.
		assertEquals(0, new ElementLayoutGroupNode(IElementLayout.Type.PAGE, style, 1, new HashSet<String>(), true).getChildren().length);

		// A used login page makes the LOGIN node report a reference, but the same set gives false
		// for the ERROR node.
		assertTrue(new StylePageGroupNode(IStylePage.Type.LOGIN, style, 2,
				new HashSet<String>(Collections.singleton("Blue/Default.login.page"))).referenceGivenStylePages());
		assertFalse(new StylePageGroupNode(IStylePage.Type.ERROR, style, 2,
				new HashSet<String>(Collections.singleton("Blue/Default.login.page"))).referenceGivenStylePages());
	}
}
