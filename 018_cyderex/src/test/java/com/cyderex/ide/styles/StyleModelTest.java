/*
 * Reads a style folder through StyleModel, with getStyleProjects overridden to return one
 * anonymous style project over a temporary directory, so no workspace is needed. Every file holds
 * the same layout parameter markup. The checks concern which files become page, frame and unit
 * layouts or login pages, and how their names are formed.
 */
package com.cyderex.ide.styles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.internal.core.StyleModel;

/** Reading a style's folder as the generator lays it out (names "<style>/<path>"). */
public class StyleModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsLayoutsUnitLayoutsAndPagesOfAStyle() throws Exception {
		final File dir = tmp.newFolder("Blue");
		for (String path : new String[] { "Main.page.template", "Frames/Side.frame.template", "Units/DataUnit/Normal.unit.template",
				"Units/IndexUnit/List.unit.template", "Default.login.page", "Notes.txt" }) {
			FileUtils.writeStringToFile(new File(dir, path), "<wr:LayoutParameter name=\"cols\"/>");
		}
		final IStyleProject style = new IStyleProject() {
			public String getName() { return "Blue"; }
			public boolean isWorkspaceProject() { return false; }
			public String getAbsolutePath() { return dir.getAbsolutePath(); }
			public boolean isAvailable(IProject[] contextProjects) { return true; }
			public IProject getProject() { return null; }
		};
		StyleModel model = new StyleModel() {
			@Override
			public List<IStyleProject> getStyleProjects(IProject[] referencedProjects) {
				return Collections.singletonList(style);
			}
		};
		// A name is the style name plus the path under the folder without the type suffix. Frames
		// keep their folder (Blue/Frames/Side), while unit layouts drop Units/<unit>
		// (Blue/Normal).
		assertEquals(Collections.singletonList("Blue/Main"), model.getElementLayoutNames(IElementLayout.Type.PAGE, null));
		assertEquals(Collections.singletonList("Blue/Frames/Side"), model.getElementLayoutNames(IElementLayout.Type.FRAME, null));
		assertEquals(Collections.singletonList("Blue/Normal"), model.getUnitLayoutNames("DataUnit", null));
		assertEquals(Collections.singletonList("Blue/Default"), model.getStylePageNames(IStylePage.Type.LOGIN, null));
		// There is no error page file, so the list is empty rather than null; Notes.txt matches no
		// type.
		assertEquals(0, model.getStylePageNames(IStylePage.Type.ERROR, null).size());
		// A unit layout is looked up by unit name and layout name together: Blue/List exists for
		// IndexUnit but gives null for DataUnit.
		IElementLayout unitLayout = model.getUnitLayout("IndexUnit", "Blue/List", null);
		assertEquals(new File(dir, "Units/IndexUnit/List.unit.template"), unitLayout.getFileSystemFile());
		assertNull(model.getUnitLayout("DataUnit", "Blue/List", null));
		assertEquals(java.util.Arrays.asList("Blue", dir.getAbsolutePath()), model.getNamesAndAbsolutePaths(null));
	}
}
