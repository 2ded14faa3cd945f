/*
 * Runs the model framework end to end on TestModel. It covers loading XML through a persister that
 * reads only streams, lookups through the id and qualified-name indexes and XPath, plain and
 * filtered writing, and attribute changes with undo, redo and change events. It also covers the
 * updater's batched changes, transfers, reorders and version conversion. Each test loads a fresh
 * model, and the other test classes use load too. The operation manager is shared per model id, so
 * listeners are removed in finally blocks to keep the tests apart.
 */
package com.cyderex.commons.mf;

import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.model.AbstractModelPersister;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.ReorderMFOperation;
import com.cyderex.commons.startup.commons.Pair;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IProject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A model read from its XML into MF elements (bound by the registered factory, indexed by
 * id), queried, changed through operations with undo and redo, the change notified to the
 * listeners, and written back.
 */
public class ModelFrameworkTest {

	/**
	 * Three nodes: n1 holds n1#n2, whose final id is n2, and n3 follows n1. The tests rely on this
	 * order and these names.
	 */
	static final String XML = "<Model id=\"m\"><Node id=\"n1\" name=\"first\"><Node id=\"n1#n2\" name=\"inner\"/></Node>"
			+ "<Node id=\"n3\" name=\"last\"/></Model>";

	/** Reads a model from a stream, as the compare and the editors do; files are not used here. */
	static final class StreamPersister extends AbstractModelPersister {
		StreamPersister() {
			super(TestModel.MODEL_ID);
		}
		/**
		 * Reading files is not supported here; tests load through load() instead.
		 */
		public MFModelResourcesInfo.ResourcesInfo readModel(org.eclipse.core.resources.IFile f, org.eclipse.core.runtime.IProgressMonitor m) { throw new UnsupportedOperationException(); }
		public String getModelFolderName() { return null; }
		public java.util.Set<org.eclipse.core.resources.IFile> writeModel(IMFRootElement r, org.eclipse.core.resources.IFile f, boolean k) { throw new UnsupportedOperationException(); }
		public boolean isAffectedByDelete(org.eclipse.core.resources.IFile f) { return false; }
		public java.util.Collection<org.eclipse.core.resources.IFile> getEditableFiles(org.eclipse.core.resources.IProject p) { return null; }
	}

	@BeforeClass
	public static void registerModel() throws Exception {
		TestModel.register();
	}

