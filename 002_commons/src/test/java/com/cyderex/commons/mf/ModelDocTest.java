/*
 * Builds the documentation page of a TestModel root and checks the XML that ModelDoc writes for
 * it. The root's clipboard handler is also the sheet provider. The sheet it makes has only a
 * header section, whose divs are PageDivs that create plain Items. A proxy IModelDocContext gives
 * ids, names, image paths and anchors taken from the element's attributes. The test creates one
 * sheet for the root, writes the pages to a temporary directory, and reads the single page with
 * XPath.
 */
package com.cyderex.commons.mf;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.modeldoc.*;
import com.cyderex.commons.mf.modeldoc.model.*;
import com.cyderex.commons.mf.modeldoc.sections.*;
import com.cyderex.commons.mf.operations.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Model documentation (model part): the documentation page of a model element is built from its sheet (here the
 * header section) and written by ModelDoc as one XML page per sheet.
 */
public class ModelDocTest {

	/** The model-specific containers a documentation plug-in supplies: divs holding items. */
	static final class PageDiv extends Div {
		PageDiv(String className, boolean fixed, IModelDocContext context) { super(className, fixed, context); }
		protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
				List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext context) {
			return new Item(label, ref, tag, isName, img, comments, kind, context);
		}
		/**
		 * An element can be referenced only when its id attribute is not empty.
		 */
		protected boolean canHaveReference(IMFElement element) { return !element.valueOf("@id").isEmpty(); }
		/**
		 * Cards are not used; asking for one fails the test.
		 */
		protected Card createCard(String name, String className) { throw new UnsupportedOperationException(); }
		/**
		 * Nested divs are PageDivs too, so items at any depth are plain Items. Each new div is
		 * added to this container's contents before it is returned.
		 */
		protected Div addDiv(String className, boolean fixed) {
			Div div = new PageDiv(className, fixed, modelDocContext);
			addToContents(div);
			return div;
		}
	}

	static final class ModelSheet extends ModelDocSheet {
		ModelSheet(IMFElement model, String id, IModelDocContext context, DocSheetKind kind) {
			super(model, id, context, kind);
		}
		/**
		 * No child is kept for the details section only.
		 */
		public boolean showChildrenOnlyInDetailsSection(IMFElement child) { return false; }
		/**
		 * The header is the only section. The factory methods below return null for diagram,
		 * property, summary and details, and the assertions look only at HeaderSection content.
		 */
		protected HeaderSection createHeaderSection(IMFElement model) {
			return new DefaultHeaderSection(model, this, modelDocContext, true, true) {
				protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
						List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext context) {
					return new Item(label, ref, tag, isName, img, comments, kind, context);
				}
				// In the header every element can be referenced, unlike in PageDiv.
				protected boolean canHaveReference(IMFElement element) { return true; }
				// Builds the section's XML element with the shared MFContainerUtils helper.
				public org.dom4j.Element createElement() { return MFContainerUtils.createSectionElement(this); }
				protected Card createCard(String name, String className) { throw new UnsupportedOperationException(); }
				protected Div addDiv(String className, boolean fixed) {
					Div div = new PageDiv(className, fixed, modelDocContext);
					addToContents(div);
					return div;
				}
			};
		}
		protected DiagramSection createDiagramSection(IMFElement model) { return null; }
		protected PropertySection createPropertySection(IMFElement model) { return null; }
		protected SummarySection createSummarySection(IMFElement model) { return null; }
		protected DetailsSection createDetailsSection(IMFElement model) { return null; }
	}

	/** The root's handler: it is what makes a documentation sheet for the root. */
	static final class ModelHandler extends AbstractMFClipboardHandler implements ModelDocSheetProvider {
		/**
		 * Bound to IModel, the root's public type, so root.getClipboardHandler() in the test
		 * returns this handler.
		 */
		ModelHandler() { super(TestModel.HANDLERS, TestModel.IModel.class, TestModel.MODEL_ID); }
		public List<IClipboardAttributeDescriptor> getAttributesToCopy() { return Collections.singletonList(NAME_PROPERTY); }
		public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() { return Collections.emptyMap(); }
		public Copy createCopy(IMFElement e, Collection<UnknownElement> u, Set<String> ids) { throw new UnsupportedOperationException(); }
		public Collection<UnknownElement> getUnknownChildren(IMFElement e) { return Collections.emptySet(); }
		public PasteOperationInfo getPasteOperations(IMFElement e, ClipboardElementSet s, Map<String, Object> p, IProgressMonitor m) { throw new UnsupportedOperationException(); }
		/**
		 * The test calls this through the ModelDocSheetProvider interface, after casting the
		 * handler.
		 */
		public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext context, DocSheetKind kind) {
			return new ModelSheet(model, id, context, kind);
		}
		/**
		 * The root has no diagram and holds no other main model, so no diagram children or links
		 * are needed.
		 */
		public boolean canContainOtherMainModel() { return false; }
		public Collection<? extends IMFElement> getDiagramChildren(IMFElement model, IMFElement container) { return Collections.emptySet(); }
		public boolean hasDiagram() { return false; }
		public boolean showLinksInDiagram(IMFElement model) { return false; }
	}

	/** The documentation context of a generation (in the IDE it comes from the UI plug-in). */
	static IModelDocContext context() {
		// Each method answers from the element's attributes or with a fixed value, so no UI is
		// needed.
		return (IModelDocContext) Proxy.newProxyInstance(ModelDocTest.class.getClassLoader(), new Class<?>[] { IModelDocContext.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					// An element's identifier is its id attribute, "m1" for the root.
					case "getIdentifier": return ((IMFElement) args[0]).valueOf("@id");
					case "getText": return ((IMFElement) args[0]).valueOf("@name");
					// The image path comes from the qualified name: the root Model gives
					// "img/Model.png".
					case "getImagePath": return "img/" + ((IMFElement) args[0]).getQualifiedName() + ".png";
					// Only the four-argument call builds an anchor, as the first argument, "_" and
					// the element id. For "HeaderSection" and the root this gives
					// "HeaderSection_m1". Calls with other argument counts get null.
					case "placeAnchor": return args.length == 4 ? args[0] + "_" + ((IMFElement) args[1]).valueOf("@id") : null;
					// Empty lists, so no comment types or container models are offered.
					case "getCommentDataTypes": case "getAvailableContainerModels": return Collections.emptyList();
					// Only the standard sheet kind is offered.
					case "getAvailableDocSheetKinds": return new DocSheetKind[] { ModelDocSheet.STANDARD_SHEET_KIND };
					// Every other method returns null.
					default: return null;
					}
				});
	}

	@BeforeClass
	public static void registerModel() throws Exception {
		TestModel.register();
		// Runs after register: it binds ModelHandler to IModel in the shared map, next to any
		// INode handler another test class added.
		TestModel.HANDLERS.put(TestModel.IModel.class, new ModelHandler());
	}

	@Test
	public void rootSheetIsWrittenAsAPage() throws Exception {
		// The root's name "Orders" is what getText reports and what the page must show.
		IMFRootElement root = ModelFrameworkTest.load("<Model id=\"m1\" name=\"Orders\"><Node id=\"n1\" name=\"a\"/></Model>");
		ModelDocSheetProvider provider = (ModelDocSheetProvider) root.getClipboardHandler();
		ModelDoc doc = new ModelDoc("Orders", "r1", null);
		// The id "m1" names the page file, ModelDoc_m1.xml, and the page's id attribute.
		doc.addModelDocSheet(provider.createModelDocSheet(root, "m1", context(), ModelDocSheet.STANDARD_SHEET_KIND));
		File dir = Files.createTempDirectory("modeldoc").toFile();
		// Returns the files written; with one sheet, one page is expected.
		List<File> pages = doc.createPages(dir);

		assertEquals(Collections.singletonList(new File(dir, "ModelDoc_m1.xml")), pages);
		Document page = new SAXReader().read(pages.get(0));
		// The page root carries the sheet id, the element tag and the name given by getText.
		assertEquals("Orders", page.valueOf("/Page[@id='m1' and @elementTag='Model']/@name"));
		// The anchor comes from the proxy's placeAnchor.
		assertEquals("HeaderSection_m1", page.valueOf("//HeaderSection//Title/@anchorName"));
		// The Id div shows the value from getIdentifier.
		assertEquals("m1", page.valueOf("//Div[@className='Id']/Item/@label"));
		// concat joins the Model div item's label, tag and image with "|", so all three are
		// checked at once: "Orders" from getText, the tag "Model", and "img/Model.png" from
		// getImagePath.
		assertEquals("Orders|Model|img/Model.png", page.valueOf("concat(//Div[@className='Model']/Item/@label, '|', "
				+ "//Div[@className='Model']/Item/@tag, '|', //Div[@className='Model']/Item/@img)"));
	}
}
