/*
 * Builds a documentation context for a small web project, renders single model sheets to temporary
 * HTML files and checks the pages with XPath. The test context subclasses AbstractWebMLDocContext.
 * Its super constructor gets three things: the models and diagram models that getElements computes
 * from the project root, a proxied generation mode, and the sibling-order comparator ORDER. page()
 * wraps one ModelInfo's sheet in a ModelDoc, writes it and parses the first page back with dom4j.
 * A second test lays a page grid out through WebMLDocGridHelper and checks which matrix slots are
 * filled, hidden or empty.
 */
package com.cyderex.ide.core.modeldoc;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.*;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The model documentation sections for a small web project model: the documentation context, built
 * the way the web job's context is (its models and diagram models from the web handlers' XPath
 * conditions), lists the project, site view, area, pages, module view and module as documented
 * models; the project's sheet lists its site view and entities, a page's sheet its units, and a
 * top-level page has a layout sheet. The job's WebMLDocContext also reads the project's
 * workspace folder, so the test context is the web base context with no parameter couplings.
 */
public class WebMLDocTest {

	/**
	 * Extends the shared web model in two places. After page1 it splices an area holding a second
	 * page, and after the site view it adds a module view with one content module. The expected
	 * model list can then check nesting order: page1 comes before area1, page2 follows its area,
	 * and the module view comes last.
	 */
	static final String MODEL = WebModelTest.MODEL.replace("</Page></SiteView>", "</Page><Area id='area1' name='Shop'>"
			+ "<Page id='page2' name='Cart'/></Area></SiteView><ModuleView id='mv1'><ContentModule id='cm1' name='Search'/></ModuleView>");

	/**
	 * Context whose hooks give fixed or empty answers: no couplings, no unit parameters, no
	 * appendix and no attribute types. Text is an element's name attribute, and flat order falls
	 * back to the hierarchical comparator.
	 */
	static final class WebContext extends AbstractWebMLDocContext {
		WebContext(IMFElement root, GenerationSettings settings) {
			// The element pair is computed once and passed on through this(), because the super
			// call must come first and cannot use a local variable; getElements gets null as its
			// second argument.
			this(getElements(Collections.singletonList(root), null, ORDER), settings);
		}
		private WebContext(Pair<List<IMFElement>, Set<IMFElement>> elements, GenerationSettings settings) {
			// ORDER is passed here as well as to getElements, and output goes to an in-memory
			// StringWriter.
			super(elements.first, elements.second, null, mode(settings), settings, MFUIPlugin.ImageFormat.PNG, false,
					ORDER, new StringWriter());
		}
		public Set<WebMLDocCoupling> getCouplings(IWebMLElement element, boolean inputFlag) { return Collections.emptySet(); }
		public WebMLDocCoupling.UnitParameter getUnitParameter(IUnit unit, String name) { return null; }
		public String getLabelSelectorExpression(IMFElement selector, String xmlAttrValue) { return xmlAttrValue; }
		protected List<ModelDocAttributeType> createModelDocAttributeTypes() { return new ArrayList<ModelDocAttributeType>(); }
		/**
		 * Elements are labelled by their name attribute; anything else goes through
		 * String.valueOf, so a null label reads "null".
		 */
		public String getText(Object e) { return e instanceof IMFElement ? ((IMFElement) e).valueOf("@name") : String.valueOf(e); }
		public String getPropertyLabel(Object property) { return getText(property); }
		public String getImagePath(Object element) { return ""; }
		public List<Pair<String, IMFElement>> getIdRefs(IMFRootElement r, String v, String c) { return Collections.emptyList(); }
		public String getLabelDerivationQuery(IMFElement element) { return ""; }
		public Comparator<IMFElement> getFlatElementComparator() { return getHierarchicalElementComparator(); }
		public ModelDocPropertyFactory getModelDocPropertyFactory() { return WebMLDocPropertyFactory.INSTANCE; }
		public ModelDocAppendix createModelDocAppendix(AppendixInfo appendixInfo) { return null; }
		public AbstractAppendixPage createAppendixPage(AppendixInfoKind kind) { return null; }
	}

	/**
	 * Siblings in document order (the job sorts with the tree's comparator, which needs the styles
	 * plug-in's images).
	 */
	static final Comparator<Object> ORDER = (o1, o2) -> Double.compare(position(o1), position(o2));

	/**
	 * Counts preceding siblings with XPath, so ORDER keeps siblings in document order. Elements
	 * under different parents are compared only by these indexes, so equal indexes compare as
	 * equal. The cast expects every compared object to be an IMFElement.
	 */
	static double position(Object element) {
		return ((IMFElement) element).numberValueOf("count(preceding-sibling::*)").doubleValue();
	}

	/** The job's generation mode as far as the context uses it: page file names and comment types. */
	static IGenerationMode mode(GenerationSettings settings) {
		// A dynamic proxy answers two methods. computeTargetFileName appends ".html" to its first
		// argument, so "wp" gives "wp.html", and getGenerationModeKindFactory returns the
		// settings' factory. Every other call returns null.
		return (IGenerationMode) Proxy.newProxyInstance(WebMLDocTest.class.getClassLoader(),
				new Class<?>[] { IGenerationMode.class }, (proxy, method, args) -> {
					String name = method.getName();
					return name.equals("computeTargetFileName") ? args[0] + ".html"
							: name.equals("getGenerationModeKindFactory") ? settings.getGenerationModeKindFactory() : null;
				});
	}

