/*
 * Shared model fixture and tests for the web model. MODEL is a small project that the other tests
 * reuse, registerModel sets up the extension registry and the model factory once per JVM, and load
 * binds XML text into typed model objects through that factory. load needs registerModel to have
 * run, because it looks the factory up by the web model id. The tests check that each element's
 * root XPath selects the diagram that draws it. They also walk a project, edit it with undo and
 * redo, write it and read it back.
 */
package com.cyderex.ide.model;

import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Model side: a web project model is read into the model types that the initializer
 * registers through the model framework's initializer extension point, walked, changed with undo
 * and written back.
 */
public class WebModelTest {

	/**
	 * The project declares the layout namespace for the page grid. It has four entities, including
	 * User, plus an inheritance from ent1, a derived attribute and a relationship whose roles have
	 * cardinality N and 1. Its one site view has a home page holding a variable, a grid, and an
	 * index unit linking to a data unit.
	 */
	public static final String MODEL = "<WebProject id='wp' xmlns:layout='" + WebMLModelInitializer.LAYOUT_NS + "'>"
			+ "<DataModel><Entity id='ent1' name='Product'><Attribute id='att1' name='oid' key='true' type='integer'/></Entity>"
			+ "<Entity id='ent2' name='Book'><Generalization id='gen1' superEntity='ent1'/><Attribute id='att2' name='isbn'/><Attribute id='att3' name='next' derivationQuery='calculated::att1 + 1'/></Entity>"
			+ "<Entity id='ent3' name='Category'/><Entity id='User' name='User'/><Relationship id='rel1' sourceEntity='ent3' targetEntity='ent1'>"
			+ "<RelationshipRole1 id='rr1' maxCard='N'/><RelationshipRole2 id='rr2' maxCard='1'/></Relationship></DataModel>"
			+ "<WebModel homeSiteView='sv1'><SiteView id='sv1' name='Public' homePage='page1'>"
			+ "<Page id='page1' name='Home'><Variable id='var1' type='boolean'/><layout:Grid id='g1'><layout:Row id='r1'><layout:Cell id='c1'/></layout:Row></layout:Grid>"
			+ "<ContentUnits><IndexUnit id='iu1' entity='ent1'><SortAttribute id='sa1' attribute='att1'/>"
			+ "<Link id='ln1' to='dau1' type='normal'><LinkParameter id='lp1'/></Link></IndexUnit>"
			+ "<DataUnit id='dau1' entity='ent1'/></ContentUnits></Page></SiteView></WebModel></WebProject>";

	/** Declares the framework's initializer extension point and this model's initializer, as the plug-ins do. */
	@BeforeClass
	public static void registerModel() throws Exception {
		// An in-memory registry is built only when no default registry exists. The same token is
		// passed to createRegistry and to every addContribution, because contributions are
		// accepted against the registry's master token.
		if (RegistryFactory.getRegistry() == null) {
			Object token = new Object();
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
			// The first contribution declares the extension point under contributor
			// com.cyderex.commons.mf, so its full id is com.cyderex.commons.mf.model.initializer.
			// That is the point the second contribution extends with WebMLModelInitializer.
			registry.addContribution(xml("<plugin><extension-point id='model.initializer' name='initializer'/></plugin>"),
					ContributorFactorySimple.createContributor("com.cyderex.commons.mf"), false, null, null, token);
			registry.addContribution(xml("<plugin><extension point='com.cyderex.commons.mf.model.initializer'>"
					+ "<initializer class='" + WebMLModelInitializer.class.getName() + "'/></extension></plugin>"),
					ContributorFactorySimple.createContributor("com.cyderex.ide"), false, null, null, token);
			// Once the default provider is set, RegistryFactory.getRegistry returns this registry,
			// so later calls skip the setup above.
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		}
		if (MFPlugin.getDefault() == null) {
			new MFPlugin();
		}
		// another model's test may have made the registry (and run the initializers) first
		if (MFRegistry.getModelFactory(IWebMLElement.MODEL_ID) == null) {
			// init runs only when no web factory is registered yet, so repeated calls from several
			// test classes register the model once.
			new WebMLModelInitializer().init();
		}
	}

