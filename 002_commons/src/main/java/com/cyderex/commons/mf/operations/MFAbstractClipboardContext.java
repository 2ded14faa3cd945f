/*
 * Holds the state of one paste of clipboard element copies (dom4j trees) into a target model root,
 * and rewrites their ids and coordinates. The constructor gathers every id in the copied trees
 * into usedIds, works out the coordinate offset and seeds the old-to-new id maps. registerFullId
 * then gives each new element a free id and records the mapping, while copyAttribute copies
 * attributes, shifts gr:x and gr:y of the clipboard roots and defers id-reference attributes.
 * replaceIds must run after every element is registered, because it rewrites the deferred
 * attributes through the finished map using the static computeNewValue and replace helpers.
 * Subclasses supply computeIdPrefix and may override computeNewId, the coordinate hooks and
 * doRealignCoordinates.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public abstract class MFAbstractClipboardContext implements ClipboardContext {

	/**
	 * Pairs an id prefix with its component type, as returned by computeIdPrefix; only the type is
	 * passed on in registerFullId's result.
	 */
	public static final class IdPrefixInfo {
		public final String idPrefix;
		public final IDPrefixComponentType type;
		private String asString;

		public IdPrefixInfo(final String idPrefix, final IDPrefixComponentType type) {
			super();
			this.idPrefix = idPrefix;
			this.type = type;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof IdPrefixInfo) {
				IdPrefixInfo other = (IdPrefixInfo) obj;
				if (!(Objects.equal(idPrefix, other.idPrefix) && Objects
						.equal(type, other.type)))
					return false;
				else
					return true;
			} else {
				return false;
			}
		}

		/**
		 * Hashes only the type; this stays consistent with equals, since equal instances always
		 * share a type.
		 */
		public int hashCode() {
			return Objects.hashCode(type);
		}

		private String computeAsString() {
			return getClass().getSimpleName() + " {" + idPrefix + ", " + type + "}";
		}

		/**
		 * The text is built on first call and cached in asString, so later calls return the same
		 * string.
		 */
		@Override
		public final  String toString() {
			if (asString == null)
				asString = computeAsString();
			if (asString == null)
				asString = super.toString();
			return asString;
		}

	}

	/**
	 * One id reference read from an attribute value, together with the separator character that
	 * followed it, so the value can be rebuilt with its original separators.
	 */
	private static final class IdRefSepInfo {
		private final String idRef;
		private final char sep;

		private IdRefSepInfo(String idRef, char sep) {
			this.idRef = Preconditions.checkNotNull( idRef );
			this.sep = Preconditions.checkNotNull( sep );
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof IdRefSepInfo) {
				IdRefSepInfo other = (IdRefSepInfo) obj;
				if (!(Objects.equal(idRef, other.idRef) && Objects.equal(sep,
						other.sep)))
					return false;
				else
					return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Hashes only idRef, which equal instances always share.
			return Objects.hashCode(idRef);
		}

	}
	
	/**
	 * Marks one attribute of a pasted DOM element whose value holds id references; replaceIds
	 * rewrites it once all new ids are known. Equality on element and name keeps a set from
	 * holding the same attribute twice.
	 */
	public static final class IdRefAttributeInfo {

		public final Element element;
		public final String attributeName;

		private IdRefAttributeInfo(final Element element,
				final String attributeName) {
			super();
			this.element = Preconditions.checkNotNull(element);
			this.attributeName = Preconditions.checkNotNull(attributeName);
		}

		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof IdRefAttributeInfo) {
				final IdRefAttributeInfo other = (IdRefAttributeInfo) obj;
				if (!(Objects.equal(this.element, other.element) && Objects
						.equal(this.attributeName, other.attributeName)))
					return false;
				else
					return true;
			} else {
				return false;
			}
		}

		public int hashCode() {
			return Objects.hashCode(element, attributeName);
		}

	}

	

	/**
	 * Public key string; it is not read anywhere in this class.
	 */
	public static final String TRANSLATE_COORDINATES = "$_TRANSLATE_COORDINATES_$"; //$NON-NLS-1$

	private final IMFIdProvider idProvider;
	private final IMFRootElement targetRootElement;
	private final IProject fProject;
	private final IProject[] referencedProjects;
	private final IMFElement mainTargetElem;
	private final IMFElement topLevelView;
	private final boolean excludeExternalConnections;
	/**
	 * Old id to the newly created element, filled by registerFullId.
	 */
	private final Map<String,IMFElement> oldId2NewElemMap;
	private final Collection<String> unknownTags;
	/**
	 * Ids of every element in the copied trees, roots and descendants alike.
	 */
	private final  Set<String> copiedElementsIdSet;
	/**
	 * Only the clipboard root copies; copyAttribute shifts coordinates just for these.
	 */
	private final Set<Element> copiedElementsCopy;
	/**
	 * Ids of the clipboard roots; registerFullId selects new elements whose old id is in here.
	 */
	private final Set<String> copiedElementsCopyId;
	private final Map<String,String> oldId2newIdMap;
	private final Map<String,String> newId2OldIdMap;
	/**
	 * Ids that a new id must not take: starts as copiedElementsIdSet and grows with each id
	 * assigned and each external connection id.
	 */
	private final Set<String> usedIds;
	private final Set<IdRefAttributeInfo> idRefAttributes = Sets.newHashSet();
	private final Set<IMFElement> elemToSelect;
	private final int deltaX;
	private final int deltaY;
	private final boolean hasCursorLocation;
	/**
	 * New elements whose gr:x or gr:y was shifted by the delta, handed to doRealignCoordinates.
	 */
	private final Set<MFElement> fElemsAffectedByDelta = Sets.newHashSet();
	
	private final Set<IMFElement> createdElements = Sets.newHashSet();

	
	public MFAbstractClipboardContext(
									Set<ClipboardElement> copiedElemSet,
									IMFRootElement targetRootElement,
									IMFElement mainTargetElem, 
									int x, 
									int y,
									boolean hasCursorLocation, 
									boolean translateCoordinates,
									boolean excludeExternalConnections,
									Map<String,String> initOldId2newIdMap,
									final IProject project) {

		this.targetRootElement = targetRootElement;
		this.idProvider = targetRootElement.getIdProvider();
		this.mainTargetElem = mainTargetElem;
		this.topLevelView = findTopLevelView(mainTargetElem);
		this.unknownTags = new HashSet<>();
		this.excludeExternalConnections = excludeExternalConnections;
		this.fProject = Preconditions.checkNotNull(project);
		this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(
				targetRootElement);
		this.oldId2NewElemMap = new HashMap<>();
		this.copiedElementsIdSet = new HashSet<>();
		Set<Element> elems = new HashSet<>();
		// Start at the largest int so the first parsed coordinate always becomes the minimum.
		int topLeftCornerX = Integer.MAX_VALUE;
		int topLeftCornerY = Integer.MAX_VALUE;
		boolean enableDelta = false;
		String modelId = getRootElement().getModelId();
		this.copiedElementsCopyId = new HashSet<>();
		this.copiedElementsCopy = new HashSet<>();

		for (ClipboardElement copiedElem : copiedElemSet) {
			Element copy = copiedElem.copy;
			
			this.copiedElementsCopy.add(copy);
			this.copiedElementsCopyId.add(copy.attributeValue("id"));
			
			// A copy whose gr:x or gr:y is missing or not numeric is left out of the top-left
			// corner; delta translation is turned on as soon as one copy parses both.
			try {
				topLeftCornerX = Math.min(topLeftCornerX,
						(int) Float.parseFloat(MFPlugin.getAttribute(copy,
								"gr:x", modelId)));
				topLeftCornerY = Math.min(topLeftCornerY,
						(int) Float.parseFloat(MFPlugin.getAttribute(copy,
								"gr:y", modelId)));
				enableDelta = true;
			} catch (NumberFormatException e) {
			}
			// Walks each copy's whole subtree so descendants' ids are also reserved below.
			fillElementSet(elems, copy );
		}
		
		
		for (Element elem : elems) {
			final String id = elem.attributeValue("id");
			if ( id != null)
				this.copiedElementsIdSet.add(id);
		}
		
		// A caller-supplied mapping seeds the map so earlier id choices carry into this paste.
		this.oldId2newIdMap = new HashMap<>();
		if ( initOldId2newIdMap != null && ! initOldId2newIdMap.isEmpty() ) {
			this.oldId2newIdMap.putAll( initOldId2newIdMap );
		}
		
		// Inverse of oldId2newIdMap; if two old ids map to the same new id, the one put last wins.
		newId2OldIdMap = Maps.newHashMap();
		for (Map.Entry<String,String> entry : oldId2newIdMap.entrySet()) {
			newId2OldIdMap.put( entry.getValue() , entry.getKey() );
		}

		// Seeding usedIds with the copied ids means a new id never collides with an id still
		// present in the clipboard.
		this.usedIds = new HashSet<>(this.copiedElementsIdSet);
		
		this.elemToSelect = new HashSet<>();

		// With translation the copied group's top-left corner lands on (x, y): copies at gr:x 40
		// and 100 with x = 200 give deltaX = 160, so they move to 200 and 260. Otherwise x and y
		// are added to each coordinate as given.
		if (enableDelta && translateCoordinates) {
			this.deltaX = x - topLeftCornerX;
			this.deltaY = y - topLeftCornerY;
		} else {
			this.deltaX = x;
			this.deltaY = y;
		}
	
		this.hasCursorLocation = hasCursorLocation;
		

	}
	
	/**
	 * Bundles the results of the paste; the id map is passed as a copy, so later changes to this
	 * context don't reach it.
	 */
	public PasteOperationInfo buildPasteOperationInfo( final List<IMFOperation> redoOperations , final List<IMFOperation> undoOperations) {
		return new PasteOperationInfo( getCreatedElements() , getElems() , redoOperations , undoOperations , this.targetRootElement , getOldId2newIdMapCloned() , getUnknownTags() , getClass().getSimpleName() );
	}

	public final IMFElement getTopLevelTargetView() {
		return this.topLevelView;
	}
	
	protected final IMFElement findTopLevelView( final IMFElement input ) {
		return computeClipboardTopLevelView(input);
	}
	
	/**
	 * Returns the top level view containing the specified argument. If the
	 * argument is a top level view in turn returns the argument itself. If the
	 * argument is null or has no clipboard handler, returns null. Searches for
	 * the top level view along the parent chain of the <b>model tree</b>.
	 * 
	 * @param input
	 *            A model object.
	 * @return The top level view, or null.
	 * 
	 */
	public final static IMFElement computeClipboardTopLevelView( final IMFElement input ) {
		// A null input or one without a handler ends the search with null; the handler is cast to
		// AbstractMFClipboardHandler to ask isTopLevelView.
		final AbstractMFClipboardHandler clipboardHandler = input != null ? (AbstractMFClipboardHandler) input.getClipboardHandler() : null;
		if ( clipboardHandler == null ) {
			return null;
		}
		else
			if ( clipboardHandler.isTopLevelView(input)) {
				return input;
			}
		// Not a top-level view: repeat on the parent until one is found or the chain runs out.
		return computeClipboardTopLevelView( input.getParentElement() );
	}

	public final IProject getProject() {
		return this.fProject;
	}


	protected final Set<IdRefAttributeInfo> getIdRefAttributes() {
		return Collections.unmodifiableSet(this.idRefAttributes);
	}

	protected final Map<String,String> getOldId2newIdMap()  {
		return Collections.unmodifiableMap(this.oldId2newIdMap);
	}

	protected final Map<String,String> getNewId2OldIdMap()  {
		return Collections.unmodifiableMap(this.newId2OldIdMap);
	}
	
	
	/**
	 * Unlike the other map getters, this returns the live map, so callers can change it.
	 */
	protected final Map<String,IMFElement> getOldId2NewElemMap() {
		return this.oldId2NewElemMap;
	}
	
	public final IProject[] getReferencedProjects() {
		return this.referencedProjects;
	}

	public final IMFRootElement getRootElement() {
		return this.targetRootElement;
	}
	
	protected final String getModelId() {
		return this.targetRootElement.getModelId();
	}


	protected  final IMFIdProvider getIdProvider() {
		return this.idProvider;
	}
	
	public final IMFElement getMainTargetElem() {
		return this.mainTargetElem;
	}

	
	/**
	 * Reports whether id already names an element in the target root. An element under a different
	 * top-level view than the paste target counts as unused; when the target has no top-level
	 * view, any existing element counts.
	 */
	public boolean isUsedInProject(final String id) {
		if ( id == null || id.equals(""))
			return false;
		
			IMFElement e = getRootElement().getElementById(id);
			
			if ( getTopLevelTargetView() != null && e != null ) {
				IMFElement wb = findTopLevelView(e);
				if ( wb != getTopLevelTargetView() ) {
					// ids belonging to a different top level view do not conflict
					return false;
				}
			}
			
			if ( e != null )
				return true;
			return false;

	}
	
	/**
	 * Adds the given element and all of its descendants to elems.
	 */
	public final static void fillElementSet(final Set<Element> elems, final Element copy ) {
		elems.add(copy);
		for (Iterator<?> i = copy.elements().iterator(); i.hasNext();) {
			final Element e = (Element) i.next();
			fillElementSet(elems, e );
		}
	}

	public final boolean excludeExternalConnections() {
		return this.excludeExternalConnections;
	}
	
	public final Collection<IMFElement> getElems() {
		return this.elemToSelect;
	}

	public final boolean isUsedInClipboardElementSet(String id) {
		return this.copiedElementsIdSet.contains(id);
	}

	public final IMFElement getCreatedElement(String oldId) {
		return this.oldId2NewElemMap.get(oldId);
	}

	/**
	 * Reserves every id in the given external connections so new ids won't reuse them; call it
	 * before registerFullId.
	 */
	public final void setExternalConnectionSet(Collection<Object> externalConnectionSet) {
		addExternalConnectionSet( this.usedIds , externalConnectionSet);
	}

	public final void registerIdRefAttribute(final Element elem, final String attrName) {
		this.idRefAttributes.add( new IdRefAttributeInfo( elem , attrName ) );
	}

	/**
	 * Assigns elem a new id and records the mapping; a copy without an id is skipped. The id comes
	 * from the id provider's first free id under parentId for the element's public type, avoiding
	 * usedIds; the new id is added to usedIds so the next call picks another.
	 */
	public void registerFullId(final Element copy, final  IMFElement elem, final String parentId) {
		final String oldId = copy.attributeValue("id");
		if ( oldId == null )
			return;
		// The warning is printed only; registration still goes ahead.
		if ( ! this.usedIds.contains( oldId ) ) {
			System.err.println( "WARNING: the oldId '" + oldId + "' is missing in usedIds set");
		}
		
		
		Class<? extends IMFElement> publicType = elem.getPublicType(); 
		
		String newId = this.getIdProvider().getFirstFreeId(parentId, publicType , this.usedIds , true ).idValue;
		
		this.usedIds.add(newId);
		MFElement impl = (MFElement)elem;
		impl.setAttribute("id", newId);
		this.oldId2newIdMap.put( oldId , newId );
		this.newId2OldIdMap.put( newId , oldId );
		checkDuplications( "MFAbstractClipboardContext.registerId(1)" , getOldId2newIdMap() );
		oldId2NewElemMap.put(oldId, elem);
		// Only elements made from clipboard roots are selected after the paste, not their
		// descendants.
		if (this.copiedElementsCopyId.contains(oldId)) {
			this.elemToSelect.add(elem);
		}
	}

	/**
	 * Gives the id prefix for an element in subUnitPath, considering the projects the target root
	 * references; its result feeds computeNewId.
	 */
	protected abstract IdPrefixInfo computeIdPrefix( String subUnitPath , final IProject[] referencedProjects );
	
	
	/**
	 * Same bookkeeping as the three-argument registerFullId, but the new id comes from
	 * computeNewId with the subclass's prefix, and the old id, new id and prefix type (or null)
	 * are returned.
	 */
	public ClipboardContext.IRegisteredFullIdInfo registerFullId(final Element copy, final  IMFElement elem, final String subUnitPath, final String parentId) {
		final String oldId = copy.attributeValue("id");
		if ( ! this.usedIds.contains( oldId ) ) {
			System.err.println( "WARNING: the oldId '" + oldId + "' is missing in usedIds set");
		}

		final IdPrefixInfo idPrefixInfo = computeIdPrefix(subUnitPath, getReferencedProjects());
		
		final String newId = computeNewId(idPrefixInfo, elem , parentId, this.usedIds );
		this.usedIds.add(newId);
		MFElement impl = (MFElement)elem;
		impl.setAttribute("id", newId);
		this.oldId2newIdMap.put( oldId , newId );
		this.newId2OldIdMap.put( newId , oldId );
		checkDuplications( "MFAbstractClipboardContext.registerId(2)" , getOldId2newIdMap() );
		oldId2NewElemMap.put(oldId, elem);
		if (this.copiedElementsCopyId.contains(oldId)) {
			this.elemToSelect.add(elem);
		}
		
		return new ClipboardContext.RegisteredFullIdInfo(oldId, newId, idPrefixInfo != null ? idPrefixInfo.type : null);
	}

	/**
	 * Throws unless overridden, so a subclass that calls the four-argument registerFullId must
	 * supply its own id scheme.
	 */
	protected String computeNewId(final IdPrefixInfo idPrefixInfo, final  IMFElement elem , final String parentId, Set<String> usedIds ) {
		throw new UnsupportedOperationException();
	}
	

	/**
	 * Copies one attribute from copy to newElem and returns the value set, or null when the
	 * attribute is refused or is an id reference that replaceIds will rewrite later.
	 */
	public String copyAttribute(final Element copy, final IMFElement newElem, IClipboardAttributeDescriptor attrDescr, final IMFElement targetElem) {
		MFElement newMFElem = (MFElement)newElem;
		final String qName  = attrDescr.getAttributeName();
		// Only the exact names gr:x and gr:y are treated as coordinates.
		final boolean isGrX = "gr:x".equals(qName);
		final boolean isGrY = "gr:y".equals(qName);
		
		
		// check if the attribute is allowed for the element to which is being copied (one of the copy's own kind takes
		// every attribute of the copy, also those its handler doesn't declare)
		if (!copy.getQualifiedName().equals(newMFElem.getDOMElement().getQualifiedName()) && !isAvailableAttributeFor( qName, newElem ) ) {
			return null;
		}
		
		// If control reaches this point the new element certainly allows the attribute to be copied
		String value = MFPlugin.getAttribute(copy, qName, getModelId());

		// X Y are not mandatory, so sometimes they are not present
		if ((isGrX || isGrY) && "".equals(value))
			value = Integer.toString(0);
		
		// the coordinates are translated only of the copied values
		if (!"".equals(value)) {
			// Descendants keep their stored coordinates; only clipboard roots are moved by the
			// delta. A non-numeric value skips the shift and is set as read.
			if ( this.copiedElementsCopy.contains(copy) ) {
				try {
					if (isGrX) {
						// The value is truncated to int before adding the delta, so "12.7" with
						// deltaX 10 gives "22"; the subclass hook may then change it.
						value = Integer
								.toString((int) Float.parseFloat(value)
										+ this.deltaX);
						value = updateNewGrX(value, newElem, targetElem, this.hasCursorLocation);
						this.fElemsAffectedByDelta.add(newMFElem);
					} else
					if (isGrY) {
						value = Integer
								.toString((int) Float.parseFloat(value)
										+ this.deltaY);
						value = updateNewGrY(value, newElem, targetElem, this.hasCursorLocation);
						this.fElemsAffectedByDelta.add(newMFElem);
					}
				} catch (NumberFormatException e) {
				}
			}
			
			newMFElem.setAttribute(qName, value);
			
			// The value just set still holds old ids; registering the attribute lets replaceIds
			// map them once every new id is known.
			if ( attrDescr.isIdRefsType() ) {
				final Element newEl = newMFElem.getDOMElement();
				registerIdRefAttribute(newEl,qName);
				return null;
			}

		}
		return value;
	}
	
	/**
	 * Hook for subclasses to adjust a shifted gr:y; by default it returns the value unchanged.
	 */
	protected String updateNewGrY( String currentValue, final IMFElement newElem, final IMFElement targetElem , final boolean hasCursorLocation) {
		return currentValue;
	}
	
	/**
	 * Hook for subclasses to adjust a shifted gr:x; by default it returns the value unchanged.
	 */
	protected String updateNewGrX( String currentValue, final IMFElement newElem, final IMFElement targetElem , final boolean hasCursorLocation) {
		return currentValue;
	}

	
	/**
	 * Passes the elements whose coordinates were shifted, read-only, to the subclass hook; it does
	 * nothing by default.
	 */
	public final void realignCoordinates() {
		doRealignCoordinates( Collections.unmodifiableSet(this.fElemsAffectedByDelta) );
	}
	
	protected void doRealignCoordinates(final Set<MFElement> affectedElemSet) {
	}

	
	/**
	 * Rewrites every registered id-reference attribute through the old-to-new map; the operation
	 * lists are not used here. Call it after all elements are registered, or references to later
	 * elements keep their old ids.
	 */
	public void replaceIds(final List<IMFOperation> redoOperations , final List<IMFOperation> undoOperations ) {
		checkDuplications("MFClipboardContext.replaceIds()",getOldId2newIdMap());
		for (IdRefAttributeInfo info : this.getIdRefAttributes()) {
			replace(info.element, info.attributeName, GENERIC_IDREF_SEPERATORS,
					this.getOldId2newIdMap(), this.getModelId());
		}
	}

	protected final static void checkDuplications(String msg, Map<String,String> oldId2newIdMap ) {
		if ( "".equals("") )
			return;
		
		final Collection<String> intersection = CollectionUtils.intersection( oldId2newIdMap.keySet() , oldId2newIdMap.values()  );
		if ( intersection != null && ! intersection.isEmpty() ) {
			final Map<String,String> oldId2newIdMapInv = new HashMap<String,String>();
			for (Map.Entry<String,String> entry : oldId2newIdMap.entrySet()) {
				oldId2newIdMapInv.put( entry.getValue() , entry.getKey() );
			}
			System.out.println( msg + " intersection not empty size=" + intersection.size() );
			for (String dId : intersection) {
				String oldId = oldId2newIdMapInv.get( dId );
				String newId = oldId2newIdMap.get( dId );
				System.out.println( "dId=" + dId + " oldId=" + oldId + " newId=" + newId );
			}
		}
	}
	
	/**
	 * Collects the id of e and of all its descendants, depth first; elements without an id add
	 * nothing.
	 */
	protected final static void addAllIds(final Element e, final Set<String> ids) {
		final String id = e.attributeValue("id");
		if ( id != null )
			ids.add(id);
		for (Iterator<?> i = e.elementIterator(); i.hasNext(); ) {
			final Element c = (Element)i.next();
			addAllIds(c,ids);
		}
	}

	
	/**
	 * Adds all the ids referenced by the selected 'external connections'
	 */
	public static final void addExternalConnectionSet(final Set<String> usedIds, final Collection<Object> externalConnectionSet) {
		if (externalConnectionSet == null || externalConnectionSet.isEmpty())
			return;

		for (final Object obj : externalConnectionSet) {
			final ClipboardElement copiedElem = (ClipboardElement)obj;
			final Element copiedElemCopy = copiedElem.copy;
			final List<Element> children = new ArrayList<>(copiedElemCopy.selectNodes(".//*"));
			children.add(copiedElemCopy);
			for (Element copy : children) {
				String id = copy.attributeValue("id","");
				if ( ! StringUtils.isEmpty(id) )
					usedIds.add(id);
			}
		}
	}

	public final Set<IMFElement> getCreatedElements() {
		return Collections.unmodifiableSet(this.createdElements);
	}

	/**
	 * Null and elements already recorded are ignored.
	 */
	public final void notifyCreatedElement( final IMFElement createdElement ) {
		if (createdElement == null || this.createdElements.contains(createdElement) ) {
			return;
		}
		this.createdElements.add(createdElement);
	}

	/**
	 * Null and elements not recorded are ignored.
	 */
	public final void notifyUnCreatedElement( final IMFElement createdElement ) {
		if (createdElement == null || ! this.createdElements.contains(createdElement) ) {
			return;
		}
		this.createdElements.remove(createdElement);
	}
	
	public final Map<String,String> getOldId2newIdMapCloned() {
		return new HashMap<String,String>( this.oldId2newIdMap );
	}
	
	/**
	 * Maps ids in a value split on one separator. For each part, oldIds are tried in order until
	 * one changes it. With exactMatch the whole part must equal an old id: "a;b" with a mapped to
	 * x gives "x;b". Without it the first occurrence inside the part is replaced, so "a.p" gives
	 * "x.p". An old id missing from the map stands for itself.
	 */
	public final static String computeNewValue(final  String oldValue , final char separatorChar , final Map<String,String> oldId2newIdMap , String[] oldIds , boolean exactMatch ) {
		final String[] idRefs = StringUtils.split(oldValue, separatorChar);
		for (int i = 0; i < idRefs.length; i++) {
			String idRef = idRefs[i];
			String newIdRef = idRef;
			for (int j = 0; oldIds != null && (j < oldIds.length) && newIdRef.equals(idRef); j++) {
				String oldId = oldIds[j];
				String newId = StringUtils.defaultIfEmpty(oldId2newIdMap.get(oldId), oldId);
				if ( exactMatch ) {
					if ( idRef.equals(oldId) )
						newIdRef = newId;
				}
				else {
					newIdRef = StringUtils.replaceOnce(idRef, oldId, newId);
				}
			}
			idRefs[i] = newIdRef;
		}
		return StringUtils.join(idRefs, separatorChar);
	}

	public final void registerUnknownTag(String unknownTag) {
		if ( ! StringUtils.isBlank(unknownTag) ) {
			this.unknownTags.add( unknownTag );
		}
	}
	public final Collection<String> getUnknownTags()  {
		return Collections.unmodifiableCollection(this.unknownTags);
	}
	
	/**
	 * Always true in this class.
	 */
	public final boolean checkMultipleCardinality()  {
		return true;
	}
	
	/**
	 * Wraps doComputeNewValue so any exception or error is logged with the value and separators
	 * and the old value is returned, leaving the attribute as it was.
	 */
	public static final String computeNewValue(final  String oldValue , final char[] separatorChars, final Map<String,String> oldId2newIdMap  ) {
		try {
			return doComputeNewValue(oldValue, separatorChars, oldId2newIdMap);
		} catch (Throwable e) {
			final String message = "Exception computing new value for oldValue='" + oldValue + "' separatorChars='" + ArrayUtils.toString( separatorChars , "" ) + "'";
			Logs.logError(e,message,MFPlugin.getDefault().getBundle() );
			return oldValue;
		}
	}

	/**
	 * Rewrites one attribute through the map and returns true only when its value changed; an
	 * empty or missing value is left alone.
	 */
	public static boolean replace(Element elem , String qName , char[] separatorChars , Map<String,String> oldId2newIdMap , String modelId ) {
		final String oldValue = MFPlugin.getAttribute(elem, qName , modelId );

		if (StringUtils.isEmpty(oldValue)) {
			return false;
		}
		
		final  String newValue = computeNewValue( oldValue , separatorChars , oldId2newIdMap );
		
		if ( ! oldValue.equals(newValue) ) {
			MFPlugin.setAttribute(elem, qName , newValue, modelId);
			return true;
		}
		return false;
	}


	/**
	 * Replaces with '@' every occurrence of externalStr that is not adjacent
	 * to an id-ref separator (unless externalStr itself begins or ends with one).
	 */
	public static String replaceExternalStr( String value , final String externalStr , char[] separatorChars ) {
		if ( StringUtils.isEmpty(value) || StringUtils.isEmpty(externalStr) ) {
			return value;
		}
		
		// Fast exit: with no occurrence the value comes back as is.
		if ( value.indexOf(externalStr) < 0 ) {
			return value;
		}

		int value_length = value.length();
		int externalStr_length = externalStr.length();
		char externalStrFirstChar = externalStr.charAt(0);
		char externalStrLastChar = externalStr.charAt(externalStr_length-1);
		
		// A separator at either end of externalStr turns off the adjacency check on that side.
		boolean startsWithSep = ArrayUtils.contains(separatorChars, externalStrFirstChar);
		boolean endsWithSep = ArrayUtils.contains(separatorChars, externalStrLastChar);
		
		int index = 0;

		while (true) {
			index = value.indexOf(externalStr, index );
			if ( index < 0 )
				break;
			
			boolean replaceFlag = true;
			
			// Checks if preceded by an idrefseparator or nothing
			int indexPre = index-1;
			int indexSuc = index+externalStr_length;
			
			if ( replaceFlag && (! startsWithSep)  && (indexPre >= 0) ) {
				char c = value.charAt(indexPre);
				if (ArrayUtils.contains(separatorChars, c)) {
					replaceFlag = false;
				}
			}
			
			if ( replaceFlag && (! endsWithSep)  && (indexSuc < value_length) ) {
				char c = value.charAt(indexSuc);
				if (ArrayUtils.contains(separatorChars, c)) {
					replaceFlag = false;
				}
			}
			
			// Each replacement swaps the whole match for a single '@', so "aXb;X" with externalStr
			// "X" and separator ';' gives "a@b;X": the second X follows ';' and is kept.
			// value_length is refreshed because the string got shorter.
			if ( replaceFlag ) {
				String left = StringUtils.substring(value, 0, index);
				String right = StringUtils.substring(value, indexSuc, value_length);
				value = left + '@' + right;
				value_length = value.length();
			}
			// Moving one past the match start keeps the search going after the '@' or past a kept
			// match.
			index++;
		}
		return value;
	}
	
	/**
	 * Single-entry list used as the only external string when the separators don't include '.'.
	 */
	private static final String[] EXTERNAL_STR_ARRAY_TEMP = {""};
	
	private static final String doComputeNewValue(final  String oldValue , final char[] separatorChars, final Map<String,String> oldId2newIdMap  ) {
		if (Strings.isNullOrEmpty(oldValue)) {
			if ( MFDebugHelper.ENABLED )
				new Exception("Invalid empty value").printStackTrace();
			return oldValue;
		}
		
		final String[] seps;
		// With '.' among the separators, each entry of RESERVED_PARAM_INTRANAMES is tried in turn,
		// and the first one that changes the value decides the result.
		if (ArrayUtils.contains(separatorChars, '.'))
			seps = RESERVED_PARAM_INTRANAMES;
		else
			seps = EXTERNAL_STR_ARRAY_TEMP;

		for (String externalStr : seps) {
			final List<String> currentNewValueList = new ArrayList<>();

			final boolean startsWith = oldValue.startsWith(externalStr);
			final boolean endsWith = oldValue.endsWith(externalStr);

			// The value is cut at the '@' markers, so each part can be mapped on its own and the
			// external string joined back in afterwards.
			final String[] parts = StringUtils.split(replaceExternalStr(oldValue, externalStr, separatorChars), '@');

			for (String currOldValue : parts) {
				coded: {
					// split the part into id refs, remembering the separator following each one
					String currWithSep = new StringBuilder(String.valueOf(currOldValue)).append(separatorChars[0]).toString();
					StringBuffer sb = new StringBuffer();
					List<IdRefSepInfo> list = Lists.newArrayList();
					for (int charIndex = 0; charIndex < currWithSep.length(); charIndex++) {
						char c = currWithSep.charAt(charIndex);
						if (ArrayUtils.contains(separatorChars, c)) {
							final String idRef = sb.toString();
							list.add(new IdRefSepInfo(idRef, c));
							sb = new StringBuffer();
						} else {
							sb.append(c);
						}
					}

					// Holds because the last character scanned is always a separator, which
					// empties the buffer.
					Preconditions.checkState(sb.length() == 0, "StringBuffer must be empty instead of '%s'", sb);
					StringBuffer newValueSb = new StringBuffer();

					for (IdRefSepInfo p : list) {
						// An id missing from the map is kept as it was, so the separators in
						// between are kept too.
						String newIdRef = StringUtils.defaultIfEmpty(oldId2newIdMap.get(p.idRef), p.idRef);
						newValueSb.append(new StringBuilder(String.valueOf(newIdRef)).append(p.sep).toString());
					}
					String newCurrentValue = newValueSb.toString();
					// Drops the separator appended above: "n1;n2;" becomes "n1;n2".
					newCurrentValue = StringUtils.substring(newCurrentValue, 0, newCurrentValue.length() - 1);
					currentNewValueList.add(newCurrentValue);

				} // end BLOCK coded
			}

			// Split drops empty leading and trailing pieces, so the external string is put back at
			// the ends where oldValue began or ended with it.
			String newValue = StringUtils.join(currentNewValueList, externalStr);
			if (startsWith)
				newValue = new StringBuilder(String.valueOf(externalStr)).append(newValue).toString();
			if (endsWith)
				newValue = new StringBuilder(String.valueOf(newValue)).append(externalStr).toString();

			// The first external string that changes the value wins; if none does, oldValue is
			// returned.
			if (!oldValue.equals(newValue))
				return newValue;
		}
		return oldValue;
	}

	/**
	 * Refuses qName only when the target's handler is an AbstractMFClipboardHandler whose copy
	 * list exists and lacks the name; a null list or any other handler allows every attribute.
	 */
	public static boolean isAvailableAttributeFor(final String qName, final IMFElement tgElem) {
		
		final IMFClipboardHandler newElemClipboardHandler = tgElem.getClipboardHandler();
		if ( newElemClipboardHandler instanceof AbstractMFClipboardHandler ) {
			final Set<String> attributeNamesToCopy = ((AbstractMFClipboardHandler)newElemClipboardHandler).getAttributeNamesToCopy();
			if ( attributeNamesToCopy != null ) {
				if ( ! attributeNamesToCopy.contains(qName))
					return false;
			}
		}
		return true;
	}

	
	/**
	 * Rewrites one attribute using the exact or partial matching of computeNewValue, and only when
	 * oldIds is not empty. A change is paired with redo and undo SetAttribute operations, added
	 * only if the DOM element carries an IMFElement that has a root.
	 */
	public static void replace(Element elem , String qName , char separatorChar , Map<String,String> oldId2newIdMap , String[] oldIds , boolean exactMatch , final List<IMFOperation> redoOperations , final List<IMFOperation> undoOperations , String modelId ) {
		if ( oldIds == null || oldIds.length == 0)
			return;
		// The XPath expression "@qName" reads the attribute's text.
		String oldValue = elem.valueOf( new StringBuilder().append('@').append(qName).toString() );
		
		final  String newValue = computeNewValue( oldValue , separatorChar , oldId2newIdMap , oldIds , exactMatch );
		if ( ! oldValue.equals(newValue) ) {
			MFPlugin.setAttribute(elem, qName , newValue, modelId);
			if ( elem.getData() instanceof IMFElement ) {
				IMFElement ano = (IMFElement)elem.getData();
				final IMFRootElement rootElement = ano.getRootElement();
				if ( rootElement != null ) {
					redoOperations.add( new SetAttributeMFOperation(ano,qName,newValue,rootElement ) );
					undoOperations.add( new SetAttributeMFOperation(ano,qName,oldValue,rootElement ) );
				}
			}
		}
	}
	
	
	/**
	 * Prints the map to standard output, sorted by old id, with both columns padded to ten
	 * characters.
	 */
	public final static void printOutOldId2newIdMap( Map<String,String> oldId2newIdMap ) {
		System.out.println("oldId2newIdMap");
		List<String> oldIds = new ArrayList<String>(oldId2newIdMap.keySet());
		Collections.sort(oldIds);
		for (String oldId : oldIds) {
			System.out.println(
					StringUtils.rightPad(oldId,10) + " => " + StringUtils.rightPad(oldId2newIdMap.get(oldId),10)
			);
		}
	}

}
