/*
 * Static helpers for Eclipse compare trees whose left, right and ancestor sides are MF
 * comparators. Nodes are classified by the comparator type they hold, boolean settings are read
 * from a CompareConfiguration, children are removed from or inserted into a container by
 * rebuilding it, and parents left empty are pruned. Property values are copied between comparators
 * into undoable operations, and change kinds are turned into colours and debug text. fixKind
 * recomputes kinds bottom-up, using the trimmed three-way string compare for conflicting leaves.
 * Apart from the DEBUG flag, the only shared state is the static colours, made once when the class
 * initializes.
 */
package com.cyderex.commons.mf.ui.compare;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.comparators.IMFBaseComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFPropertyComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFRootComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffContainer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;

public final class MFCompareHelper {
	public static boolean DEBUG = false;

	public static final String STRUCTURE_DIFF_VIEWER = "STRUCTURE_DIFF_VIEWER";

	public static final String CONTENT_MERGE_VIEWER = "CONTENT_MERGE_VIEWER";

	/**
	 * Holds all four change-type and direction bits together (ADDITION 1, DELETION 2, CHANGE 3,
	 * CONFLICTING 12), so it equals 15; fixKind tests a kind against it with a mask compare rather
	 * than a plain equality.
	 */
	public static final int CONFLICTING_CHANGE = Differencer.ADDITION | Differencer.DELETION | Differencer.CHANGE | Differencer.CONFLICTING;

	public static final String LEFT_PROJECT = "LEFT_PROJECT";

	public static final String RIGHT_PROJECT = "RIGHT_PROJECT";

	public static final String ANCESTOR_PROJECT = "ANCESTOR_PROJECT";

	/**
	 * Lets fillDiffNodes walk a tree whose children come from somewhere other than
	 * DiffNode.getChildren.
	 */
	public interface ChildrenCreator {
		public Object[] getChildren(Object parent);
	}

	/**
	 * True as soon as any one of left, right or ancestor, checked in that order, is a root
	 * comparator; a null node gives false.
	 */
	public static boolean isWRRootComparator(DiffNode node) {
		if (node == null) return false;

		ITypedElement left = node.getLeft();
		if (left instanceof IMFRootComparator) return true;
		ITypedElement right = node.getRight();
		if (right instanceof IMFRootComparator) return true;
		ITypedElement ancestor = node.getAncestor();
		if (ancestor instanceof IMFRootComparator) return true;

		return false;
	}

	public static boolean isWRPropertyComparator(DiffNode node) {
		if (node == null) return false;

		ITypedElement left = node.getLeft();
		if (left instanceof IMFPropertyComparator) return true;
		ITypedElement right = node.getRight();
		if (right instanceof IMFPropertyComparator) return true;
		ITypedElement ancestor = node.getAncestor();
		if (ancestor instanceof IMFPropertyComparator) return true;

		return false;
	}

	/**
	 * Falls back to dflt when cc is null or the stored property is absent or not a Boolean.
	 */
	public static boolean getBoolean(CompareConfiguration cc, String key, boolean dflt) {
		if (cc != null) {
			Object value = cc.getProperty(key);
			if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		}
		return dflt;
	}

	/**
	 * Despite its name, dflt is the value stored, boxed to a Boolean so getBoolean can read it
	 * back; a null cc does nothing.
	 */
	public static void setBoolean(CompareConfiguration cc, String key, boolean dflt) {
		if (cc != null) {
			cc.setProperty(key, dflt);
		}
	}

	public static boolean checkIgnoreWhiteSpace(Shell shell, CompareConfiguration cc) {
		return MFCompareHelper.getBoolean(cc, "IGNORE_WHITESPACE", false);
	}

	/**
	 * Each node is removed through removeDiffNode, so ancestors that become empty go too.
	 */
	public static void removeDiffNodes(DiffNodeList nodes) {
		if (nodes == null || nodes.isEmpty()) return;
		for (DiffNode node : nodes.asArray()) {
			removeDiffNode(node);
		}
	}

