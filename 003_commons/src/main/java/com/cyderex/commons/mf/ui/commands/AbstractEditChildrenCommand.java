/*
 * Makes the children of a selected element match a list of child descriptions keyed by id.
 * Existing children get changes computed by the subclass, ids with no element get a newly created
 * child, and children with the child tag whose id is not listed are queued for deletion. An
 * optional order attribute is rewritten as the listed ids joined by spaces. execute turns every
 * change into paired redo/undo operations, runs the redo set, tells the model updater what was
 * added, updated and deleted, and stores the updater's own operations. undo and redo replay the
 * stored lists. The nested IChangeInfo types each produce the operations for one kind of change.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.operations.SetTextMFOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public abstract class AbstractEditChildrenCommand extends AbstractMFCommand {
	/**
	 * Together with PRESERVE_SPACE, set on a comment text element whenever its new text is
	 * non-empty.
	 */
	private static final String SPACE_ATTR_NAME = "xml:space";
	private static final String PRESERVE_SPACE = "preserve";
	private final IMFElement selectedElement;
	/**
	 * An unmodifiable view, so changes the caller makes to its own list still show through here.
	 */
	private final List<EditMFChildInfo> infoList;
	private final String childTagName;
	private final Class<? extends IMFElement> childPublicType;
	private final String attributeOrderName;
	private final String attrOrderOwnerElementXPath;
	private final IMFRootElement rootElement;
	/**
	 * Filled by execute; undo and redo replay these lists.
	 */
	private final RedoUndoOperations operations = new RedoUndoOperations();

	/**
	 * 
	 * @param selectedElement
	 * @param attrInfoList
	 * @param childPublicType
	 * @param childTagName
	 * @param attributeOrderName
	 *            the sub attribute which contains child ordering.
	 */
	public AbstractEditChildrenCommand(IMFElement selectedElement,
			List<? extends EditMFChildInfo> attrInfoList,
			Class<? extends IMFElement> childPublicType, String childTagName,
			String attributeOrderName, String attrOrderOwnerElementXPath) {
		super(selectedElement);
		// Resolved once here; every id lookup and every operation built by this command uses this
		// root.
		this.rootElement = selectedElement.getRootElement();
		this.selectedElement = selectedElement;
		this.infoList = Collections.unmodifiableList(attrInfoList);
		this.attributeOrderName = attributeOrderName;
		this.attrOrderOwnerElementXPath = attrOrderOwnerElementXPath;
		this.childTagName = childTagName;
		this.childPublicType = childPublicType;
	}

	@Override
	public final boolean canExecute() {
		if (selectedElement != null) {
			return true;
		}
		return false;
	}

	/**
	 * Build a change info instance for creation of child node.
	 * 
	 * @param element
	 * @param editChildInfo
	 * @return the change info creating the child
	 */
	protected IChangeInfo buildCreateChildInfo(IMFElement element,
			EditMFChildInfo editChildInfo) {
		return new CreateChildInfo(element, editChildInfo, childPublicType);
	}

	/**
	 * Holds the result of one computeChanges pass; newCreatedChildren starts empty and is filled
	 * later, while execute asks each change for its operations.
	 */
	private static final class Changes {
		final List<String> ids;
		final List<IChangeInfo> changes;
		final List<IMFElement> newCreatedChildren;
		final List<IMFElement> childrenToRemove;

		public Changes(List<String> ids, List<IChangeInfo> changes,
				List<IMFElement> newCreatedChildren,
				List<IMFElement> childrenToRemove) {
			this.ids = ids;
			this.changes = changes;
			this.newCreatedChildren = newCreatedChildren;
			this.childrenToRemove = childrenToRemove;
		}
	}

	/**
	 * 
	 * @return {@code true} if there are some real changes.
	 */
	public final boolean computeHasChanges() {
		// Only value changes, creations and removals count; a different order by itself reports no
		// change.
		Changes changes = computeChanges();
		if (changes.changes.isEmpty() && changes.childrenToRemove.isEmpty()) {
			return false;
		}
		return true;
	}

	private final Changes computeChanges() {
		List<String> ids = new ArrayList<String>();
		List<IChangeInfo> changes = new ArrayList<IChangeInfo>();
		List<IMFElement> newCreatedChildren = new ArrayList<IMFElement>();
		// Ids are collected in list order, and this order becomes the new order attribute value.
		for (EditMFChildInfo info : infoList) {
			String id = info.getId();
			ids.add(id);
			// The lookup covers the whole root, so an id found anywhere in the model is edited
			// rather than created.
			IMFElement child = rootElement.getElementById(id);
			if (child != null) { //child already exists
				List<? extends IChangeInfo> newChildChanges = computeChanges(
						child, info);
				if (newChildChanges != null && !newChildChanges.isEmpty()) {
					changes.addAll(newChildChanges);
				}
			} else {
				changes.add(buildCreateChildInfo(selectedElement, info));
			}
		}
		//prepare to delete
		List<IMFElement> childrenToRemove = new ArrayList<IMFElement>();
		// Direct children with the tag whose id is not listed are removed: with children a, b, c
		// and a list a, c, d, b is removed and d is created.
		for (IMFElement child : selectedElement.selectElements(childTagName)) {
			if (!ids.contains(child.valueOf("@id"))) {
				childrenToRemove.add(child);
			}
		}
		return new Changes(ids, changes, newCreatedChildren, childrenToRemove);
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

		MFUpdater updater = rootElement.getModelUpdater();
		Changes changes = computeChanges();

		if (!StringUtils.isBlank(attributeOrderName)) {
			// For the ids a, c, d the new order value is "a c d".
			String newOrder = StringUtils.join(changes.ids, ' ');
			String oldOrder = selectedElement
					.selectSingleElement(attrOrderOwnerElementXPath)
					.valueOf(new StringBuilder(String.valueOf('@'))
							.append(attributeOrderName).toString());
			// No operation is added when the old and new order are equal.
			operations.addAll(getChangeAttributeOperations(
					selectedElement
							.selectSingleElement(attrOrderOwnerElementXPath),
					attributeOrderName, newOrder, oldOrder, rootElement));
		}
		// getOperations also appends to newCreatedChildren and childrenToRemove, and
		// CreateChildInfo creates the detached child here, before any redo runs.
		for (IChangeInfo change : changes.changes) {
			operations.addAll(change.getOperations(rootElement,
					changes.newCreatedChildren, changes.childrenToRemove));
		}

		// Only the redo side is run now; the undo side is kept for undo.
		operations.executeRedoOperations();

		// The updater is told about additions first, then the elements to refresh, then deletions.
		// The elements in childrenToRemove get no delete operation of their own; their removal
		// comes only from the operations returned by update.
		for (IMFElement newCreatedChild : changes.newCreatedChildren) {
			updater.added(newCreatedChild, getClass(), debugInfo);
		}
		updater.prepareToPostUpdate(selectedElement, getClass(), debugInfo);
		for (IMFElement child : getElementsToPostUpdate(selectedElement)) {
			updater.prepareToPostUpdate(child, getClass(), debugInfo);
		}
		updater.prepareToDelete(changes.childrenToRemove, getClass(), debugInfo);
		RedoUndoOperations undoRedoOperations = updater.update(false);
		
		// The updater's operations go after the command's own operations in both lists.
		operations.addRedoOperations(undoRedoOperations.getRedoOperations());
		operations.addUndoOperations(undoRedoOperations.getUndoOperations());
		endOperationSession();
		select(selectedElement);
	}

	/**
	 * Override this method to choose which elements, besides the selected
	 * element, are prepared for post update.
	 * 
	 * @param selectedElement
	 * @return the elements to update. By default, all the descendants of the
	 *         selected element.
	 */
	protected Collection<IMFElement> getElementsToPostUpdate(
			IMFElement selectedElement) {
		// All descendant elements at any depth.
		return selectedElement.selectElements(".//*");
	}

	/**
	 * Build the changing informations for specified MF child. For example, if
	 * there are change on attributes, {@link ChangeAttributeInfo}
	 * can be used.
	 * 
	 * @param child
	 *            the child in MF
	 * @param editChildInfo
	 *            the info
	 * @return the changes
	 */
	protected abstract List<? extends IChangeInfo> computeChanges(
			IMFElement child, EditChildInfo editChildInfo);

	@Override
	public final void undo() {
		// When there is nothing to replay, no session is ended and the selection stays unchanged.
		if (operations.size() > 0) {
			List<IMFOperation> undoOperations = operations.getUndoOperations();
			executeLocalOperations(undoOperations);
		}

	}

	@Override
	public final void redo() {
		if (operations.size() > 0) {
			List<IMFOperation> redoOperations = operations.getRedoOperations();
			executeLocalOperations(redoOperations);
		}
	}

	private final void executeLocalOperations(List<IMFOperation> ops) {
		if (ops != null && !ops.isEmpty()) {
			//do operations
			executeOperations(ops);

			endOperationSession();
			select(selectedElement);
		}

	}

	public interface EditChildInfo {
		public String getComment();

		public boolean isReserved();
	}

	/**
	 * getId is matched against existing elements by id and joined into the order value; fill
	 * receives the newly created child to fill in.
	 */
	public interface EditMFChildInfo extends EditChildInfo {
		public String getId();

		public void fill(Object element);
	}

	/**
	 * Besides returning paired operations, an implementation may append to the two lists it
	 * receives.
	 */
	public interface IChangeInfo {
		public RedoUndoOperations getOperations(
				IMFRootElement rootElement,
				List<IMFElement> newCreatedChildren, List<IMFElement> childrenToRemove);
	}

	/**
	 * Encapsulate how to change an attribute on an element.
	 * 
	 */
	public static final class ChangeAttributeInfo implements IChangeInfo {
		protected final IMFElement element;
		protected final String attrName;
		protected final String oldValue;
		protected final String newValue;

		/**
		 * The old value is read when the info is built, so undo restores the value the element had
		 * at that moment.
		 */
		public ChangeAttributeInfo(IMFElement element, String attrName,
				String newValue) {
			this.element = element;
			this.attrName = attrName;
			Assert.isNotNull(this.attrName);
			this.oldValue = element
					.valueOf(new StringBuilder(String.valueOf('@')).append(
							attrName).toString());
			this.newValue = newValue;
		}

		@Override
		public final RedoUndoOperations getOperations(
				IMFRootElement rootElement,
				List<IMFElement> newCreatedChildren, List<IMFElement> childrenToRemove) {
			return getChangeAttributeOperations(element, attrName, newValue,
					oldValue, rootElement);
		}
	}

	private static final class CreateChildInfo implements IChangeInfo {

		private final EditMFChildInfo editChildInfo;
		private final Class<? extends IMFElement> childPublicType;
		protected final IMFElement element;

		private CreateChildInfo(IMFElement element,
				EditMFChildInfo editChildInfo,
				Class<? extends IMFElement> childPublicType) {
			this.element = element;
			this.editChildInfo = editChildInfo;
			this.childPublicType = childPublicType;
		}

		@Override
		public final RedoUndoOperations getOperations(IMFRootElement rootElement,
				List<IMFElement> newCreatedChildren, List<IMFElement> childrenToRemove) {
			RedoUndoOperations operations = new RedoUndoOperations();
			// The create operation runs at once and yields a detached element of the child type in
			// the same model; it is filled and recorded before its add operation exists.
			IMFElement newChild = (IMFElement) new CreateMFOperation(
					(Class) childPublicType, element.getModelId()).execute();
			editChildInfo.fill(newChild);
			newCreatedChildren.add(newChild);
			operations.addAll(getAddNodeOperations(newChild, element,
					rootElement));
			return operations;
		}
	}

	/**
	 * When adding, attaches an existing element under the parent with an add/delete pair; when
	 * removing, it only queues the element for the updater's deletion.
	 */
	public static final class ToggleChildInfo implements IChangeInfo {
		protected final IMFElement element;
		private final IMFElement parent;
		private final boolean adding;

		public ToggleChildInfo(IMFElement element, IMFElement parent,
				boolean adding) {
			this.element = element;
			this.parent = parent;
			this.adding = adding;
		}

		@Override
		public final RedoUndoOperations getOperations(IMFRootElement rootElement,
				List<IMFElement> newCreatedChildren, List<IMFElement> childrenToRemove) {
			RedoUndoOperations operations = new RedoUndoOperations();
			if (adding) {
				operations.addAll(getAddNodeOperations(element, parent,
						rootElement));
				newCreatedChildren.add(element);
			} else {
				childrenToRemove.add(element);
			}
			return operations;
		}
	}

	/**
	 * newCommentNode supplies a wrapper element, the parent to attach it to, and the comment
	 * element whose text changes.
	 */
	public static abstract class ChangeCommentInfo implements IChangeInfo {
		protected final IMFElement element;
		protected final NewCommentNode newCommentNode;
		protected final String oldValue;
		protected final String newValue;

		public ChangeCommentInfo(IMFElement element, String newCommentText,
				IMFRootElement rootElement) {
			this.element = element;
			// The node is created before the current value is read, so computeCurrentCommentValue
			// can rely on the node being built.
			this.newCommentNode = createCommentNode(element, rootElement);
			this.oldValue = computeCurrentCommentValue(element, rootElement);
			this.newValue = newCommentText;
		}

		protected abstract String computeCurrentCommentValue(
				IMFElement element, IMFRootElement rootElement);

		protected abstract NewCommentNode createCommentNode(IMFElement element,
				IMFRootElement rootElement);

		@Override
		public final RedoUndoOperations getOperations(
				IMFRootElement rootElement,
				List<IMFElement> newCreatedChildren, List<IMFElement> childrenToRemove) {
			RedoUndoOperations operations = new RedoUndoOperations();
			// Blank new text removes the wrapper if it is attached, and undo re-adds it under the
			// parent it had when the operations were built.
			if (StringUtils.isBlank(newValue)) {
				IMFElement elemToRemove = newCommentNode.elementToAdd;
				if (elemToRemove.getParentElement() != null) {
					operations.addRedoOperation(new DeleteMFOperation(
							elemToRemove, rootElement));
					operations.addUndoOperation(new AddChildMFOperation(
							elemToRemove, elemToRemove.getParentElement(),
							null, rootElement));
				}
			} else {
				IMFElement elemToAdd = newCommentNode.elementToAdd;
				// The wrapper is attached only while it has no parent, and the text is set after
				// that.
				if (elemToAdd.getParentElement() == null) {
					operations.addAll(getAddNodeOperations(elemToAdd,
							newCommentNode.parentElementToAdd, rootElement));
				}
				operations.addAll(getChangeTextOperations(
						newCommentNode.commentNode, newValue, oldValue,
						rootElement));
			}
			return operations;
		}
	}

	private final static RedoUndoOperations getChangeAttributeOperations(
			IMFElement element, String attrName, String newValue,
			String oldValue, IMFRootElement rootElement) {
		RedoUndoOperations operations = new RedoUndoOperations();
		// null and "" count as the same value, so changing one into the other produces no
		// operations.
		newValue = StringUtils.defaultString(newValue);
		oldValue = StringUtils.defaultString(oldValue);
		if (!oldValue.equals(newValue)) {
			operations.addRedoOperation(new SetAttributeMFOperation(element,
					attrName, newValue, rootElement));
			operations.addUndoOperation(new SetAttributeMFOperation(element,
					attrName, oldValue, rootElement));
		}
		return operations;
	}

	protected final static RedoUndoOperations getAddNodeOperations(
			IMFElement element, IMFElement parentElement,
			IMFRootElement rootElement) {
		RedoUndoOperations operations = new RedoUndoOperations();
		operations.addRedoOperation(new AddChildMFOperation(element,
				parentElement, null, rootElement));
		operations.addUndoOperation(new DeleteMFOperation(element, rootElement));
		return operations;
	}

	private final static RedoUndoOperations getChangeTextOperations(
			IMFElement elem, String newText, String oldText,
			IMFRootElement rootElement) {
		RedoUndoOperations operations = new RedoUndoOperations();
		operations.addRedoOperation(new SetTextMFOperation(elem, newText,
				rootElement));
		operations.addUndoOperation(new SetTextMFOperation(elem, oldText,
				rootElement));
		// The space attribute becomes "preserve" for non-empty text and "" otherwise: old "" with
		// new text "x" sets "preserve", and undo sets "" again. Operations are added only when the
		// value changes.
		String oldXMLSpace = elem.valueOf(new StringBuilder(String.valueOf('@'))
				.append(SPACE_ATTR_NAME).toString());
		String newXMLSpace = StringUtils.defaultString(!StringUtils.isEmpty(newText) ? PRESERVE_SPACE
				: null);
		if (!oldXMLSpace.equals(newXMLSpace)) {
			operations.addRedoOperation(new SetAttributeMFOperation(elem,
					SPACE_ATTR_NAME, newXMLSpace, rootElement));
			operations.addUndoOperation(new SetAttributeMFOperation(elem,
					SPACE_ATTR_NAME, oldXMLSpace, rootElement));
		}
		return operations;
	}

}
