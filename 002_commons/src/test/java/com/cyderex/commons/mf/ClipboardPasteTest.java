/*
 * Copies a node with a nested child into the clipboard and pastes it into the same model. It uses
 * a handler registered on TestModel, an id provider that picks the first free "nodeN", and a small
 * paste context. The steps are: load the model, install the id provider, wrap the node in a
 * ClipboardElement, get the element to paste from the node's clipboard handler, attach it, then
 * let the context replace the ids. The test then checks the new ids, the id index, the rewritten
 * references and the elements the context records.
 */
package com.cyderex.commons.mf;

import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.*;
import com.cyderex.commons.startup.commons.Pair;

import java.lang.reflect.Proxy;
import java.util.*;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clipboard: nodes copied into the clipboard and pasted into the same model get new ids (so
 * no id is taken twice), and the id references between the pasted nodes follow the renaming.
 */
public class ClipboardPasteTest {

	/** Node handler: copies name and the id references in "ref"; children are nodes. */
	static final class NodeHandler extends AbstractMFClipboardHandler {
		NodeHandler() {
			// Binds this handler to the INode type of the test model.
			super(TestModel.HANDLERS, TestModel.INode.class, TestModel.MODEL_ID);
		}
		public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
			// ref is declared as id references: this is the attribute whose value the test expects
			// to change after the paste.
			return Arrays.asList(NAME_PROPERTY, new ClipboardIdRefsAttributeDescriptor("ref", "Ref", false,
					ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		}
		public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
			// Nested Node children are copied with their parent, which is how node1#node1 is
			// pasted together with node1.
			return Collections.singletonMap("Node", TestModel.INode.class);
		}
		/**
		 * These operations are unsupported; if the paste called one, the test would fail with the
		 * exception.
		 */
		public Copy createCopy(IMFElement e, Collection<UnknownElement> u, Set<String> ids) { throw new UnsupportedOperationException(); }
		public Collection<UnknownElement> getUnknownChildren(IMFElement e) { return Collections.emptySet(); }
		public PasteOperationInfo getPasteOperations(IMFElement e, ClipboardElementSet s, Map<String, Object> p, IProgressMonitor m) { throw new UnsupportedOperationException(); }
	}

	/** Ids are the prefix "node" and the first free number (what a project's id provider does). */
	static final class NodeIds implements IMFIdProvider {
		private final IMFRootElement root;
		NodeIds(IMFRootElement root) { this.root = root; }
		public void init(IMFRootElement rootElem, IProject project) { }
		public void dispose() { }
		/**
		 * Every element type gets the prefix "node"; the inc flag is not used.
		 */
		public FirstFreeId getFirstFreeId(String parentId, Class<? extends IMFElement> type, Set<String> reserved, boolean inc) {
			return getFirstFreeId(parentId, "node", reserved, inc);
		}
		public FirstFreeId getFirstFreeId(String parentId, String prefix, Set<String> reserved, boolean inc) {
			// A child id is the parent id, "#", then its own part: parent "node2" gives
			// "node2#node1".
			String parent = parentId == null || parentId.isEmpty() ? "" : parentId + ID_SEPARATOR_PATH;
			// Counts up from 1 until an id is neither in the model nor reserved. With node1 and
			// node3 taken, the first free top-level id is node2.
			for (int i = 1;; i++) {
				String id = parent + prefix + i;
				// reserved may be null, meaning no reserved ids.
				if (root.getElementById(id) == null && (reserved == null || !reserved.contains(id))) return new FirstFreeId(id, i, prefix);
			}
		}
	}

	static final class PasteContext extends MFAbstractClipboardContext {
		PasteContext(Set<ClipboardElement> copied, IMFRootElement root, IMFElement target, IProject project) {
			// Passes zeros, false flags and null for the arguments this test does not use.
			super(copied, root, target, 0, 0, false, false, false, null, project);
		}
		/**
		 * Returns no prefix information, so the expected ids are the plain ones NodeIds builds.
		 */
		protected IdPrefixInfo computeIdPrefix(String subUnitPath, IProject[] referencedProjects) { return null; }
	}

	@BeforeClass
	public static void registerModel() throws Exception {
		// register runs only once per JVM, so every test class can call it. The INode entry is
		// then put into the shared handler map.
		TestModel.register();
		TestModel.HANDLERS.put(TestModel.INode.class, new NodeHandler());
	}

	@Test
	public void pastedNodesGetFreeIdsAndTheirReferencesFollow() throws Exception {
		// node1 holds node1#node1 and refers to it and to node3, which lies outside the copy.
		IMFRootElement root = ModelFrameworkTest.load("<Model id=\"m\"><Node id=\"node1\" name=\"a\" ref=\"node1#node1 node3\">"
				+ "<Node id=\"node1#node1\" name=\"b\"/></Node><Node id=\"node3\" name=\"c\"/></Model>");
		// Set before the paste, because the new ids are taken from this provider.
		root.setIdProvider(new NodeIds(root));
		IMFElement copied = root.getElementById("node1");
		ClipboardElement clip = new ClipboardElement(copied, "", new HashMap<>(), null, "");
		// An IProject proxy: getName returns "p" and every other method returns null.
		IProject project = (IProject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("getName") ? "p" : null);
		// The root is both the model and the paste target.
		PasteContext context = new PasteContext(Collections.singleton(clip), root, root, project);

		// Gives the new element and the parent to put it into. Adding it is left to the caller, as
		// the next line does.
		Pair<IMFElement, IMFElement> pasted = copied.getClipboardHandler().getElementToPaste(clip.copy, context, "", root, "", null);
		((MFElement) pasted.second).addChild(pasted.first, null);
		// The renaming happens here, after the copy is attached; the assertions below check its
		// result.
		context.replaceIds(new ArrayList<>(), new ArrayList<>());

		IMFElement copy = pasted.first;
		// node1 and node3 are taken, so the copy gets node2.
		assertEquals("node2", copy.valueOf("@id"));
		assertEquals("a", copy.valueOf("@name"));
		IMFElement child = copy.selectSingleElement("Node");
		// Under the new parent the child's id becomes node2 + "#" + node1.
		assertEquals("node2#node1", child.valueOf("@id"));
		// The index finds the renamed child, so the new id reached the model's index, not only the
		// XML attribute.
		assertSame(child, root.getElementById("node2#node1"));
		// the reference to the copied child now names the pasted child; the outside one is kept
		assertEquals("node2#node1 node3", copy.valueOf("@ref"));
		// The original's reference is unchanged.
		assertEquals("node1#node1 node3", copied.valueOf("@ref"));
		// The context records only the top-level pasted element, not its child.
		assertEquals(Collections.singleton(copy), new HashSet<>(context.getElems()));
	}
}