	/**
	 * The parent container must be a DiffNode or the cast fails; a node without a parent is left
	 * in place. After the detach, a parent with no children left is removed in turn, so a chain of
	 * empty containers collapses upward until a node that still has children, or a root, is
	 * reached.
	 */
	public static void removeDiffNode(DiffNode node) {
		DiffNode parent = (DiffNode) node.getParent();
		if (parent == null) return;
		removeDiffElement(parent, node);

		if (!parent.hasChildren()) {
			removeDiffNode(parent);
		}
	}

	/**
	 * Returns the element that followed child, which can later be passed to addDiffElement to put
	 * child back where it was. Example: with children [a, b, c], removing b leaves [a, c] and
	 * returns c, while removing c returns null. An empty container or a null child returns null
	 * and changes nothing.
	 */
	public static IDiffElement removeDiffElement(DiffContainer parent, IDiffElement child) {
		IDiffElement[] children = parent.getChildren();
		int len = children != null ? children.length : 0;

		IDiffElement nextSibling = null;
		if (len == 0 || child == null) {
			return nextSibling;
		}

		// remove all children to setup a new fresh structure
		for (int i = 0; i < len; i++) {
			IDiffElement c = children[i];
			parent.remove(c);
		}

		// re-add all children except for the given child
		for (int i = 0; i < len; i++) {
			IDiffElement c = children[i];
			if (c != child) {
				parent.add(c);
			} else if (i + 1 < len) {
				nextSibling = children[i + 1];
			}
		}

		return nextSibling;
	}

	/**
	 * Inserts child just before nextSibling, or at the end when nextSibling is null, by emptying
	 * the container and re-adding everything in the new order. Example: [a, c] with child b and
	 * nextSibling c becomes [a, b, c]. A null child leaves the container untouched.
	 */
	public static void addDiffElement(DiffContainer parent, IDiffElement child, IDiffElement nextSibling) {
		IDiffElement[] children = parent.getChildren();
		int len = children != null ? children.length : 0;

		if (child == null) return;

		IDiffElement[] newChildren = new IDiffElement[len + 1];
		int j = 0;

		for (int i = 0; i < len; i++) {
			IDiffElement c = children[i];
			if (c == nextSibling) {
				newChildren[j++] = child;
			}
			newChildren[j++] = c;
			parent.remove(c);
		}

		if (nextSibling == null) {
			newChildren[len] = child;
		}
		for (int i = 0; i < newChildren.length; i++) {
			parent.add(newChildren[i]);
		}
	}

	/**
	 * A source and target comparator pair compared by value on both fields, so equal pairs hash
	 * alike and can serve as map or set keys.
	 */
	public static final class MFComparators {
		public final IMFBaseComparator source;
		public final IMFBaseComparator target;

		private MFComparators(IMFBaseComparator source, IMFBaseComparator target) {
			this.source = source;
			this.target = target;
		}

		public boolean equals(Object o) {
			if (this == o) return true;
			if (o instanceof MFComparators) {
				MFComparators mfComponents = (MFComparators) o;
				return Objects.equal(this.source, mfComponents.source) && Objects.equal(this.target, mfComponents.target);
			}
			return false;
		}

		public int hashCode() {
			return Objects.hashCode(this.source, this.target);
		}

		/**
		 * With leftToRight the left side is the source and the right side the target; otherwise
		 * they swap. A side that is not an IMFBaseComparator makes the cast fail, while a null
		 * side is kept as null.
		 */
		public static final MFComparators get(DiffNode node, boolean leftToRight) {
			IMFBaseComparator source = (IMFBaseComparator) (!leftToRight ? node.getRight() : node.getLeft());
			IMFBaseComparator target = (IMFBaseComparator) (leftToRight ? node.getRight() : node.getLeft());
			return new MFComparators(source, target);
		}
	}

