/*
 * Supplies the common copy and paste logic of the web project model's clipboard handlers.
 * createCopy turns one element into a clipboard entry unless its id belongs to an unknown element;
 * getPasteOperations picks the entries of this handler's types, has each entry type's handler
 * build the new element through getElementToPaste, queues an add and a matching delete per entry,
 * and lets the clipboard context replace ids across all of them at the end. The WRClipboardContext
 * made per paste is the state every step shares: it is told of created elements, full ids and
 * id-reference attributes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.UnknownElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base clipboard handler of the web project model. A copy stores an element with its subtree as
 * one clipboard entry; a paste builds matching redo and undo operations that add new elements,
 * with new ids, under the target. The attributes a handler declares are copied through their
 * descriptors; the others are copied as they are, so no setting of a pasted element is lost.
 */
public abstract class AbstractWebMLElementClipboardHandler extends AbstractMFClipboardHandler {

	/**
	 * Passes the web model's id, so the base handler works against that model.
	 */
	public AbstractWebMLElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, IWebMLElement.MODEL_ID);
	}

	/**
	 * Site views, module views and service views are the top-level views.
	 */
	protected boolean isTopLevelView(IMFElement element) {
		return element instanceof ISiteView || element instanceof IModuleView || element instanceof IServiceView;
	}

	public Collection<UnknownElement> getUnknownChildren(IMFElement elem) {
		// A new empty set on every call: no child is ever reported as unknown, and a caller may
		// fill the result without affecting later calls.
		return new HashSet<UnknownElement>();
	}

	/**
	 * Every element name of the model maps to its type.
	 */
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return MFRegistry.getModelFactory(IWebMLElement.MODEL_ID).getPublicTypesByQualifiedName();
	}

	/**
	 * Units, sub-units and validation rules are named by their unit projects: their type follows
	 * from their place, as the model factory binds them. The children of a copied unit are
	 * resolved by the handler of the unit, whose copy has no parent.
	 */
	protected Class<? extends IMFElement> getPublicType(Element child) {
		// The base lookup wins; only elements it cannot type fall through to the positional rules
		// below.
		Class<? extends IMFElement> type = super.getPublicType(child);
		if (type != null) {
			return type;
		}
		Element parent = child.getParent();
		// An element without a parent gets an empty name here, which matches none of the three
		// containers.
		String parentName = parent != null ? parent.getQualifiedName() : "";
		if ("ContentUnits".equals(parentName)) {
			return IContentUnit.class;
		} else if ("OperationUnits".equals(parentName)) {
			return IOperationUnit.class;
		} else if ("VRules".equals(parentName)) {
			return IVRule.class;
		}
		// Example: for ContentUnits/U/VRules/R/S the walk from R reaches VRules and S becomes a
		// sub-rule, while for ContentUnits/U/P/Q the walk reaches U, whose parent is ContentUnits,
		// so Q becomes a sub-unit; at each step the VRules test comes first.
		for (Element a = parent; a != null; a = a.getParent()) {
			if ("VRules".equals(a.getQualifiedName())) {
				return ISubVRule.class;
			}
			if (a.getParent() != null && ("ContentUnits".equals(a.getParent().getQualifiedName())
					|| "OperationUnits".equals(a.getParent().getQualifiedName()))) {
				return ISubUnit.class;
			}
		}
		// Reached when the ancestors reveal nothing, as in a copied subtree cut off above the
		// unit; a handler of any other type gives null, leaving the child untyped here.
		Class<? extends IMFElement> ownType = getPublicType();
		if (ownType == IVRule.class || ownType == ISubVRule.class) {
			return ISubVRule.class;
		} else if (ownType == IContentUnit.class || ownType == IOperationUnit.class || ownType == ISubUnit.class) {
			return ISubUnit.class;
		}
		return null;
	}

	/**
	 * Adds exactly the five types getPublicType can infer from position.
	 */
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {
		types.add(IContentUnit.class);
		types.add(IOperationUnit.class);
		types.add(ISubUnit.class);
		types.add(IVRule.class);
		types.add(ISubVRule.class);
	}

	/**
	 * The attributes of links and link parameters (the transform into a module clones and remaps
	 * them by these names): the id references first, remapped by id, then the settings.
	 */
	private static final List<IClipboardAttributeDescriptor> LINK_ATTRIBUTES = descriptors(new String[] { "to", "codeRef",
			"ajaxComputedUnits" }, "name", "type", "code", "automaticCoupling", "validate", "newWindow", "preserveForm",
			"customDescriptor", "alternativeText", "gr:bendpoints", "ajaxEnabled", "ajaxOnFailureCallback", "ajaxOpenWindow",
			"ajaxShowWindowBeforeRequest", "ajaxCloseWindow", "ajaxWindowUseTitle", "ajaxWindowUseLinkAsTitle", "ajaxWindowTitle",
			"ajaxWindowWidth", "ajaxWindowHeight", "ajaxWindowResizable", "ajaxWindowAutoResizing", "ajaxWindowClosable",
			"ajaxWindowMaximizable", "ajaxWindowMinimizable", "ajaxWindowDraggable", "ajaxWindowModal", "ajaxWindowClassName",
			"ajaxWindowShowEffect", "ajaxWindowHideEffect", "ajaxOpenWaitingDialog", "ajaxWaitingDialogMessage",
			"ajaxWaitingDialogMinDuration", "ajaxWaitingDialogWidth", "ajaxWaitingDialogHeight", "ajaxWaitingDialogClassName");

	/** The source and target (unit.parameter paths) are remapped by the transform itself. */
	private static final List<IClipboardAttributeDescriptor> LINK_PARAMETER_ATTRIBUTES = descriptors(new String[] {
			"sourceLinkParameter", "targetVariable" }, "name", "source", "target", "sourceValue", "blank", "passing", "keyword");

	/**
	 * Id-reference descriptors come before plain ones and every descriptor uses the attribute name
	 * as its label; the list is wrapped unmodifiable, so the shared static lists cannot be altered
	 * by a caller.
	 */
	private static List<IClipboardAttributeDescriptor> descriptors(String[] idRefs, String... names) {
		List<IClipboardAttributeDescriptor> list = new ArrayList<IClipboardAttributeDescriptor>();
		for (String name : idRefs) {
			list.add(new ClipboardIdRefsAttributeDescriptor(name, name, false, ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
		}
		for (String name : names) {
			list.add(new ClipboardAttributeDescriptor(name, name, ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
		}
		return Collections.unmodifiableList(list);
	}

	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		Class<? extends IMFElement> type = getPublicType();
		// OK and KO links share the plain link's list; a link parameter gets its own, and every
		// other type declares none, so all of its attributes are copied as undeclared ones.
		if (type == ILink.class || type == IOKLink.class || type == IKOLink.class) {
			return LINK_ATTRIBUTES;
		}
		return type == ILinkParameter.class ? LINK_PARAMETER_ATTRIBUTES : Collections.<IClipboardAttributeDescriptor> emptyList();
	}

	/**
	 * Creates the element with its declared attributes, then copies its other attributes and its
	 * text as they are.
	 */
	protected IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
		IMFElement newElem = super.createElement(copy, clipboardContext, pathToUnit, publicType, parentId, targetElem);
		// When the base creates nothing, null is returned with no further copying.
		if (newElem != null) {
			copyOtherAttributesAndText(copy, newElem, clipboardContext, targetElem);
		}
		return newElem;
	}

	/**
	 * Copies the undeclared attributes and the text; each attribute that may name copied elements by id (a
	 * link's target, a layout's unit, a link parameter's source) is then made to name their copies (the declared id
	 * references are registered as they are copied).
	 */
	private void copyOtherAttributesAndText(Element copy, IMFElement newElem, ClipboardContext clipboardContext,
			IMFElement targetElem) {
		// Undeclared attributes are copied first so the loop below also sees them on the new
		// element.
		copyUndeclaredAttributesAndText(copy, newElem, clipboardContext, targetElem);
		Element newDomElem = ((MFElement) newElem).getDOMElement();
		for (Object attr : newDomElem.attributes()) {
			String name = ((Attribute) attr).getQualifiedName();
			IClipboardAttributeDescriptor declared = getAttributeDescriptorByName(name);
			// id is left out because the element gets a new one, and declared id references
			// because they were registered while being copied; every other attribute, plain
			// settings included, is registered with the context.
			if (!name.equals("id") && (declared == null || !declared.isIdRefsType())) {
				clipboardContext.registerIdRefAttribute(newDomElem, name);
			}
		}
	}

	/**
	 * Unit elements and generic elements are created by their element name (the type alone does
	 * not name them); a unit goes into the target's ContentUnits or OperationUnits. A link to an
	 * element that is not pasted is left out when the paste excludes the external connections.
	 */
	public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext,
			String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		String to = copy.attributeValue("to");
		// Only elements with a to attribute are checked; returning null before anything is created
		// means copyClipboardElement queues no operation and the context is never told of an
		// element.
		if (to != null && clipboardContext.excludeExternalConnections() && !clipboardContext.isUsedInClipboardElementSet(to)) {
			return null;
		}
		// Types the factory maps to a qualified name take the base path; the rest are built below
		// from the copy's own element name.
		if (MFRegistry.getModelFactory(getModelId()).getQualifiedNameByPublicType(getPublicType()) != null) {
			return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, parentId, monitor);
		}
		MFElement newElem = (MFElement) MFRegistry.getModelFactory(getModelId()).createGenericElement(getPublicType(),
				copy.getQualifiedName());
		clipboardContext.notifyCreatedElement(newElem);
		// the id's prefix is the one its unit or sub-unit type gives (WRClipboardContext.computeIdPrefix)
		String path = WRClipboardContext.updatePathToUnit(pathToUnit, copy);
		// The id is registered under the updated path, and that same path is handed to
		// appendChildren, so the children are placed below it.
		clipboardContext.registerFullId(copy, newElem, path, parentId);
		// Declared attributes first, then the rest, the same order createElement uses.
		copyAttributes(copy, newElem, getAttributesToCopy(), clipboardContext, targetElem);
		copyOtherAttributesAndText(copy, newElem, clipboardContext, targetElem);
		appendChildren(newElem, copy, clipboardContext, path, null, parentId, monitor);
		// Example: a pasted IContentUnit whose target has a ContentUnits child goes into that
		// child; with no such child, or for any other type, the target itself is the parent.
		String units = getPublicType() == IContentUnit.class ? "ContentUnits" : getPublicType() == IOperationUnit.class ? "OperationUnits" : null;
		IMFElement parent = units != null ? targetElem.selectSingleElement(units) : null;
		return new Pair<IMFElement, IMFElement>(newElem, parent != null ? parent : targetElem);
	}

	public final IMFClipboardHandler.Copy createCopy(IMFElement elem, Collection<UnknownElement> unknownElements,
			Set<String> allInputIds) {
		IMFElement topLevelView = MFAbstractClipboardContext.computeClipboardTopLevelView(elem);
		// the paste side computes the same owner and compares it
		String ownerRootElementId = topLevelView != null ? topLevelView.valueOf("@id") : "";
		Set<String> invalidIdSet = new HashSet<String>();
		if (unknownElements != null) {
			for (UnknownElement unknownElem : unknownElements) {
				// Empty ids are skipped here, and the check below also requires a non-empty id, so
				// an element without an id is never refused.
				if (!unknownElem.id.equals("")) {
					invalidIdSet.add(unknownElem.id);
				}
			}
		}
		String elemId = elem.valueOf("@id");
		if (!elemId.equals("") && invalidIdSet.contains(elemId)) {
			// The element itself is unknown: no clipboard entry is made and null is returned.
			return null;
		}
		// The entry starts with an empty path to unit and an empty map; the Copy carries no extra
		// elements and no attribute changes.
		ClipboardElement clipElem = new ClipboardElement(elem, "", new HashMap<String, Element>(), invalidIdSet,
				ownerRootElementId);
		return new IMFClipboardHandler.Copy(clipElem, new HashSet<ClipboardElement>(),
				new HashSet<ClipboardElement>(), new ArrayList<IMFClipboardHandler.ExtraClipboardAttributeChange>());
	}

	/**
	 * The operations that paste the clipboard entries of this handler's types under the target,
	 * or null when there is nothing to paste.
	 */
	public final PasteOperationInfo getPasteOperations(IMFElement mainTargetElem, ClipboardElementSet copiedElements,
			Map<String, Object> params, IProgressMonitor monitor) {
		// Pastes into the root of the target's own model.
		return getPasteOperations(mainTargetElem.getRootElement(), mainTargetElem, copiedElements, params, monitor);
	}

	/**
	 * The same, pasting into the model of the given root (the target's root while it is in the
	 * model; a module being built is not yet).
	 */
	public final PasteOperationInfo getPasteOperations(IMFRootElement targetRootElement, IMFElement mainTargetElem,
			ClipboardElementSet copiedElements, Map<String, Object> params, IProgressMonitor monitor) {
		// A value that is not an Integer throws ClassCastException; a missing coordinate becomes
		// 0, and only x decides whether the context is told a position was given.
		Integer xInt = (Integer) (params != null ? params.get("x") : null);
		Integer yInt = (Integer) (params != null ? params.get("y") : null);
		// Null params give false; params without the key, or with any value but Boolean.FALSE,
		// give true.
		boolean translateCoordinates = params != null
				&& !Boolean.FALSE.equals(params.get(MFAbstractClipboardContext.TRANSLATE_COORDINATES));
		// Only Boolean.TRUE turns exclusion on; an absent or other value leaves external links in.
		boolean excludeExtConn = Boolean.TRUE.equals(params != null ? params.get("excludeExternalConnections") : null);
		@SuppressWarnings("unchecked")
		Map<String, String> initOldId2newIdMap = (Map<String, String>) (params != null ? params
				.get("initOldId2newIdMap") : null);
		List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
		List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
		// The helper reports for each entry only the one type recorded in it.
		Set<ClipboardElement> copiedElemSet = copiedElements.getElementsByTypes(getPublicTypes(),
				new ClipboardElementSet.ElementsByTypeHelper() {
					public Set<Class<? extends IMFElement>> getAllTypesFor(ClipboardElement elem) {
						return Collections.<Class<? extends IMFElement>> singleton(elem.type);
					}
				});
		// When the root has no file, the project comes from the clipboard set instead.
		IFile file = MFPlugin.getDefault().getFile(targetRootElement);
		WRClipboardContext clipboardContext = new WRClipboardContext(copiedElemSet, targetRootElement,
				mainTargetElem, xInt != null ? xInt.intValue() : 0, yInt != null ? yInt.intValue() : 0, xInt != null,
				translateCoordinates, excludeExtConn, initOldId2newIdMap, file != null ? file.getProject()
						: copiedElements.project);
		// Each paste starts with an empty external connection set.
		clipboardContext.setExternalConnectionSet(new HashSet<Object>());
		for (ClipboardElement copiedElem : copiedElemSet) {
			copyClipboardElement(copiedElem, clipboardContext, redoOperations, undoOperations, mainTargetElem,
					targetRootElement, monitor);
		}
		// Null when no entry produced an element, for example when every link was dropped as
		// external or no handler matched.
		if (redoOperations.isEmpty()) {
			return null;
		}
		// runs after every operation is queued, so the id replacement sees every created element
		clipboardContext.replaceIds(redoOperations, undoOperations);
		return clipboardContext.buildPasteOperationInfo(redoOperations, undoOperations);
	}

	private void copyClipboardElement(ClipboardElement copiedElem, ClipboardContext clipboardContext,
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations, IMFElement targetElem,
			IMFRootElement rootElem, IProgressMonitor monitor) {
		IMFClipboardHandler subHandler = getClipboardHandler(copiedElem.type);
		// A null target or an entry type with no registered handler is skipped without error.
		if (targetElem == null || subHandler == null) {
			return;
		}
		String parentId = MFElementHelper.getParentId(targetElem);
		// The handler of the entry's type, not necessarily this one, builds the element and
		// chooses its parent.
		Pair<IMFElement, IMFElement> pair = subHandler.getElementToPaste(copiedElem.copy, clipboardContext,
				copiedElem.pathToUnit, targetElem, parentId, monitor);
		// Null means the handler dropped the entry, so neither operation is queued.
		if (pair == null) {
			return;
		}
		fixElementToPaste(pair);
		// every descendant is reported as added after the add, and as about to be deleted before
		// the undo removes it
		redoOperations.add(new AddChildMFOperation(pair.first, pair.second, null, rootElem) {
			public Object execute() {
				Object res = super.execute();
				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.added(e, this.rootElem);
				}
				return res;
			}
		});
		undoOperations.add(new DeleteMFOperation(pair.first, rootElem) {
			public Object execute() {
				// Notifications come before super.execute, so each descendant is reported while
				// still attached to the model.
				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.aboutToDelete(e, this.rootElem);
				}
				return super.execute();
			}
		});
	}
}
