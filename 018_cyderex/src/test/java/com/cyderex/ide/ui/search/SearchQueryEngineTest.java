package com.cyderex.ide.ui.search;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.WebModelTest;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.WRModelPersister;
import com.cyderex.ide.ui.WebMLImages;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search: a query reads each project's Model.wr through the "webml" persister, walks it
 * with the processor of each element type and lists the matches of each project. (No units here:
 * their references are read from the unit types, which come from the workspace.)
 */
public class SearchQueryEngineTest {

	private static final String MODEL = "<WebProject id='wp'><DataModel>"
			+ "<Entity id='ent1' name='Product'><Attribute id='att1' name='oid'/></Entity>"
			+ "<Entity id='ent2' name='Book'><Generalization id='gen1' superEntity='ent1'/><Attribute id='att2' name='productCode'/></Entity>"
			+ "<Entity id='ent3' name='Category'/><Relationship id='rel1' name='CategoryToProduct' sourceEntity='ent3' targetEntity='ent1'>"
			+ "<RelationshipRole1 id='rr1' name='CategoryToProduct'/><RelationshipRole2 id='rr2' name='ProductToCategory'/></Relationship></DataModel>"
			+ "<WebModel homeSiteView='sv1'><SiteView id='sv1' name='Public' homePage='page1'><Page id='page1' name='Products'/>"
			+ "<Page id='page2' name='Home'/></SiteView></WebModel></WebProject>";

	/** The plug-ins' shared parts the result labels use, as their activators and WRUIInitializer make them (no icons). */
	@BeforeClass
	public static void registerPlugins() throws Exception {
		WebModelTest.registerModel();
		if (MFRegistry.getModelPersister(IWebMLElement.MODEL_ID) == null) MFRegistry.registerModelPersister(new WRModelPersister());
		if (MFUIPlugin.getDefault() == null) new MFUIPlugin();
		if (MFUIRegistry.getImageRegistry(IWebMLElement.MODEL_ID) == null) {
			MFUIRegistry.createImageRegistry(IWebMLElement.MODEL_ID);
			for (WebMLImages.Key key : WebMLImages.Key.values()) {
				MFUIRegistry.getImageRegistry(IWebMLElement.MODEL_ID).put(key.toString(), ImageDescriptor.getMissingImageDescriptor());
			}
		}
		new ComponentsUI();
		new StylesPlugin();
		// the label provider takes one icon from the workbench's shared images
		new WorkbenchPlugin();
		setStatic(Workbench.class, "instance", new org.objenesis.ObjenesisStd().newInstance(Workbench.class));
	}

	@AfterClass
	public static void noWorkbench() throws Exception {
		setStatic(Workbench.class, "instance", null);
		setStatic(WorkbenchPlugin.class, "inst", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A web project whose Model.wr (a single file: no Model folder beside it) holds the given text. */
	private static IProject project(String model) throws Exception {
		IProject project = mock(IProject.class);
		IFile file = mock(IFile.class);
		when(project.isAccessible()).thenReturn(true);
		when(project.hasNature("com.cyderex.ide.wrprojectnature")).thenReturn(true);
		when(project.getFile("Model.wr")).thenReturn(file);
		when(project.getFolder(any(IPath.class))).thenReturn(mock(IFolder.class));
		when(file.isAccessible()).thenReturn(true);
		when(file.getProject()).thenReturn(project);
		when(file.getParent()).thenReturn(project);
		when(file.getFullPath()).thenReturn(new Path("/p/Model.wr"));
		byte[] text = ("<?webml version=\"1.0.0\"?>" + model).getBytes(StandardCharsets.UTF_8);
		when(file.getContents()).thenAnswer(i -> new ByteArrayInputStream(text));
		return project;
	}

	private static List<String> run(SearchPatternData data) {
		SearchQuery query = new SearchQuery(data);
		IStatus status = query.run(null);
		assertTrue(status.toString(), status.isOK());
		return ((SearchResult) query.getSearchResult()).getResultProjects().stream()
				.flatMap(project -> project.getResultElements().stream()).map(ISearchResultElement::getLocation)
				.collect(Collectors.toList());
	}

	@Test
	public void findsTheReferencesOfAnEntity() throws Exception {
		// the sub-entity's generalization names it as its super entity
		assertEquals(Arrays.asList("id('gen1')"), run(SearchPatternData.getReferencesSearchPatternData("ent1",
				new IProject[] { project(MODEL) })));
	}

	@Test
	public void findsNamesBySubstringOrExactlyWithOrWithoutCase() throws Exception {
		SearchPatternData data = new SearchPatternData();
		data.setCurrentPattern("product");
		data.setSearchFor(SearchPatternData.SearchFor.NAME);
		data.setScope(SearchPatternData.Scope.PROJECT);
		data.setProjects(new IProject[] { project(MODEL) });
		assertEquals(Arrays.asList("id('att2')", "id('ent1')", "id('page1')", "id('rel1')", "id('rr1')", "id('rr2')"), run(data));
		data.setCaseSensitive(true);
		assertEquals(Arrays.asList("id('att2')"), run(data));
		data.setCaseSensitive(false);
		data.setExactMatch(true);
		assertEquals(Arrays.asList("id('ent1')"), run(data));
	}

	@Test
	public void findsReferencesInConditionExpressionsAsPlainText() throws Exception {
		IProject[] projects = { project(MODEL.replace("<Page id='page2' name='Home'/>", "<Page id='page2' name='Home'>"
				+ "<ConditionExpression id='ce1' name='Many'><TextValue>count(var1) &gt; 2</TextValue></ConditionExpression></Page>")) };
		assertEquals(Arrays.asList("id('ce1')"), run(SearchPatternData.getReferencesSearchPatternData("count(var1)", projects)));
		assertEquals(Arrays.asList(), run(SearchPatternData.getReferencesSearchPatternData("v.r1", projects)));
		SearchPatternData data = SearchPatternData.getReferencesSearchPatternData("VAR", projects);
		data.setCaseSensitive(false);
		data.setExactMatch(false);
		assertEquals(Arrays.asList("id('ce1')"), run(data));
	}

	@Test
	public void anUnreadableModelIsAnErrorNotAnEmptyResult() throws Exception {
		SearchPatternData data = SearchPatternData.getReferencesSearchPatternData("ent1", new IProject[] { project("<WebProject") });
		assertEquals(IStatus.ERROR, new SearchQuery(data).run(null).getSeverity());
	}
}