	/**
	 * Replaces the left side (leftChangeFlag) or the right side of node with a comparator created
	 * for newElement, or clears it when newElement is null. The node is changed before the
	 * returned operation is built, so the operation only records the old and new sides for undo.
	 */
	public static final UndoManager.Operation updateDiffNodeLAR(
			DiffNode node, boolean leftChangeFlag, IMFElement newElement,
			IProject project, IMFCompareManager compareManager) {
		ITypedElement oldTypedElement = leftChangeFlag ? node.getLeft() : node.getRight();
		IMFStructureComparator newTypedElement = newElement != null
				? compareManager.getComparatorFactory().create(newElement, project, null, true)
				: null;

		if (leftChangeFlag) {
			node.setLeft(newTypedElement);
		} else {
			node.setRight(newTypedElement);
		}

		UndoManager.Operation op = UndoManager.Factory.getDiffNodeLARChangedOperation(
				node, oldTypedElement, newTypedElement, leftChangeFlag);

		return op;
	}

	/**
	 * Each argument is kept if it is already a property comparator, replaced by its property
	 * comparator if it is a structure comparator, and becomes null otherwise. The result is always
	 * a three-slot array in the order left, right, ancestor.
	 */
	public static final IMFPropertyComparator[] getWRPropertyComparators(
			Object left, Object right, Object ancestor) {
		IMFPropertyComparator ancestorComparator = null;
		IMFPropertyComparator leftComparator = null;
		IMFPropertyComparator rightComparator = null;

		if (ancestor instanceof IMFPropertyComparator) {
			ancestorComparator = (IMFPropertyComparator) ancestor;
		} else if (ancestor instanceof IMFStructureComparator) {
			ancestorComparator = ((IMFStructureComparator) ancestor).getPropertyComparator();
		}

		if (left instanceof IMFPropertyComparator) {
			leftComparator = (IMFPropertyComparator) left;
		} else if (left instanceof IMFStructureComparator) {
			leftComparator = ((IMFStructureComparator) left).getPropertyComparator();
		}

		if (right instanceof IMFPropertyComparator) {
			rightComparator = (IMFPropertyComparator) right;
		} else if (right instanceof IMFStructureComparator) {
			rightComparator = ((IMFStructureComparator) right).getPropertyComparator();
		}

		return new IMFPropertyComparator[] {leftComparator, rightComparator, ancestorComparator};
	}

	/**
	 * Goes through the target's property descriptors and copies each one from the source element
	 * and project onto the target, gathering every operation produced. Null is returned when
	 * either comparator is null or no descriptor produced an operation, so callers must read null
	 * as nothing to undo.
	 */
	public static UndoManager.CompoundOperation copyProperties(
			IMFPropertyComparator sourceComparator,
			IMFPropertyComparator targetComparator) {
		if (sourceComparator == null || targetComparator == null)
			return null;

		IMFElement sourceElem = sourceComparator.getElement();
		IProject sourceProject = sourceComparator.getProject();

		IMFElement targetElem = targetComparator.getElement();
		IProject targetProject = targetComparator.getProject();

		UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();

		for (IPropertyDescriptor descr : targetComparator.getPropertyDescriptors()) {
			IPropertyDescriptor.CopyResult copyResult = copyPropertyDescriptor(descr,
					sourceElem, sourceProject, targetElem, targetProject);
			if (copyResult != null && copyResult.operation != null) {
				compOp.add(copyResult.operation);
			}
		}

		return compOp.isEmpty() ? null : compOp;
	}

	/**
	 * A null or disabled descriptor gives null. Both contents are read only after copy has run, so
	 * the target content in the result is its value after the copy.
	 */
	public static IPropertyDescriptor.CopyResult copyPropertyDescriptor(
			IPropertyDescriptor descr,
			IMFElement sourceElem, IProject sourceProject,
			IMFElement targetElem, IProject targetProject) {
		if (descr == null || !descr.isEnabled())
			return null;

		UndoManager.CompoundOperation op = descr.copy(sourceElem, sourceProject, targetElem, targetProject);

		return new IPropertyDescriptor.CopyResult(
				descr.getContent(sourceElem, sourceProject),
				descr.getContent(targetElem, targetProject),
				op);
	}

