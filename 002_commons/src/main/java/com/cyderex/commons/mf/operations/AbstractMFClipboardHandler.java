/*
 * Base class for the handlers that copy and paste model elements, each bound to one public type
 * and sharing one map that finds the handler for any other public type. Pasting runs
 * getElementToPaste, which creates the element through the model factory, registers its id with
 * the clipboard context and copies the declared attributes, then adds missing required children,
 * then passes each DOM child to the handler found for its qualified name through
 * getChildNodeTypesMap. Attribute names, public types and descriptor lookups are each computed
 * once per handler and cached. Static helpers read contributed attribute descriptors, gather
 * attribute names across a whole model and turn extra attribute changes into paired redo and undo
 * operations.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.contributors.IClipboardHandlerContributor;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractMFClipboardHandler implements IMFClipboardHandler {
	
	/**
	 * Property group that copyUndeclaredAttributesAndText gives to the descriptors it builds on
	 * the fly for attributes the handler does not declare.
	 */
	public static final IPropertyGroup GENERAL_PROPERTY_TYPE = new IPropertyGroup() {
		
		public String getId() {
			return "general"; //$NON-NLS-1$
		}
		
		public String getName() {
			return "General"; //$NON-NLS-1$
		}
	};
	
	/**
	 * Property group used by the graphical descriptors at the end of the class (position, bend
	 * points, comment display).
	 */
	public static final IPropertyGroup APPEARANCE_PROPERTY_TYPE = new IPropertyGroup() {
		
		public String getId() {
			return "appearance"; //$NON-NLS-1$
		}
		
		public String getName() {
			return "Appearance"; //$NON-NLS-1$
		}
	};

	/**
	 * Enable the clipboard trace
	 */
	protected static final boolean ENABLE_SYSOUT_TRACE = false;

	/**
	 * Held by reference as passed in, so every handler built with the same map sees the same set
	 * of sibling handlers; getClipboardHandler, getHandlers and findAttributeNames all read it.
	 */
	private final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers;

	private final Class<? extends IMFElement> publicType;

	/**
	 * Stays null until the first getAttributeNamesToCopy call fills it from getAttributesToCopy.
	 */
	private Set<String> attributeNamesToCopy;
	private final String modelId;
	/**
	 * Caches misses as well: a name with no descriptor is stored with a null value so the
	 * descriptor list is searched once per name.
	 */
	private final Map<String, IClipboardAttributeDescriptor> attributeDescriptorByName = Maps.newHashMap();

	/**
	 * XPath test that matches only an element whose tag is the public type's qualified name, e.g.
	 * a type read as "m:task" gives "self::m:task"; null when no public type was given.
	 */
	private final String xPathCondition;

	/**
	 * Creates a new clipboard handler
	 */
	public AbstractMFClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType, String modelId) {
		super();
		this.handlers = handlers;
		this.publicType = publicType;
		this.modelId = modelId;
		// A null public type leaves the XPath condition null, which getModelDocSheetHandlerList
		// then treats as a blank condition.
		if (publicType == null) {
			this.xPathCondition = null;
		} else {
			this.xPathCondition = new StringBuilder().append("self::").append(MFElementHelper.readQualifiedName(publicType)).toString(); //$NON-NLS-1$
		}
	}
	
	public boolean useOldCommonParentPosition() {
		return false;
	}

	/**
	 * Finds the old common parent again inside the target by the id recorded at copy time; yields
	 * whatever getElementById returns when that id is absent there.
	 */
	public IMFElement getOldCommonElement(IMFElement targetElem, CopyInfo.OldCommonParent oldCommonParent) {
		return targetElem.getElementById(oldCommonParent.id);
	}

	public final String getXPathCondition() {
		return xPathCondition;
	}

	protected final String getModelId() {
		return modelId;
	}

	protected boolean isTopLevelView(IMFElement element) {
		return false;
	}

	public void contribute(ClipboardElementSet.CopyInfoContributor copyInfoContributor, IMFElement elem, ClipboardElement clipboardElement) {
	}

	/**
	 * An element qualifies only if its own tag and its parent's tag are both in tags, and the
	 * subclass hook accepts the pair; a parentless element must have a root tag. E.g. with tags
	 * {a, b}, element b under a reaches the hook, b under c is rejected, and a parentless b is
	 * accepted.
	 */
	public final boolean canBeUsedAsMultiFileRootElement(Element elem, Collection<String> tags) {
		if (elem == null || tags == null || tags.isEmpty()) {
			return false;
		}
		String elemQName = elem.getQualifiedName();
		boolean isRootQName = tags.contains(elemQName);
		Element parent = elem.getParent();
		if (parent == null) {
			// Eclipse's Assert throws AssertionFailedException when the condition is false, so a
			// parentless element whose tag is not a root tag fails here instead of returning
			// false.
			Assert.isTrue(isRootQName, "Invalid state: the parent is null but the qualified name '" + elemQName + "' cannot be used as root tag");
			return true;
		}
		if (!isRootQName) {
			return false;
		}
		String parentQName = parent.getQualifiedName();
		boolean isRootParentQName = tags.contains(parentQName);
		if (!isRootParentQName) {
			return false;
		}
		return canBeUsedAsMultiFileRootElement(elemQName, parentQName);
	}
	
	/**
	 * Hook for subclasses that must forbid some tag pairings; the default accepts every pair that
	 * passed the tag checks.
	 */
	protected boolean canBeUsedAsMultiFileRootElement(String elemQName, String parentQName) {
		return true;
	}

	/**
	 * Copy permission follows cut permission, so a subclass that overrides canCut restricts
	 * copying too unless it also overrides this method.
	 */
	public boolean canCopy(IMFElement elem, Set<IMFElement> selection) {
		return canCut(elem, selection);
	}

	public IMFElement recomputeTargetElement(IMFElement targetElem, ClipboardElementSet copiedElements, List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
		return targetElem;
	}

	public boolean isValidAfterPasteOperation(IMFElement elem) {
		return (elem != null);
	}

	/**
	 * A null list gives an empty map; when two descriptors share a name the later label wins. The
	 * result cannot be modified.
	 */
	protected static final Map<String, String> extractLabelMap(List<IClipboardAttributeDescriptor> input) {
		Map<String, String> map = new HashMap<String, String>();
		if (input != null) {
			for (IClipboardAttributeDescriptor attr : input) {
				map.put(attr.getAttributeName(), attr.getLabel());
			}
		}
		return Collections.unmodifiableMap(map);
	}

	public final IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
		return handlers.get(publicType);
	}

	protected final Collection<IMFClipboardHandler> getHandlers() {
		return handlers.values();
	}

	public abstract List<IClipboardAttributeDescriptor> getAttributesToCopy();

	public List<IClipboardAttributeDescriptor> getModelDocAttributeDescriptors() {
		return getAttributesToCopy();
	}

	public abstract Map<String, Class<? extends IMFElement>> getChildNodeTypesMap();
	
	/**
	 * Maps a DOM child to a public type by its tag; returns null when the subclass has no map or
	 * the tag is not listed, and such children are then ignored by appendChildren.
	 */
	protected Class<? extends IMFElement> getPublicType(Element child) {
		String childName = child.getQualifiedName();
		Map<String, Class<? extends IMFElement>> map = getChildNodeTypesMap();
		return map != null ? map.get(childName) : null;
	}
	
	private Set<Class<? extends IMFElement>> fPublicTypes;
	
	/**
	 * Computed on the first call from the child node types plus whatever fillCustomPublicTypes
	 * adds, then returned unchanged; later changes to the child map are not reflected.
	 */
	public final Set<Class<? extends IMFElement>> getPublicTypes() {
		if (fPublicTypes == null) {
			Set<Class<? extends IMFElement>> types = Sets.newHashSet();
			Collection<Class<? extends IMFElement>> childNodeTypes = getChildNodeTypesMap().values();
			if (childNodeTypes != null && !childNodeTypes.isEmpty()) {
				types.addAll(childNodeTypes);
			}
			fillCustomPublicTypes(types);
			fPublicTypes = Collections.unmodifiableSet(types);
		}
		return fPublicTypes;
	}
	
	/**
	 * Hook letting subclasses declare public types that are not reached through the child node
	 * types map; the default adds nothing.
	 */
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {

	}

	public Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
		return null;
	}

	/**
	 * Built once from getAttributesToCopy and then returned as the same mutable set, so the
	 * descriptor list must be final by the time this is first called.
	 */
	public final Set<String> getAttributeNamesToCopy() {
		if (attributeNamesToCopy == null) {
			attributeNamesToCopy = new HashSet<String>();
			List<IClipboardAttributeDescriptor> list = getAttributesToCopy();
			if (list != null && !list.isEmpty()) {
				for (IClipboardAttributeDescriptor descr : list) {
					attributeNamesToCopy.add(descr.getAttributeName());
				}
			}
		}
		return attributeNamesToCopy;
	}

	/**
	 * The model factory is chosen by this handler's model id, and the context is told about every
	 * element created this way, including required children.
	 */
	protected final IMFElement createElement(Class<? extends IMFElement> publicType, ClipboardContext clipboardContext) {
		IMFElement newElem = MFRegistry.getModelFactory(getModelId()).createElement(publicType);
		clipboardContext.notifyCreatedElement(newElem);
		return newElem;
	}

	/**
	 * Work is sized as one unit per child plus one; a child with a handler hands its unit to a sub
	 * monitor, a child without one consumes it through worked, and a skipped child consumes
	 * nothing. Cancellation is checked after each child, and done is always called.
	 */
	public final void appendChildren(MFElement newElem, Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			Set<Class<? extends IMFElement>> publicTypesToSkip, String lastParentId, IProgressMonitor monitor) {
		String parentId = newElem.valueOf("@id"); //$NON-NLS-1$
		// dom4j returns an empty string when the new element has no id attribute, so children then
		// take the id of the nearest ancestor that had one.
		if (parentId.equals("")) { //$NON-NLS-1$
			parentId = lastParentId;
		}
		List<?> children = copy.elements();
		if (monitor != null) {
			monitor.beginTask("Create new children for " + parentId, children.size() + 1); //$NON-NLS-1$
		}
		try {
			IProgressMonitor subMonitor;
			for (Iterator<?> childIterator = children.iterator(); childIterator.hasNext();) {
				Element child = (Element) childIterator.next();
				Class<? extends IMFElement> childPublicType = getPublicType(child);
				if (publicTypesToSkip != null && childPublicType != null && publicTypesToSkip.contains(childPublicType)) {
					continue;
				}
				// Children whose tag maps to no public type, or whose type has no handler in the
				// shared map, are dropped from the paste.
				IMFClipboardHandler subHandler = childPublicType != null ? getClipboardHandler(childPublicType) : null;
				if (subHandler != null) {
					subMonitor = monitor != null ? new SubProgressMonitor(monitor, 1) : null;
					// The sub handler returns the new child and the element it should hang under;
					// the child is attached only when both are present, so a handler may redirect
					// it to another parent or return nothing to leave it out.
					Pair<IMFElement, IMFElement> pair = subHandler.getElementToPaste(child, clipboardContext, pathToUnit, newElem, parentId, subMonitor);
					if (pair != null && pair.second != null && pair.first != null) {
						((MFElement) pair.second).addChild(pair.first, null);
					}
				} else {
					if (monitor != null) {
						monitor.worked(1);
					}
				}
				if (monitor != null && monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
			}
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	/**
	 * Registers the copy's id with the new element under the parent id before copying the declared
	 * attributes; when the factory returns null nothing is registered and only a message is
	 * printed.
	 */
	protected IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String pathToUnit, Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
		IMFElement newElem = this.createElement(publicType, clipboardContext);
		if (newElem != null) {
			clipboardContext.registerFullId(copy, newElem, parentId);
			this.copyAttributes(copy, newElem, getAttributesToCopy(), clipboardContext, targetElem);
		}
		if (newElem == null) {
			System.out.println(new StringBuilder().append(getClass().getSimpleName()).append(".createElement cannot create element for publicType='").append(publicType).append("'").toString()); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		return newElem;
	}

	/**
	 * Required children are added first, and only those the copy lacks, so the copied children
	 * appended next are not duplicated. The returned pair keeps the caller's target as the parent
	 * to attach to.
	 */
	public Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String pathToUnit, IMFElement targetElem,
			String parentId, IProgressMonitor monitor) {
		MFElement newElem = (MFElement) this.createElement(copy, clipboardContext, pathToUnit, getPublicType(), parentId, targetElem);
		this.appendRequiredChildren(newElem, copy, clipboardContext, null);
		this.appendChildren(newElem, copy, clipboardContext, pathToUnit, null, parentId, monitor);
		return new Pair<IMFElement, IMFElement>(newElem, targetElem);
	}

	/**
	 * Text made only of whitespace is not copied; other text is kept as is, with xml:space set to
	 * preserve so its spacing survives.
	 */
	protected final void copyText(Element copy, IMFElement newElem) {
		String text = copy.getText();
		if (!StringUtils.isWhitespace(text)) {
			((MFElement) newElem).setAttribute("xml:space", "preserve");
			((MFElement) newElem).setText(text);
		}
	}
	
	/**
	 * Copies the attributes of the copy that the handler does not declare (the id aside) as they
	 * are, then its text.
	 */
	protected final void copyUndeclaredAttributesAndText(Element copy, IMFElement newElem, ClipboardContext clipboardContext,
			IMFElement targetElem) {
		// Declared attributes are skipped here because copyAttributes already handles them with
		// their own descriptors; e.g. a declared "gr:x" is not copied twice.
		Set<String> declared = getAttributeNamesToCopy();
		for (Object obj : copy.attributes()) {
			String name = ((Attribute) obj).getQualifiedName();
			// The id is left out because the new element receives its id through the context's
			// registration in createElement.
			if (!name.equals("id") && !declared.contains(name)) {
				clipboardContext.copyAttribute(copy, newElem, new ClipboardAttributeDescriptor(name, name,
						ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE), targetElem);
			}
		}
		copyText(copy, newElem);
	}

	protected final void copyAttributes(Element copy, IMFElement newElem,
			Collection<IClipboardAttributeDescriptor> attrDescrs, ClipboardContext clipboardContext, IMFElement targetElem) {
		// Does nothing for a null copy or an empty descriptor collection; otherwise each
		// descriptor is copied by the context, which decides how its value is carried over.
		if (copy == null || attrDescrs == null || attrDescrs.isEmpty()) {
			return;
		}
		for (IClipboardAttributeDescriptor attrDescr : attrDescrs) {
			clipboardContext.copyAttribute(copy, newElem, attrDescr, targetElem);
		}
	}

	/**
	 * Each map key is evaluated as an XPath relative to the copy, with the model's namespace
	 * prefixes bound, and an empty element of the mapped type is appended when nothing matches.
	 * Types in the skip set are not checked.
	 */
	public final void appendRequiredChildren(MFElement newElem, Element copy, ClipboardContext clipboardContext, Set<Class<? extends IMFElement>> publicTypesToSkip) {
		Map<String, Class<? extends IMFElement>> map = getRequiredChildNodeTypesMap();
		if (map == null || map.isEmpty()) {
			return;
		}
		String qName;
		Class<? extends IMFElement> publicType;
		for (Map.Entry<String, Class<? extends IMFElement>> entry : map.entrySet()) {
			qName = entry.getKey();
			publicType = entry.getValue();
			if (publicTypesToSkip != null && publicType != null && publicTypesToSkip.contains(publicType)) {
				continue;
			}
			XPath xpath = DocumentHelper.createXPath(qName);
			xpath.setNamespaceURIs(MFRegistry.getNamespaceURIs(getModelId()));
			// Only missing required children are created; those present in the copy are rebuilt
			// with their content by appendChildren.
			if (xpath.selectSingleNode(copy) == null) {
				newElem.addChild(this.createElement(publicType, clipboardContext), null);
			}
		}
	}
	
	protected void fixElementToPaste(Pair<IMFElement, IMFElement> pair) {
		
	}

	public final Class<? extends IMFElement> getPublicType() {
		return publicType;
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return true;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}

	public boolean canPaste(IMFElement targetElem, ClipboardElementSet copiedElements) {
		return true;
	}

	/**
	 * Returns a new list on each call, filled by the overridable
	 * fillExtraClipboardAttributeChanges hook; empty by default.
	 */
	public final List<ExtraClipboardAttributeChange> getExtraClipboardAttributeChange(IMFElement element) {
		List<ExtraClipboardAttributeChange> extraClipboardAttributeChanges = Lists.newArrayList();
		fillExtraClipboardAttributeChanges(extraClipboardAttributeChanges, element);
		return extraClipboardAttributeChanges;
	}

	public void fillExtraClipboardAttributeChanges(
			List<ExtraClipboardAttributeChange> extraClipboardAttributeChanges, IMFElement element) {
	}

	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
		return null;
	}

	/**
	 * Collects the handlers in the shared map that are model doc sheet providers with a non-blank
	 * XPath condition; a handler of this class built without a public type has a null condition
	 * and is left out.
	 */
	public final List<ModelDocSheetProvider> getModelDocSheetHandlerList() {
		List<ModelDocSheetProvider> list = new ArrayList<ModelDocSheetProvider>();
		for (IMFClipboardHandler clipboardHandler : getHandlers()) {
			if (clipboardHandler instanceof ModelDocSheetProvider) {
				ModelDocSheetProvider modelDocSheetHandler = (ModelDocSheetProvider) clipboardHandler;
				if (!StringUtils.isBlank(modelDocSheetHandler.getXPathCondition())) {
					list.add(modelDocSheetHandler);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the answer of the first contributor that can be instantiated, even if that answer is
	 * null; a contributor that fails is logged and the next one is tried. Returns null when none
	 * can be created.
	 */
	protected static final @Nullable List<IClipboardAttributeDescriptor> getAttributeDescriptors(
			Class<? extends IMFElement> modelClass) {
		List<IConfigurationElement> extensions = getConfElements();
		for (IConfigurationElement extension : extensions) {
			try {
				IClipboardHandlerContributor contributor = (IClipboardHandlerContributor) extension.createExecutableExtension("class"); //$NON-NLS-1$
				return contributor.getAttributeDescriptors(modelClass);
			} catch (CoreException e) {
				Logs.logError(e, "Unable to instantiate the extension " + extension, MFPlugin.getDefault().getBundle()); //$NON-NLS-1$
			}
		}
		return null;
	}
	
	protected static final List<IConfigurationElement> getConfElements() {
		return MFPlugin.getMFContributorsByName("ClipboardHandlerContributor"); //$NON-NLS-1$
	}
	
	/**
	 * For each public type of the root's model, looks up its handler through the root's handler
	 * map and records the names of descriptors whose class is the given class or a subclass. E.g.
	 * passing ClipboardBooleanAttributeDescriptor.class picks up "gr:showComment" for every
	 * handler that declares SHOW_COMMENT_ATTRIBUTE. Types with no handler or no match get no
	 * entry.
	 */
	public static final Map<String, Set<String>> findAttributeNames(
			Class<? extends IClipboardAttributeDescriptor> attributeDescriptorClazz,
			IMFRootElement rootElement) {
		Map<String, Set<String>> attrRefMap = new HashMap<String, Set<String>>();

		AbstractMFClipboardHandler mainClipboardHandler = (AbstractMFClipboardHandler) rootElement.getClipboardHandler();
		MFFactory factory = MFRegistry.getModelFactory(rootElement.getModelId());
		for (Map.Entry<String, Class<? extends IMFElement>> entry : factory.getPublicTypesByQualifiedName().entrySet()) {
			String qualifiedName = entry.getKey();
			Class<? extends IMFElement> publicType = entry.getValue();
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) mainClipboardHandler.getClipboardHandler(publicType);
			if (clipboardHandler == null) {
				continue;
			}
			for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
				if (attrDescr != null && attributeDescriptorClazz.isAssignableFrom(attrDescr.getClass())) {
					String attrName = attrDescr.getAttributeName();
					Set<String> attrNames = attrRefMap.get(qualifiedName);
					if (attrNames == null) {
						attrNames = new HashSet<String>();
						attrRefMap.put(qualifiedName, attrNames);
					}
					attrNames.add(attrName);
				}
			}
		}

		return attrRefMap;
	}

	/**
	 * A null or empty name returns null without caching; otherwise the first descriptor with that
	 * name is found once and kept, including a null result.
	 */
	public final IClipboardAttributeDescriptor getAttributeDescriptorByName(String attributeName) {
		if (Strings.isNullOrEmpty(attributeName)) {
			return null;
		}
		if (!this.attributeDescriptorByName.containsKey(attributeName)) {
			IClipboardAttributeDescriptor found = null;
			for (IClipboardAttributeDescriptor attrDescr : getAttributesToCopy()) {
				if (attributeName.equals(attrDescr.getAttributeName())) {
					found = attrDescr;
					break;
				}
			}
			this.attributeDescriptorByName.put(attributeName, found);
		}
		return this.attributeDescriptorByName.get(attributeName);
	}
	
	/**
	 * Changes whose owner is another root are skipped unless they allow external projects, and
	 * only the first change for each element and attribute is applied, keyed like "/a/b@ref". Each
	 * applied change adds a redo operation setting the new value and an undo operation restoring
	 * the current one.
	 */
	protected static void fillOperationsWithExtraClipboardAttributeChange(List<IMFOperation> redoOperations, List<IMFOperation> undoOperations,
			Collection<ExtraClipboardAttributeChange> attrChanges, IMFElement mainTargetElem, IMFRootElement targetRootElement,
			String ownerRootElementId, MFAbstractClipboardContext clipboardContext) {
		Set<String> attrChangesVisited = Sets.newHashSet();
		for (ExtraClipboardAttributeChange attrChange : attrChanges) {
			if (!attrChange.supportExternalTargetProjects && !attrChange.getOwnerRootElementId().equals(ownerRootElementId)) {
				continue;
			}
			IMFElement ownerRefElement = attrChange.selectOwnerRefElement(targetRootElement, mainTargetElem);
			if (ownerRefElement == null) {
				continue;
			}
			String key = new StringBuilder().append(ownerRefElement.getXPath()).append('@').append(attrChange.attributeName).toString();
			if (attrChangesVisited.contains(key)) {
				continue;
			}
			attrChangesVisited.add(key);
			// A null attribute value is treated as an empty string, so it can still be compared
			// with the current value below.
			String newValue = StringUtils.defaultString(attrChange.attributeValue);
			String currentValue = ownerRefElement.valueOf(new StringBuilder().append('@').append(attrChange.attributeName).toString());
			// Id references are only filled where the attribute is blank, and their ids are
			// rewritten through the context's old-to-new id map so they point at the pasted
			// copies.
			if (attrChange.isIdRef) {
				if (!StringUtils.isBlank(currentValue)) {
					continue;
				}
				newValue = MFAbstractClipboardContext.computeNewValue(newValue, ClipboardContext.GENERIC_IDREF_SEPERATORS, clipboardContext
						.getOldId2newIdMapCloned());
			}
			if (currentValue.equals(newValue)) {
				continue;
			}
			// Registered with the context before the operations are queued, so the context knows
			// this attribute holds id references.
			clipboardContext.registerIdRefAttribute(((MFElement) ownerRefElement).getDOMElement(), attrChange.attributeName);
			redoOperations.add(new SetAttributeMFOperation(ownerRefElement, attrChange.attributeName, newValue, targetRootElement));
			undoOperations.add(new SetAttributeMFOperation(ownerRefElement, attrChange.attributeName, currentValue, targetRootElement));
		}
	}
	
	/**
	 * Fails if the type has no qualified name, the name is already mapped, or the type is already
	 * mapped under another name; the failure is printed, logged and rethrown, so nothing is put
	 * into the map.
	 */
	protected final void addChildNodeType(Map<String, Class<? extends IMFElement>> childNodeTypes, Class<? extends IMFElement> childPublicType) {
		String qualifiedName = MFElementHelper.readQualifiedName(childPublicType);
		try {
			Preconditions.checkState(!Strings.isNullOrEmpty(qualifiedName));
			Preconditions.checkState(!childNodeTypes.containsKey(qualifiedName));
			Preconditions.checkState(!childNodeTypes.containsValue(childPublicType));
		} catch (Throwable exception) {
			String errorMessage = new StringBuilder().
					append("The clipboard handler for ").
					append(getPublicType()).
					append(" cannot add child node type : <").
					append(qualifiedName).
					append(">  ").
					append(childPublicType).
					toString();
			System.err.println(errorMessage);
			Logs.logError(exception, errorMessage, MFPlugin.getDefault().getBundle());
			// Guava's propagate rethrows runtime exceptions and errors unchanged, so the
			// IllegalStateException from the checks reaches the caller as is.
			Throwables.propagate(exception);
		}
		childNodeTypes.put(qualifiedName, childPublicType);
	}
	
	/**
	 * Fails with IllegalStateException naming the entry as soon as a type is found mapped under a
	 * second qualified name.
	 */
	protected static void checkTypesMap(Map<String, Class<? extends IMFElement>> map) {
		Set<String> keys = Sets.newHashSet();
		Set<Class<? extends IMFElement>> values = Sets.newHashSet();
		String key;
		Class<? extends IMFElement> value;
		for (Map.Entry<String, Class<? extends IMFElement>> entry : map.entrySet()) {
			key = entry.getKey();
			Preconditions.checkState(!keys.contains(key), "Key already registered: %s", entry);
			keys.add(key);
			value = entry.getValue();
			Preconditions.checkState(!values.contains(value), "Value already registered: %s", entry);
			values.add(value);
		}
	}
	
	/**
	 * Every descriptor name must be non-empty (IllegalStateException otherwise) and unique within
	 * the list (RuntimeException naming this handler's public type and the repeated descriptor).
	 */
	protected final void checkAttributes(List<IClipboardAttributeDescriptor> list) {
		Set<String> attributeNames = Sets.newHashSet();
		String attributeName;
		for (IClipboardAttributeDescriptor attrDescr : list) {
			attributeName = attrDescr.getAttributeName();
			Preconditions.checkState(!Strings.isNullOrEmpty(attributeName));
			if (attributeNames.contains(attributeName)) {
				throw new RuntimeException(getPublicType() + " has an attribute already registered: " + attrDescr);
			}
			attributeNames.add(attributeName);
		}
	}
	

	public static final IClipboardAttributeDescriptor BENDPOINTS_ATTRIBUTE_TO_COPY = new ClipboardAttributeDescriptor("gr:bendpoints", "Bend Points", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE);
	public static final IClipboardAttributeDescriptor SHOW_COMMENT_ATTRIBUTE = new ClipboardBooleanAttributeDescriptor("gr:showComment", "Show Comment", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE);
	public static final IClipboardAttributeDescriptor SHOW_COMMENT_LOC_X = new ClipboardAttributeDescriptor("gr:commentX", "Comment X", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE);
	public static final IClipboardAttributeDescriptor SHOW_COMMENT_LOC_Y = new ClipboardAttributeDescriptor("gr:commentY", "Comment Y", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE);
	/**
	 * Mutable public lists filled once in the static block below; subclasses add them to their own
	 * descriptor lists.
	 */
	public static final List<IClipboardAttributeDescriptor> XY_ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
	public static final List<IClipboardAttributeDescriptor> SHOW_COMMENT_ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
	/**
	 * Unmodifiable set of the six graphical attribute names: "gr:x", "gr:y" and the names of the
	 * bend point and three comment descriptors.
	 */
	public static final Set<String> GRAPH_ATTRIBUTES;
	static {
		XY_ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("gr:x", "X", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE));
		XY_ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("gr:y", "Y", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE));
		SHOW_COMMENT_ATTRIBUTES_TO_COPY.add(SHOW_COMMENT_ATTRIBUTE);
		SHOW_COMMENT_ATTRIBUTES_TO_COPY.add(SHOW_COMMENT_LOC_X);
		SHOW_COMMENT_ATTRIBUTES_TO_COPY.add(SHOW_COMMENT_LOC_Y);
		Set<String> set = new HashSet<String>();
		set.add("gr:x");
		set.add("gr:y");
		set.add(BENDPOINTS_ATTRIBUTE_TO_COPY.getAttributeName());
		set.add(SHOW_COMMENT_ATTRIBUTE.getAttributeName());
		set.add(SHOW_COMMENT_LOC_X.getAttributeName());
		set.add(SHOW_COMMENT_LOC_Y.getAttributeName());
		GRAPH_ATTRIBUTES = Collections.unmodifiableSet(set);
	}
	
	public static final IClipboardAttributeDescriptor NAME_PROPERTY = new ClipboardAttributeDescriptor("name", "Name", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	
	/**
	 * Same as a plain descriptor except that it reports itself as usable by the extra search.
	 */
	public static final IClipboardAttributeDescriptor UUID_PROPERTY = new ClipboardAttributeDescriptor("uuid", "UUID", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL) {

		@Override
		public boolean canUsedByExtraSearch() {
			return true;
		}

	};

}