	static ByteArrayInputStream xml(String text) {
		// Text is encoded as UTF-8, which is also how the written model is decoded before being
		// loaded again.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	public static IWebProject load(String text) throws Exception {
		// The reader parses the XML for the web model id, and the factory binds the dom4j document
		// to the typed interfaces. This fails if registerModel has not set up the factory.
		return (IWebProject) MFRegistry.getModelFactory(IWebMLElement.MODEL_ID)
				.bindDocument(MFPlugin.createReader(IWebMLElement.MODEL_ID).read(xml(text)));
	}

	/** An element's root XPath is the diagram that draws it: its module, view or data model (itself too), else the project. */
	@Test
	public void rootXPathIsTheDiagramThatDrawsTheElement() throws Exception {
		IWebProject project = load(MODEL.replace("</WebModel>", "<ModuleView id='mv1'><ContentModule id='cm1'><ContentUnits>"
				+ "<DataUnit id='dau2'/></ContentUnits></ContentModule></ModuleView></WebModel>"));
		// Each pair holds an element id and the id of the diagram expected to draw it. null stands
		// for the data model, which has no id in MODEL. The project, the site view and the module
		// each draw themselves.
		String[][] drawnBy = { { "iu1", "sv1" }, { "ln1", "sv1" }, { "page1", "sv1" }, { "c1", "sv1" }, { "sv1", "sv1" },
				{ "dau2", "cm1" }, { "cm1", "cm1" }, { "att1", null }, { "wp", "wp" } };
		for (String[] pair : drawnBy) {
			IMFElement element = project.getElementById(pair[0]);
			IMFElement diagram = pair[1] != null ? project.getElementById(pair[1]) : project.getDataModel();
			// The root XPath is evaluated from the element itself, and the element id labels a
			// failing pair.
			assertSame(pair[0], diagram, element.selectSingleElement(element.getRootXPath()));
		}
	}

	@Test
	public void readWalkChangeUndoAndSave() throws Exception {
		IWebProject project = load(MODEL);
		ISiteView siteView = project.getWebModel().getSiteViewList().get(0);
		assertTrue(siteView.isHomeSiteView());
		IPage page = siteView.getPageList().get(0);
		assertTrue(page.isHomePage());
		assertTrue(page.isTopLevelPage());
		assertEquals(1, page.getGrid().getRowList().get(0).getCellList().size());

		IContentUnit index = page.getContentUnitList().get(0);
		IContentUnit data = page.getContentUnitList().get(1);
		assertEquals("sa1", index.getSubUnitList().get(0).valueOf("@id"));
		assertTrue(index.getSubUnitList().get(0) instanceof ISubUnit);
		ILink link = index.getOutgoingLinkList().get(0);
		// Link navigation works both ways: the link's to attribute resolves to the data unit,
		// which lists the link as incoming.
		assertSame(data, link.getTargetElement());
		assertEquals(1, link.getLinkParameterList().size());
		assertSame(link, data.getIncomingLinkList().get(0));
		assertSame(project.getDataModel().getEntityList().get(0), project.getElementById("ent1"));

		// add a page and rename it, then undo both and redo them
		RedoUndoOperations ops = new RedoUndoOperations();
		// The new page is created detached and then added under the site view. Both the add and
		// the rename record into ops, so undo removes the page and redo brings it back with its
		// new name.
		IPage newPage = (IPage) new CreateMFOperation(IPage.class, IWebMLElement.MODEL_ID).execute();
		Operations.addNode(newPage, siteView, null, false, ops, project);
		Operations.changeAttributeValue(newPage, "name", "Products", ops, project);
		assertEquals(2, siteView.getPageList().size());
		assertFalse(siteView.getPageList().get(1).isHomePage());
		ops.executeUndoOperations();
		assertEquals(1, siteView.getPageList().size());
		ops.executeRedoOperations();
		assertEquals("Products", siteView.getPageList().get(1).valueOf("@name"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((MFElement) project).write(out, null);
		// The written bytes are decoded as UTF-8 and loaded again, so the new page and the link
		// target must survive the round trip.
		IWebProject reread = load(out.toString("UTF-8"));
		assertEquals("Products", reread.getSiteViewList().get(0).getPageList().get(1).valueOf("@name"));
		IMFElement target = ((ILink) reread.getElementById("ln1")).getTargetElement();
		assertEquals("dau1", target.valueOf("@id"));
		// the control value of the web model follows its site view names
		assertEquals("UHVibGlj", WebMLModelConverter.computeControlValue(((MFElement) project).getDOMDocument()).first);
	}
}