	/**
	 * Each colour is its base colour blended toward white by interpolate. Example: OUTGOING_COLOR
	 * starts from black at scale 0.60, and 0.4 times 0 plus 0.6 times 255 gives 153 per channel, a
	 * grey of (153, 153, 153); the 0.97 fill shades come out much paler.
	 */
	private static final Color INCOMING_COLOR = new Color(null, interpolate(0, 0, 0xFF, 0.60));
	private static final Color INCOMING_FILL_COLOR = new Color(null, interpolate(0, 0, 0xFF, 0.97));
	private static final Color OUTGOING_COLOR = new Color(null, interpolate(0, 0, 0, 0.60));
	private static final Color OUTGOING_FILL_COLOR = new Color(null, interpolate(0, 0, 0, 0.97));
	private static final Color CONFLICT_COLOR = new Color(null, interpolate(0xFF, 0, 0, 0.60));
	private static final Color CONFLICT_FILL_COLOR = new Color(null, interpolate(0xFF, 0, 0, 0.97));
	public static final Color DEFAULT_COLOR = new Color(null, interpolate(0, 0, 0, 0.90));

	/**
	 * The colours above are made when this class initializes, which this call brings about: the
	 * compare plug-ins call it when they start, so the colours exist before a viewer asks for them.
	 */
	public static void initColors() {
	}

	/**
	 * Only the direction bits are looked at: LEFT selects the outgoing colour, RIGHT the incoming
	 * one, and both bits together (conflicting) the conflict colour. fillFlag picks the paler fill
	 * shade. A kind with no direction bits gives null. Example: CHANGE with LEFT is 7, masked to
	 * 4, giving the outgoing colour.
	 */
	public static final Color getColor(int kind, boolean fillFlag) {
		kind &= Differencer.DIRECTION_MASK;
		if (fillFlag) {
			switch (kind) {
				case Differencer.LEFT:
					return OUTGOING_FILL_COLOR;
				case Differencer.RIGHT:
					return INCOMING_FILL_COLOR;
				case Differencer.DIRECTION_MASK:
					return CONFLICT_FILL_COLOR;
				default:
					return null;
			}
		}
		switch (kind) {
			case Differencer.LEFT:
				return OUTGOING_COLOR;
			case Differencer.RIGHT:
				return INCOMING_COLOR;
			case Differencer.DIRECTION_MASK:
				return CONFLICT_COLOR;
			default:
				return null;
		}
	}

	/**
	 * Linear mix of the given colour with white: scale 0 keeps the colour, scale 1 gives white,
	 * and the cast truncates each channel.
	 */
	private static final RGB interpolate(int red, int green, int blue, double scale) {
		return new RGB(
				(int) (((1.0 - scale) * red) + (scale * 255)),
				(int) (((1.0 - scale) * green) + (scale * 255)),
				(int) (((1.0 - scale) * blue) + (scale * 255)));
	}

	/**
	 * Null and empty strings count as empty, and all three values are trimmed. Equal left and
	 * right give NO_CHANGE even when both differ from the ancestor. Otherwise the result is CHANGE
	 * plus LEFT and/or RIGHT for each side that differs from the ancestor. Example: left "a",
	 * right "b", ancestor "a" gives CHANGE with RIGHT, 11; if both sides differ the result is 15,
	 * CONFLICTING_CHANGE.
	 */
	public static final int compare(String left, String right, String ancestor) {
		left = StringUtils.defaultIfEmpty(left, "").trim();
		right = StringUtils.defaultIfEmpty(right, "").trim();
		if (left.equals(right)) {
			return Differencer.NO_CHANGE;
		}

		ancestor = StringUtils.defaultIfEmpty(ancestor, "").trim();
		boolean dLeft = !left.equals(ancestor);
		boolean dRight = !right.equals(ancestor);

		return Differencer.CHANGE
				| (dLeft ? Differencer.LEFT : 0)
				| (dRight ? Differencer.RIGHT : 0);
	}

