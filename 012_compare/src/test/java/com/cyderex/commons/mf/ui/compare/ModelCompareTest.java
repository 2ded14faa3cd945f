package com.cyderex.commons.mf.ui.compare;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.*;
import com.cyderex.commons.mf.operations.*;
import com.cyderex.commons.mf.ui.compare.comparators.*;
import com.cyderex.commons.mf.ui.compare.properties.*;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;

import java.lang.reflect.Constructor;
import java.util.*;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.structuremergeviewer.*;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The compare structure of two versions of a model (the test model of 002): elements are
 * matched by id, and the differencer finds the changed, removed and added ones; a copied text is
 * undone and redone.
 */
public class ModelCompareTest {

	static final class Handler extends AbstractMFClipboardHandler {
		Handler(Class<? extends IMFElement> type) { super(TestModel.HANDLERS, type, TestModel.MODEL_ID); }
		public List<IClipboardAttributeDescriptor> getAttributesToCopy() { return Collections.singletonList(NAME_PROPERTY); }
		public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() { return Collections.singletonMap("Node", TestModel.INode.class); }
		public Copy createCopy(IMFElement e, Collection<UnknownElement> u, Set<String> ids) { throw new UnsupportedOperationException(); }
		public Collection<UnknownElement> getUnknownChildren(IMFElement e) { return Collections.emptySet(); }
		public PasteOperationInfo getPasteOperations(IMFElement e, ClipboardElementSet s, Map<String, Object> p, IProgressMonitor m) { throw new UnsupportedOperationException(); }
	}

	/** What a model's compare manager supplies: names, comparators by public type, descriptors. */
	static final class Manager extends AbstractCompareManager<IMFElement> {
		Manager() { super("Test model", "tm", TestModel.MODEL_ID, "tm"); }
		public IMFCompareLabelProvider<IMFElement> createCompareLabelProvider() {
			return new IMFCompareLabelProvider<IMFElement>() {
				public Image getImage(IMFElement e, IProject p) { return null; }
				public String getText(IMFElement e, IProject p) { return e.valueOf("@name"); }
				public String getTextByIdRef(IMFRootElement r, String idRef, IProject p) { return idRef; }
				public String getGenericText(Class<? extends IMFElement> type) { return type.getSimpleName(); }
				public String getIdRefsValueAsText(IMFRootElement r, String idRefs, IProject p) { return idRefs; }
			};
		}
		public IMFComparatorFactory createComparatorFactory() {
			return new AbstractComparatorFactory(this, Map.of(TestModel.IModel.class, MFIdComparator.class, TestModel.INode.class, MFIdComparator.class)) {
				protected Constructor<? extends IMFStructureComparator> getComparatorConstructor(Class<? extends IMFElement> t, IProject p) { return null; }
			};
		}
		public IMFPropertyDescriptorFactory createPropertyDescriptorFactory() { return new MFPropertyDescriptorFactory(this); }
		public Map<Class<? extends IMFElement>, ? extends List<IMFTreeNodeConfig<? extends IMFElement>>> createTreeNodeConfigs() { return Collections.emptyMap(); }
		protected IMFTreeChildrenComparator getTreeChildrenComparator() { return null; }
		public MFImportContext createImportContext(IMFRootElement l, IMFRootElement r, UndoManager.CompoundOperation op) { return new MFImportContext(l, r, op); }
		public MFStructureDiffViewer createStructureDiffViewer(Composite parent, CompareConfiguration config) { throw new UnsupportedOperationException(); }
	}

	@BeforeClass
	public static void registerModel() throws Exception {
		TestModel.register();
		TestModel.HANDLERS.put(TestModel.IModel.class, new Handler(TestModel.IModel.class));
		TestModel.HANDLERS.put(TestModel.INode.class, new Handler(TestModel.INode.class));
	}

	@Test
	public void changedRemovedAndAddedElementsAreFound() throws Exception {
		Manager manager = new Manager();
		Object left = manager.getComparatorFactory().createRootComparator(null, ModelFrameworkTest.load(
				"<Model id=\"m\" name=\"M\"><Node id=\"n1\" name=\"a\"/><Node id=\"n2\" name=\"b\"/><Node id=\"n4\" name=\"d\"/></Model>"), null, null);
		Object right = manager.getComparatorFactory().createRootComparator(null, ModelFrameworkTest.load(
				"<Model id=\"m\" name=\"M\"><Node id=\"n1\" name=\"a2\"/><Node id=\"n3\" name=\"c\"/><Node id=\"n4\" name=\"d\"/></Model>"), null, null);
		MFStructureCreator creator = manager.createStructureCreator(null);
		// as the structure diff viewer does: contents are compared through the structure creator
		Differencer differencer = new Differencer() {
			protected boolean contentsEqual(Object l, Object r) {
				return creator.getContents(l, false).equals(creator.getContents(r, false));
			}
		};
		IDiffContainer root = (IDiffContainer) differencer.findDifferences(false, null, null, null, left, right);
		Map<String, Integer> kinds = new TreeMap<>();
		collect(root, kinds);
		// n1's name changed, n2 is only on the left, n3 only on the right; n4 and the root are equal
		assertEquals("{/$ROOT$/m/n1/$PROPERTY$=" + Differencer.CHANGE + ", /$ROOT$/m/n2=" + Differencer.DELETION
				+ ", /$ROOT$/m/n3=" + Differencer.ADDITION + "}", kinds.toString());
	}

	@Test
	public void aCopiedTextIsUndoneAndRedone() throws Exception {
		IMFElement left = ModelFrameworkTest.load("<Model id=\"m\"><Node id=\"n1\">new</Node></Model>").getElementById("n1");
		IMFElement right = ModelFrameworkTest.load("<Model id=\"m\"><Node id=\"n1\">old</Node></Model>").getElementById("n1");
		UndoManager undoManager = new UndoManager(null);
		undoManager.registerOperation(new TextPropertyDescriptor(".", "Text", true, new Manager()).copy(left, null, right, null));
		assertEquals("new", right.getText());
		undoManager.undo();
		assertEquals("old", right.getText());
		undoManager.redo();
		assertEquals("new", right.getText());
	}

	/** Leaf differences by the identifier path of their comparators (ids, "$PROPERTY$"). */
	private static void collect(IDiffElement element, Map<String, Integer> kinds) {
		if (element instanceof IDiffContainer) {
			for (IDiffElement child : ((IDiffContainer) element).getChildren()) collect(child, kinds);
		}
		if (element instanceof DiffNode && ((DiffNode) element).getKind() != Differencer.NO_CHANGE && !((DiffNode) element).hasChildren()) {
			String path = "";
			for (IDiffElement e = element; e instanceof DiffNode && id((DiffNode) e) != null; e = e.getParent()) path = "/" + id((DiffNode) e) + path;
			kinds.put(path, element.getKind());
		}
	}

	private static String id(DiffNode node) {
		Object side = node.getLeft() != null ? node.getLeft() : node.getRight();
		return side instanceof IMFBaseComparator ? ((IMFBaseComparator) side).getIdentifier() : null;
	}
}