	@Test
	public void webSheetsListTheViewsPagesAndUnits() throws Exception {
		// registerModel is called directly because its @BeforeClass annotation runs only for
		// WebModelTest itself.
		WebModelTest.registerModel();
		// The UI plug-in singleton and the web image registry are created only when absent, so
		// whatever another test already set up is reused.
		if (MFUIPlugin.getDefault() == null) {
			new MFUIPlugin();
		}
		if (MFUIRegistry.getImageRegistry(IWebMLElement.MODEL_ID) == null) { // made by the web UI initializer
			MFUIRegistry.createImageRegistry(IWebMLElement.MODEL_ID);
		}
		IWebProject project = WebModelTest.load(MODEL);
		GenerationSettings settings = WebMLGenerationSettingsFactory.INSTANCE.createEmptySettings(false);
		IModelDocContext context = new WebContext(project, settings);

		List<String> models = new ArrayList<String>();
		List<IModelDocContext.ModelInfo> standard = new ArrayList<IModelDocContext.ModelInfo>();
		IModelDocContext.ModelInfo layout = null;
		// The loop splits the list. Standard sheets give the ordered ids checked next, and among
		// the other kinds only page1's entry is kept for the layout check; if page1 had none,
		// layout would stay null.
		for (IModelDocContext.ModelInfo info : context.getModelInfoList()) {
			if (info.sheetKind == ModelDocSheet.STANDARD_SHEET_KIND) { // the page layouts have sheets of their own kind
				models.add(info.model.valueOf("@id"));
				standard.add(info);
			} else if (info.model.valueOf("@id").equals("page1")) {
				layout = info;
			}
		}
		// The order is depth-first in document order: the project, its site view, page1, then the
		// area and its nested page2, then the module view and its module.
		assertEquals(Arrays.asList("wp", "sv1", "page1", "area1", "page2", "mv1", "cm1"), models);
		// The site view's diagram models include page2 even though it sits inside the area.
		assertTrue(context.getDiagramModels(project.getElementById("sv1")).contains(project.getElementById("page2")));

		// Index 0 is the project and index 2 is page1, as the list above shows. The project sheet
		// holds one site view node and four entity nodes: ent1, ent2, ent3 and User.
		Document projectPage = page(context, standard.get(0));
		assertEquals("1|4", projectPage.valueOf("concat(count(//Div[@className='SiteViewSummary']/Div[@className='Node']), '|', "
				+ "count(//Div[@className='EntitySummary']/Div[@className='Node']))"));
		Document pagePage = page(context, standard.get(2));
		assertEquals("Page", pagePage.valueOf("/Page/@elementTag"));
		// page1 holds one index unit, and the data unit dau1 gets a details title whose anchor
		// carries its id.
		assertEquals(1, pagePage.selectNodes("//SummarySection/Div/Div[@className='IndexUnitSummary']/Div[@className='Node']").size());
		assertEquals(1, pagePage.selectNodes("//DetailsSection//Title[@anchorName='DetailsSection_STD_dau1']").size());
		Document layoutPage = page(context, layout); // the top-level page's layout: header and drawing
		// The layout page is recognised by its sheet kind identifier and has one diagram section
		// and no summary section.
		assertEquals("LAYOUTSK|1|0", layoutPage.valueOf("concat(/Page/@sheetKind_identifier, '|', count(//DiagramSection), '|', "
				+ "count(//SummarySection))"));
	}

	/** In a layout grid a cell spanning two columns hides the next cell of its row, and a short row leaves a slot empty. */
	@Test
	public void layoutGridsWithSpansAndShortRowsAreWeighed() throws Exception {
		WebModelTest.registerModel();
		// The replacement gives row r1 a cell c1 spanning two columns followed by c2, and adds row
		// r2 holding only c3, so the grid is two columns by two rows.
		IWebProject project = WebModelTest.load(WebModelTest.MODEL.replace("<layout:Cell id='c1'/></layout:Row>", "<layout:Cell "
				+ "id='c1' colspan='2'/><layout:Cell id='c2'/></layout:Row><layout:Row id='r2'><layout:Cell id='c3'/></layout:Row>"));
		WebMLDocGridHelper.WGrid grid = (WebMLDocGridHelper.WGrid) WebMLDocGridHelper.createWGElement(
				(IWebMLElement) project.getElementById("g1"));
		// Slot [0][1] is covered by c1's span, so it holds a cell that is not a master cell; slot
		// [1][1] stays null because r2 has a single cell.
		assertFalse(grid.matrix[0][1].isMasterCell());
		assertSame(project.getElementById("c3"), grid.matrix[1][0].element);
		assertNull(grid.matrix[1][1]);
		assertEquals(224, grid.getWeight().width, 0);
	}

	/** The page of a model, made as the context's createModelDoc makes it (without a workspace revision). */
	static Document page(IModelDocContext context, IModelDocContext.ModelInfo info) throws Exception {
		// Each call builds a one-sheet ModelDoc named "wp" with the context's mode, so the proxy's
		// computeTargetFileName names its files. createPages writes into a fresh temporary
		// directory, and the first file it returns is parsed.
		ModelDoc doc = new ModelDoc("wp", "", context.getMode());
		doc.addModelDocSheet(info.modelDocSheetHandler.createModelDocSheet(info.model, info.id, context, info.sheetKind));
		File dir = Files.createTempDirectory("webdoc").toFile();
		return new SAXReader().read(doc.createPages(dir).get(0));
	}
}