	/**
	 * Debug text: the kept bits as a five-digit binary, then their names. Example: kind 7 becomes
	 * "00111   LEFT CHANGE ".
	 */
	public static final String getKindAsBinary(int kind) {
		kind &= (Differencer.CHANGE | Differencer.DIRECTION_MASK | Differencer.PSEUDO_CONFLICT);
		String binary = StringUtils.leftPad(Integer.toBinaryString(kind), 5, '0');

		String text = "";
		if (kind == Differencer.NO_CHANGE) {
			text = "NO_CHANGE";
		} else {
			int kh = kind & Differencer.DIRECTION_MASK;
			switch (kh) {
				case Differencer.LEFT:
					text += "LEFT ";
					break;
				case Differencer.RIGHT:
					text += "RIGHT ";
					break;
				case Differencer.CONFLICTING:
					text += "CONFLICTING ";
					break;
			}

			int kl = kind & Differencer.CHANGE_TYPE_MASK;
			switch (kl) {
				case Differencer.ADDITION:
					text += "ADDITION ";
					break;
				case Differencer.DELETION:
					text += "DELETION ";
					break;
				case Differencer.CHANGE:
					text += "CHANGE ";
					break;
			}

			if ((kind & Differencer.PSEUDO_CONFLICT) > 0) {
				text += "PSEUDO_CONFLICT ";
			}
		}

		return binary + "   " + text;
	}

	/**
	 * Takes the qualified name of the element from the first side that has one, checking left,
	 * right and then ancestor; returns empty when no side has an element.
	 */
	public static final String getQName(DiffNode node) {
		if (node == null) return "";

		IMFElement elem = null;

		if (elem == null) {
			ITypedElement typedElement = node.getLeft();
			if (typedElement instanceof IMFBaseComparator) {
				IMFBaseComparator wrBaseComp = (IMFBaseComparator) typedElement;
				elem = wrBaseComp.getElement();
			}
		}

		if (elem == null) {
			ITypedElement typedElement = node.getRight();
			if (typedElement instanceof IMFBaseComparator) {
				IMFBaseComparator wrBaseComp = (IMFBaseComparator) typedElement;
				elem = wrBaseComp.getElement();
			}
		}

		if (elem == null) {
			ITypedElement typedElement = node.getAncestor();
			if (typedElement instanceof IMFBaseComparator) {
				IMFBaseComparator wrBaseComp = (IMFBaseComparator) typedElement;
				elem = wrBaseComp.getElement();
			}
		}

		if (elem != null) {
			return elem.getQName().getQualifiedName();
		}

		return "";
	}

	/**
	 * Recurses up through DiffNode parents and builds the path from the root down. Example: root r
	 * with child c gives "/r/c". A parent that is not a DiffNode ends the path.
	 */
	public static final String getIdentifierPath(DiffNode node) {
		if (node == null) return "";

		String i = MFCompareHelper.getIdentifier(node);
		IDiffContainer parent = node.getParent();
		String iParent = parent instanceof DiffNode ? getIdentifierPath((DiffNode) parent) : "";

		return iParent + '/' + i;
	}

	/**
	 * Tries right, then ancestor, then left, skipping null, empty and "?" identifiers; "???" means
	 * no side gave a usable one.
	 */
	public static final String getIdentifier(DiffNode node) {
		if (node == null) return "?";

		String id = null;

		id = getIdentifierForTypedElement(node.getRight());
		if (id != null && !id.equals("") && !id.equals("?")) return id;

		id = getIdentifierForTypedElement(node.getAncestor());
		if (id != null && !id.equals("") && !id.equals("?")) return id;

		id = getIdentifierForTypedElement(node.getLeft());
		if (id != null && !id.equals("") && !id.equals("?")) return id;

		return "???";
	}

	/**
	 * Debug text of the form left | ancestor | right, each as qualified name @ name value, with
	 * four spaces for a side that has no element.
	 */
	public static final String getElementName(DiffNode node) {
		if (node == null) return "?";
		IMFElement leftElem = null;
		IMFElement ancestorElem = null;
		IMFElement rightElem = null;

		if (node.getLeft() instanceof IMFBaseComparator) {
			leftElem = ((IMFBaseComparator) node.getLeft()).getElement();
		}
		if (node.getAncestor() instanceof IMFBaseComparator) {
			ancestorElem = ((IMFBaseComparator) node.getAncestor()).getElement();
		}
		if (node.getRight() instanceof IMFBaseComparator) {
			rightElem = ((IMFBaseComparator) node.getRight()).getElement();
		}

		String res =
				(leftElem != null ? leftElem.getQName().getQualifiedName() + "@" + leftElem.valueOf("@name") : "    ")
						+ " | "
						+ (ancestorElem != null ? ancestorElem.getQName().getQualifiedName() + "@" + ancestorElem.valueOf("@name") : "    ")
						+ " | "
						+ (rightElem != null ? rightElem.getQName().getQualifiedName() + "@" + rightElem.valueOf("@name") : "    ");

		return res;
	}

