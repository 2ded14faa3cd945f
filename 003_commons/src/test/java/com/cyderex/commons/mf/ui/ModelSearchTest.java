/*
 * Registers a small test model with a NodeHandler for both node and model types, then runs
 * searches over the fixed XML document. The search helper loads a fresh model per call and walks
 * it with a Processor. Each hit is recorded as its label and graph editor path, so the expected
 * lists also encode the walk order. ClipboardManagerTest reuses the same registration and XML.
 */
package com.cyderex.commons.mf.ui;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.ModelFrameworkTest;
import com.cyderex.commons.mf.TestModel;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.*;
import com.cyderex.commons.mf.ui.search.*;
import com.cyderex.commons.mf.ui.search.SearchPatternData.LimitTo;
import com.cyderex.commons.mf.ui.search.SearchPatternData.SearchFor;

import java.lang.reflect.Proxy;
import java.util.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search: a query over a model walks its elements through the handlers' child types and
 * finds them by identifier (declarations, references), by name or by any attribute or text; each
 * hit locates its element and the diagram that draws it.
 */
public class ModelSearchTest {

	/** Nodes and the model (also the clipboard test's handlers): copy name and the id references in "ref"; children are nodes. */
	static final class NodeHandler extends AbstractMFClipboardHandler {
		NodeHandler(Class<? extends IMFElement> type) {
			super(TestModel.HANDLERS, type, TestModel.MODEL_ID);
		}
		public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
			// The name is copied through NAME_PROPERTY, and ref is declared as an id-references
			// attribute rather than plain text.
			return Arrays.asList(NAME_PROPERTY, new ClipboardIdRefsAttributeDescriptor("ref", "Ref", false,
					ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		}
		public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
			// Every element has the single child type Node, mapped to INode; the search walk takes
			// an element's children through this map.
			return Collections.singletonMap("Node", TestModel.INode.class);
		}
		public Copy createCopy(IMFElement e, Collection<UnknownElement> u, Set<String> ids) {
			// The copy carries only the element itself, with an empty attribute map and no other
			// parts; that is enough for the clipboard test to read its id.
			return new Copy(new ClipboardElement(e, "", new HashMap<>(), null, ""), null, null, null);
		}
		/** The model itself can't be cut (nor copied). */
		public boolean canCut(IMFElement elem, Set<IMFElement> elems) { return !(elem instanceof IMFRootElement); }
		public Collection<UnknownElement> getUnknownChildren(IMFElement e) { return Collections.emptySet(); }
		/**
		 * Paste operations are never built in these tests; a call fails with
		 * UnsupportedOperationException.
		 */
		public PasteOperationInfo getPasteOperations(IMFElement e, ClipboardElementSet s, Map<String, Object> p, IProgressMonitor m) { throw new UnsupportedOperationException(); }
	}

	/** n1 is a diagram (no coordinates of its own) drawing the positioned n1#n2; n3 is drawn on the model. */
	static final String XML = "<Model id=\"m\"><Node id=\"n1\" name=\"Order list\">"
			+ "<Node id=\"n1#n2\" name=\"line\" ref=\"n3\" x=\"0\" y=\"0\">sum of the order</Node></Node>"
			+ "<Node id=\"n3\" name=\"Customer\" x=\"50\" y=\"10\"/></Model>";

	/**
	 * The IFile proxy answers getName with a file name and returns null for every other method, so
	 * no workspace resource is needed.
	 */
	static final IFile FILE = (IFile) Proxy.newProxyInstance(ModelSearchTest.class.getClassLoader(), new Class<?>[] { IFile.class },
			(proxy, method, args) -> method.getName().equals("getName") ? "orders.model" : null);

	/**
	 * Labels are the element's name attribute. The reported path is the diagram that draws the
	 * element: id('n1') for n1#n2 and id('m') for n3.
	 */
	static final class Processor extends AbstractElementProcessor<IMFElement> {
		protected AbstractMFSearchResultElement createMFSearchResultElement(IFile file, IMFElement elem, SearchResultElementsContainer container) {
			return new AbstractMFSearchResultElement(elem, file, container) {
				public String computeLabel(IMFElement element, IFile f) { return element.valueOf("@name"); }
				public Image computeImage(IMFElement element, IFile f) { return null; }
				public String computeGraphEditorPath(IMFElement element) { return element.getRootXPath(); }
				public String computeGraphEditorInputPath(IMFElement element) { return element.getRootXPath(); }
			};
		}
	}