	public static IMFRootElement load(String xml) throws MFException {
		// Sends the string's UTF-8 bytes to the inherited stream-based readModel, with null as its
		// second argument.
		return new StreamPersister().readModel(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
	}

	@Test
	public void loadsBindsIndexesAndWritesBack() throws Exception {
		IMFRootElement root = load(XML);
		// The registered factory binds the root tag Model to TestModel.Model.
		assertTrue(root instanceof TestModel.Model);
		IMFElement inner = root.getElementById("n1#n2");
		assertTrue(inner instanceof TestModel.Node);
		assertEquals("inner", inner.valueOf("@name"));
		// Parent links return the bound elements themselves, the same object the index gives for
		// n1.
		assertSame(root.getElementById("n1"), inner.getParentElement());
		// The id() XPath function registered in TestModel resolves ids inside expressions.
		assertSame(inner, root.selectSingleElement("id('n1')/Node"));
		// The final id is the part after the last "#": "n1#n2" gives "n2".
		assertEquals("n2", inner.getFinalId());
		// Nested nodes count too: all three Node elements.
		assertEquals(3, root.getElementsByQName("Node").size());
		StringWriter out = new StringWriter();
		root.write(out, null);
		// Whitespace between tags is removed, so only the content is compared, whatever
		// indentation the writer uses.
		assertEquals(XML, out.toString().replaceAll(">\\s+<", "><").trim());
		// a filtered write leaves the rejected subtree out
		out = new StringWriter();
		// The filter rejects n1, so its child "inner" goes with it, while n3, named "last", is
		// written.
		root.write(out, e -> !"n1".equals(e.attributeValue("id")));
		assertFalse(out.toString().contains("inner"));
		assertTrue(out.toString().contains("last"));
	}

	@Test
	public void attributeChangeIsUndoneAndRedoneAndNotified() throws Exception {
		IMFRootElement root = load(XML);
		IMFElement node = root.getElementById("n3");
		// the event is a view of the session's deltas: it is read while it is notified
		List<String> seen = new ArrayList<>();
		// Records, for each notification, whether n3 has a CHANGED delta, how many deltas touch
		// name, and whether n1 has any delta. "[true 1 false]" means a single name change on n3
		// and nothing on n1.
		IMFElementChangedListener listener = event -> seen.add(event.hasDelta(node, IMFElementDelta.CHANGED) + " "
				+ event.getDeltasByAttributeName("name").size() + " " + event.hasDelta(root.getElementById("n1")));
		MFRegistry.getOperationManager(TestModel.MODEL_ID).addElementChangedListener(listener);
		try {
			RedoUndoOperations ops = new RedoUndoOperations();
			// Returns true when it changed the value, and puts the operations that undo and redo
			// it into ops.
			assertTrue(Operations.changeAttributeValue(node, "name", "renamed", ops, root));
			assertFalse("same value: nothing to do", Operations.changeAttributeValue(node, "name", "renamed", ops, root));
			assertEquals("renamed", node.valueOf("@name"));
			// Ending the session delivers one event for the change.
			MFRegistry.getOperationManager(TestModel.MODEL_ID).endSession();
			assertEquals("[true 1 false]", seen.toString());
			MFRegistry.getOperationManager(TestModel.MODEL_ID).endSession();
			assertEquals("a session without changes notifies nothing", 1, seen.size());

			// Undo restores "last"; redo then puts "renamed" back.
			ops.executeUndoOperations();
			assertEquals("last", node.valueOf("@name"));
			ops.executeRedoOperations();
			assertEquals("renamed", node.valueOf("@name"));
		} finally {
			MFRegistry.getOperationManager(TestModel.MODEL_ID).removeElementChangedListener(listener);
		}
	}

	@Test
	public void shortFormUpdateGivesRedoAndUndoOfThePreparedChanges() throws Exception {
		IMFRootElement root = load(XML);
		IMFElement node = root.getElementById("n3");
		IMFElement first = root.getElementById("n1");
		MFUpdater updater = root.getModelUpdater();
		// Prepared changes are only queued here; update applies them together.
		updater.prepareToSetAttribute(node, "name", "renamed");
		updater.prepareToDelete(first);
		// second holds the undo operations, as the loop below shows by running them. Each list has
		// one operation per prepared change.
		Pair<List<IMFOperation>, List<IMFOperation>> ops = updater.update();
		assertEquals("renamed", node.valueOf("@name"));
		// A deleted node is detached, so it has no parent.
		assertNull(first.getParentElement());
		assertEquals(2, ops.first.size());
		assertEquals(2, ops.second.size());
		// Running the undo operations restores the name and reattaches n1 under the root.
		for (IMFOperation op : ops.second) {
			op.execute();
		}
		assertEquals("last", node.valueOf("@name"));
		assertSame(root, first.getParentElement());
	}

	@Test
	public void aTransferAfterASiblingPlacesTheNodeRightAfterIt() throws Exception {
		IMFRootElement root = load(XML);
		RedoUndoOperations ops = new RedoUndoOperations();
		// Moves n1#n2 to the root, placed after its sibling n1 by the true flag, and records undo
		// and redo into ops.
		Operations.transfer(root.getElementById("n1#n2"), root, root.getElementById("n1"), true, ops.getUndoOperations(),
				ops.getRedoOperations(), root);
		List<String> ids = new ArrayList<>();
		// Root-level nodes in document order. The moved node keeps its id n1#n2 and sits between
		// n1 and n3.
		for (IMFElement node : root.<IMFElement>selectElements("Node")) {
			ids.add(node.valueOf("@id"));
		}
		assertEquals("[n1, n1#n2, n3]", ids.toString());
	}

	@Test
	public void aNodeMovedTwiceInOneSessionReportsItsFirstParent() throws Exception {
		IMFRootElement root = load(XML);
		IMFElement inner = root.getElementById("n1#n2");
		List<IMFElement> oldParents = new ArrayList<>();
		// Records the old parent that inner's delta reports in each event.
		IMFElementChangedListener listener = event -> oldParents.add(event.getDelta(inner).getOldParentElement());
		MFOperationManager manager = MFRegistry.getOperationManager(TestModel.MODEL_ID);
		manager.addElementChangedListener(listener);
		try {
			// First move from n1 to n3, then from n3 to the root, both in one session.
			new ReorderMFOperation(inner, root.getElementById("n3"), null, root).execute();
			new ReorderMFOperation(inner, root, null, root).execute();
			// One event. Its delta keeps the parent from before the session, n1, not the one in
			// between, n3.
			manager.endSession();
		} finally {
			manager.removeElementChangedListener(listener);
		}
		assertEquals(Collections.singletonList(root.getElementById("n1")), oldParents);
	}

	@Test
	public void aModelWithoutVersionIsConvertedAndItsManualStepIsFound() throws Exception {
		AbstractMFModelConverter converter = new AbstractMFModelConverter(TestModel.MODEL_ID) {
			protected List<SubModelConverter> createConverters() {
				// Step "1" is empty. Step "2" does no work but names a manual handler.
				return Arrays.asList(new EmptyConverter("1"), new SubModelConverter("2") {
					protected void subConvert(Document doc, MFFactory factory, IProject project, String currentVersion,
							String lastVersion) {
					}

					public String getManualConversionHandlerClassName() {
						return "ManualStep";
					}
				});
			}
		};
		// The processing instruction gives no version. After conversion getVersion reports "2",
		// the last step.
		Document doc = DocumentHelper.parseText("<?testmodel?><Model id=\"m\"/>");
		// The converted document is taken from the return value.
		doc = converter.convertDocument(doc, MFRegistry.getModelFactory(TestModel.MODEL_ID), null, null);
		assertEquals("2", converter.getVersion(doc));
		// the step from "1" to "2" is the one that needs the manual handler
		assertEquals("ManualStep", converter.getManualConversionHandlerClassName("1"));
	}
}