	/**
	 * Returns the id value of the first side that has an element, checking left, ancestor and then
	 * right, even if that value is empty; "?" when no side has an element.
	 */
	public static final String getElementId(DiffNode node) {
		if (node == null) return "?";
		IMFElement leftElem = null;
		IMFElement ancestorElem = null;
		IMFElement rightElem = null;

		if (node.getLeft() instanceof IMFBaseComparator) {
			leftElem = ((IMFBaseComparator) node.getLeft()).getElement();
		}

		if (leftElem != null) {
			return leftElem.valueOf("@id");
		}

		if (node.getAncestor() instanceof IMFBaseComparator) {
			ancestorElem = ((IMFBaseComparator) node.getAncestor()).getElement();
		}

		if (ancestorElem != null) {
			return ancestorElem.valueOf("@id");
		}

		if (node.getRight() instanceof IMFBaseComparator) {
			rightElem = ((IMFBaseComparator) node.getRight()).getElement();
		}

		if (rightElem != null) {
			return rightElem.valueOf("@id");
		}

		return "?";
	}

	/**
	 * Returns the comparator's identifier, or empty for a null side and "?" for any other type;
	 * getIdentifier treats both of these as missing.
	 */
	private static final String getIdentifierForTypedElement(ITypedElement typedElement) {
		if (typedElement instanceof IMFBaseComparator) return ((IMFBaseComparator) typedElement).getIdentifier();

		if (typedElement == null) return "";

		return "?";
	}

	/**
	 * The path starts at the topmost parent element, since no context element is given to stop at.
	 */
	public static String getUniquePathById(IMFElement elem, IProject project, IMFCompareManager compareManager) {
		return getUniquePathById(elem, project, null, compareManager);
	}

	/**
	 * Recurses up getParentElement until it reaches context (matched by identity, not included) or
	 * null, then appends one segment per element on the way back down. Each segment comes from a
	 * comparator newly created for that element.
	 */
	private static String getUniquePathById(IMFElement elem, IProject project, IMFElement context, IMFCompareManager compareManager) {
		if (elem == context || elem == null) return "";

		IMFElement parent = elem.getParentElement();
		String parentFromPath = getUniquePathById(parent, project, context, compareManager);
		IMFStructureComparator comp = compareManager.getComparatorFactory().create(elem, project, null, true);
		String id = MFCompareHelper.getIdentifierForTypedElement(comp);

		return parentFromPath + '/' + id;
	}

	/**
	 * Uses the default walk over DiffNode children.
	 */
	public static final void fillDiffNodes(
			DiffNodeList nodes, DiffNode node, Predicate predicate, boolean stopDeepWhenFound) {
		fillDiffNodes(nodes, node, predicate, null, stopDeepWhenFound);
	}

	/**
	 * Depth-first, pre-order collection of the nodes that match predicate, skipping any already in
	 * the list. With stopDeepWhenFound, the subtree below a newly added match is not searched, but
	 * a match already in the list is still descended into. Null nodes, list or predicate return
	 * with nothing added, and children that are not DiffNodes are ignored.
	 */
	public static final void fillDiffNodes(
			DiffNodeList nodes, DiffNode node, Predicate predicate,
			ChildrenCreator childrenCreator, boolean stopDeepWhenFound) {
		if (nodes == null || node == null || predicate == null) return;

		if (predicate.evaluate(node) && !nodes.contains(node)) {
			nodes.add(node);
			if (stopDeepWhenFound) return;
		}

		if (childrenCreator == null) {
			childrenCreator = new ChildrenCreator() {

				public Object[] getChildren(Object obj) {
					if (obj instanceof DiffNode) return ((DiffNode) obj).getChildren();
					return null;
				}

			};
		}

		Object[] children = childrenCreator.getChildren(node);
		for (int i = 0; children != null && i < children.length; i++) {
			Object child = children[i];
			if (child instanceof DiffNode) {
				fillDiffNodes(nodes, (DiffNode) child, predicate, childrenCreator, stopDeepWhenFound);
			}
		}
	}