	@BeforeClass
	public static void registerModel() throws Exception {
		TestModel.register();
		// The model type needs a handler as well, so the walk can ask the root for its child nodes
		// and the clipboard test can query the root.
		TestModel.HANDLERS.put(TestModel.INode.class, new NodeHandler(TestModel.INode.class));
		TestModel.HANDLERS.put(TestModel.IModel.class, new NodeHandler(TestModel.IModel.class));
	}

	/** Runs the query over the whole model the way the search engine walks it. */
	private static List<String> search(String pattern, SearchFor searchFor, LimitTo limitTo, boolean exact) throws Exception {
		IMFRootElement root = ModelFrameworkTest.load(XML);
		SearchPatternData data = new SearchPatternData();
		data.setCurrentPattern(pattern, null);
		data.setSearchFor(searchFor);
		data.setLimitTo(limitTo);
		data.setExactMatch(exact);
		// The empty anonymous subclasses keep the base behaviour over FILE and root, which is all
		// the search needs.
		ISearchProcessingContext context = new AbstractSearchProcessingContext(FILE, root) { };
		SearchResultElementsContainer container = new SearchResultElementsContainer(FILE) { };
		List<String> hits = new ArrayList<>();
		// pop takes from the front and addAll appends at the back, so the walk is breadth-first.
		// n3 (depth 1) is therefore visited before n1#n2 (depth 2), which fixes the order of the
		// hits.
		Deque<IMFElement> todo = new ArrayDeque<>(Collections.singleton(root));
		Processor processor = new Processor();
		while (!todo.isEmpty()) {
			IMFElement elem = todo.pop();
			// getResultElement returns null for an element that doesn't match under the chosen
			// search-for, limit-to and exact settings.
			ISearchResultElement hit = processor.getResultElement(FILE, elem, data, container, context);
			if (hit != null) {
				hits.add(hit.getName() + "@" + hit.getGraphEditorPath());
			}
			todo.addAll(processor.getChildren(elem));
		}
		return hits;
	}

	@Test
	public void findsByIdentifierDeclarationsAndReferencesSeparately() throws Exception {
		// the final id of n1#n2 is n2: ids are matched on their last part
		assertEquals(Collections.singletonList("line@id('n1')"), search("n2", SearchFor.IDENTIFIER, LimitTo.DECLARATIONS, true));
		// n3 is declared at top level and drawn on the model, so its path is id('m').
		assertEquals(Collections.singletonList("Customer@id('m')"), search("n3", SearchFor.IDENTIFIER, LimitTo.DECLARATIONS, true));
		// Limited to references, n3 is found in the ref attribute of n1#n2, labelled line, and not
		// at its own declaration.
		assertEquals(Collections.singletonList("line@id('n1')"), search("n3", SearchFor.IDENTIFIER, LimitTo.REFERENCES, true));
		// ALL returns the declaration and the reference in walk order, with the shallower n3
		// first.
		assertEquals(Arrays.asList("Customer@id('m')", "line@id('n1')"), search("n3", SearchFor.IDENTIFIER, LimitTo.ALL, true));
	}

	@Test
	public void findsByNameIgnoringCaseAndByTextUnderAll() throws Exception {
		// A non-exact name search ignores case and matches part of the value, so "order" finds
		// "Order list".
		assertEquals(Collections.singletonList("Order list@id('n1')"), search("order", SearchFor.NAME, null, false));
		// an exact match compares whole words of the value
		assertEquals(Collections.singletonList("Order list@id('n1')"), search("LIST", SearchFor.NAME, null, true));
		// "ord" is no whole word of any name, so the exact search finds nothing.
		assertEquals(Collections.emptyList(), search("ord", SearchFor.NAME, null, true));
		// Under ALL, the text "sum of the order" inside n1#n2 matches too, so line follows Order
		// list in walk order.
		assertEquals(Arrays.asList("Order list@id('n1')", "line@id('n1')"), search("order", SearchFor.ALL, null, false));
	}
}