	/**
	 * When the comparator ignores whitespace, descriptors flagged as ignorable are removed from
	 * the returned list through its iterator, so that list must support removal; duplicate ids are
	 * logged only in this mode. Otherwise the list is returned unchanged.
	 */
	public static final List<IPropertyDescriptor> getPropertyDescriptorsWithIgnoreWhiteSpace(
			IMFStructureComparator comparator) {
		List<IPropertyDescriptor> list = comparator.getPropertyDescriptors();
		
		Set<String> ids = Sets.newHashSet();
		
		if(comparator.isIgnoreWhiteSpace()){
			for (Iterator<IPropertyDescriptor> iterator = list.iterator(); iterator.hasNext();) {
				IPropertyDescriptor pDescr =  iterator.next();
				
				String id = pDescr.getId();
				
				if(!ids.add(id)){
					Logs.logWarning("Duplicated id "+comparator+"."+id, MFComparePlugin.getDefault().getBundle());
				}
				
				if(pDescr.isIgnorableWithWhitespace()){
					iterator.remove();
				}
			}
		}
		return list ;	
	}

	/**
	 * Recomputes kinds bottom-up and returns the node's new kind, storing it only when it differs.
	 * A leaf keeps its kind except in two cases. A pseudo-conflict becomes NO_CHANGE, and a full
	 * conflicting change between three property comparators with equal-length contents is rebuilt
	 * from compare on each position. Example: left [a, b], right [a, c], ancestor [a, b] gives 0
	 * and then 11, so the leaf becomes a right change and not a conflict. An inner node drops its
	 * own kind and takes the OR of its children's recomputed kinds.
	 */
	public static final int fixKind(DiffNode node) {
		int newK = 0;
		if (node == null) return newK;
		int oldK = node.getKind();
		int tempOldK = 0;

		if (!node.hasChildren()) {
			tempOldK = oldK;
			if ((tempOldK & Differencer.PSEUDO_CONFLICT) != 0) {
				tempOldK = 0;
			} else if ((tempOldK & MFCompareHelper.CONFLICTING_CHANGE) == MFCompareHelper.CONFLICTING_CHANGE) {
				ITypedElement left = node.getLeft();
				ITypedElement right = node.getRight();
				ITypedElement ancestor = node.getAncestor();

				if ((left instanceof IMFPropertyComparator) &&
						(right instanceof IMFPropertyComparator) &&
						(ancestor instanceof IMFPropertyComparator)) {
					String[] lContents = ((IMFPropertyComparator) left).getComparatorContentsAsArray();
					String[] rContents = ((IMFPropertyComparator) right).getComparatorContentsAsArray();
					String[] aContents = ((IMFPropertyComparator) ancestor).getComparatorContentsAsArray();

					int lSize = lContents != null ? lContents.length : 0;
					int rSize = rContents != null ? rContents.length : 0;
					int aSize = aContents != null ? aContents.length : 0;

					if (lSize == rSize && lSize == aSize) {
						int pKind = 0;
						for (int i = 0; i < lSize; i++) {
							int k = compare(lContents[i], rContents[i], aContents[i]);
							pKind |= k;
							// Once every bit is set, further positions cannot change the result.
							if (pKind == MFCompareHelper.CONFLICTING_CHANGE) break;
						}
						tempOldK = pKind;
					}
				}
			}
		} else {
			IDiffElement[] children = node.getChildren();
			for (int i = 0; children != null && i < children.length; i++) {
				IDiffElement diffElem = children[i];
				if (diffElem instanceof DiffNode) {
					int newKi = fixKind((DiffNode) diffElem);
					// Any addition or deletion bit in a child widens to full CHANGE, so a parent
					// of an added child (5) is marked as a left change (7).
					if ((newKi & Differencer.CHANGE) != 0) {
						newKi |= Differencer.CHANGE;
					}
					newK |= newKi;
				}
			}
		}

		newK |= tempOldK;
		if (oldK != newK) {
			node.setKind(newK);
		}

		return newK;
	}
}
