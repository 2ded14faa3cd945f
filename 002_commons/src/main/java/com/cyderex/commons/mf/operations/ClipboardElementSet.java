/*
 * Gathers the clipboard elements of one copy into a read-only set and derives lookup data from
 * them. The constructor binds one CopyInfoContributor and records each element's placed ids and
 * layout copies. It merges the contributors of every element's clipboard handler, then lets each
 * contributor fill a shared Info set. Lookups by id and by type build their indexes lazily on the
 * first call. The nested CopyInfoContributor accepts per-element contributions until the first
 * read; after that, any further addition fails.
 */
package com.cyderex.commons.mf.operations;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCoordinates;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.CopyInfo.OldCommonParent;
import com.cyderex.commons.mf.operations.IMFClipboardHandler.ExtraClipboardAttributeChange;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor.Info;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public final class ClipboardElementSet {
	public final Collection<ClipboardElement> datas;
	public final Collection<ClipboardElement> datas2;
	public final Set<ClipboardElement> elements;
	public final OldCommonParent oldCommonParent;
	// maps placed element old ids to their copied layout (dom element)
	public Map<String, Element> placedElemOldId2copiedLayoutElem;
	public final Collection<ExtraClipboardAttributeChange> attrChanges;
	public final Set<IMFClipboardHandlerContributor> clipboardHandlerContributors;
	public final Set<Info> contributorsInfo;
	public final CopyInfoContributor copyInfoContributor;
	public final IProject[] referencedProjects;
	public final IProject project;
	/**
	 * Id index, built on the first getElementById call; if two elements share an id, the one
	 * iterated last wins.
	 */
	private Map<String, ClipboardElement> elemsById;
	/**
	 * Type index, built once on the first getElementsByType call and reused for every later call.
	 */
	private Map<Class<? extends IMFElement>, Set<ClipboardElement>> elemsByType;
	/**
	 * Filled in element iteration order; an id placed by several elements appears once per
	 * element.
	 */
	public List<String> placedElemOldIds;

	public ClipboardElementSet(final Set<ClipboardElement> elems, final OldCommonParent oldCommonParent, final Collection<ClipboardElement> datas, final Collection<ClipboardElement> datas2,
			final Collection<ExtraClipboardAttributeChange> attrChanges, final CopyInfoContributor copyInfoContributor) {
		this.elements = Collections.unmodifiableSet(elems);
		this.oldCommonParent = oldCommonParent;
		this.datas = Collections.unmodifiableCollection(datas);
		this.datas2 = Collections.unmodifiableCollection(datas2);
		this.attrChanges = Collections.unmodifiableCollection(attrChanges);
		this.copyInfoContributor = copyInfoContributor;
		checkNotNull(copyInfoContributor);
		// Throws IllegalStateException if this contributor was already bound to another set, so
		// each contributor serves exactly one ClipboardElementSet.
		copyInfoContributor.usedByClipboardElementSet(this);
		this.project = copyInfoContributor.project;
		this.referencedProjects = copyInfoContributor.referencedProjects;
		this.placedElemOldIds = Lists.newArrayList();
		this.placedElemOldId2copiedLayoutElem = Maps.newHashMap();
		Set<IMFClipboardHandlerContributor> contributors = Sets.newHashSet();
		for (final ClipboardElement clipElem : elems) {
			final Set<String> placedIdSet = clipElem.getPlacedElemIds();
			this.placedElemOldIds.addAll(placedIdSet);
			for (final String oldPlacedId : placedIdSet) {
				// Only ids that have a layout copy get a map entry; when an id repeats across
				// elements, the later layout copy replaces the earlier one.
				final Element layoutCopy = clipElem.getLayoutCopy(oldPlacedId);
				if (layoutCopy != null) {
					this.placedElemOldId2copiedLayoutElem.put(oldPlacedId, layoutCopy);
				}
			}

			final IMFClipboardHandler clipboardHandler = clipElem.getClipboardHandler();
			// Elements without a handler, and handlers returning null or an empty set, add no
			// contributors; the set removes duplicates across elements.
			if (clipboardHandler != null) {
				final Set<IMFClipboardHandlerContributor> localContributors = clipboardHandler.getClipboardHandlerContributors();
				if (localContributors != null && !localContributors.isEmpty()) {
					contributors.addAll(localContributors);
				}
			}
		}
		this.clipboardHandlerContributors = Collections.unmodifiableSet(contributors);

		Set<Info> contributorsInfoSet = Sets.newHashSet();
		for (final IMFClipboardHandlerContributor contributor : this.clipboardHandlerContributors) {
			// Contributors receive this set while contributorsInfo is still null, so they must not
			// read that field; all of them write into the same shared set.
			contributor.fillInfoSet(contributorsInfoSet, this, copyInfoContributor.referencedProjects);
		}
		this.contributorsInfo = Collections.unmodifiableSet(contributorsInfoSet);
	}

	/**
	 * Returns null for an id that no element has.
	 */
	public ClipboardElement getElementById(String id) {
		if (elemsById == null) {
			elemsById = Maps.newHashMap();
			for (ClipboardElement elem : elements) {
				elemsById.put(elem.id, elem);
			}
		}
		return elemsById.get(id);
	}

	public Set<ClipboardElement> getElementsByTypes(Set<Class<? extends IMFElement>> types, ElementsByTypeHelper helper) {
		// An empty type set returns at once and never builds the type index.
		if (types.isEmpty()) {
			return Collections.emptySet();
		}
		Set<ClipboardElement> elements = Sets.newHashSetWithExpectedSize(types.size());
		for (Class<? extends IMFElement> type : types) {
			elements.addAll(getElementsByType(type, helper));
		}
		return elements;
	}

	/**
	 * The index is built with the helper passed on the first call; helpers passed later are
	 * ignored. Without a helper, each element is filed under its own type only. The returned set
	 * is the index's own set.
	 */
	public Set<ClipboardElement> getElementsByType(final Class<? extends IMFElement> type, final ElementsByTypeHelper helper) {
		if (elemsByType == null) {
			elemsByType = new HashMap<Class<? extends IMFElement>, Set<ClipboardElement>>();
			for (final ClipboardElement elem : elements) {
				Set<Class<? extends IMFElement>> types = new HashSet<Class<? extends IMFElement>>();
				if (helper != null) {
					types = helper.getAllTypesFor(elem);
				} else {
					types.add(elem.type);
				}

				for (final Class<? extends IMFElement> t2 : types) {
					Set<ClipboardElement> set = elemsByType.get(t2);
					if (set == null) {
						set = new HashSet<ClipboardElement>();
						elemsByType.put(t2, set);
					}
					set.add(elem);
				}
			}
		}
		final Set<ClipboardElement> set = elemsByType.get(type);
		if (set != null) {
			return set;
		}
		return Collections.emptySet();
	}

	/**
	 * Takes the minimum x and the minimum y separately over all elements with coordinates. For
	 * example, (10,50) and (30,20) give (10,20), which need not be any element's corner. It
	 * returns null when no element has coordinates.
	 */
	public MFCoordinates getMainTopLefetCoordinates() {
		try {
			Integer minX = null;
			Integer minY = null;
			for (final ClipboardElement elem : this.elements) {
				final MFCoordinates coordinates = MFCoordinates.of(elem.copy);
				if (coordinates == null) {
					continue;
				}
				if (minX == null) {
					minX = coordinates.x;
				} else {
					minX = Math.min(minX, coordinates.x);
				}
				if (minY == null) {
					minY = coordinates.y;
				} else {
					minY = Math.min(minY, coordinates.y);
				}
			}
			if (minX != null && minY != null) {
				return MFCoordinates.of(minX, minY);
			} else {
				return null;
			}
		} catch (final Exception e) {
			// Any failure while reading coordinates is logged and turned into a null result.
			Logs.logError(e, MFPlugin.getDefault().getBundle());
			return null;
		}
	}

	public static final CopyInfoContributor createCopyInfoContributor(IProject project, IProject[] referencedProjects) {
		return new CopyInfoContributor(project, referencedProjects);
	}

	/**
	 * Collects arbitrary contribution objects per clipboard element, with several per element
	 * allowed and equal ones stored once.
	 */
	public static final class CopyInfoContributor {
		private final SetMultimap<ClipboardElement, Object> contributions;
		private ClipboardElementSet clipboardElementSetUser;
		private boolean blocked;
		public final IProject[] referencedProjects;
		public final IProject project;

		private CopyInfoContributor(IProject project, IProject[] referencedProjects) {
			this.blocked = false;
			this.contributions = HashMultimap.create();
			this.project = project;
			this.referencedProjects = referencedProjects;
		}

		private void usedByClipboardElementSet(ClipboardElementSet clipboardElementSet) {
			checkNotNull(clipboardElementSet);
			checkState(clipboardElementSetUser == null, "Contributor already used by other clipboard element set");
			this.clipboardElementSetUser = clipboardElementSet;
		}

		public void add(@Nonnull ClipboardElement clipboardElement, @Nonnull Object contribution) {
			// Adding fails with IllegalStateException once get has been called.
			checkState(!blocked);
			checkNotNull(clipboardElement);
			checkNotNull(contribution);
			this.contributions.put(clipboardElement, contribution);
		}

		public Collection<?> get(ClipboardElement clipboardElement) {
			// Reading blocks all later add calls, even when the null check below fails. An element
			// with no contributions yields an empty set.
			blocked = true;
			checkNotNull(clipboardElement);
			return Collections.unmodifiableSet(contributions.get(clipboardElement));
		}

	}

	/**
	 * Lets getElementsByType file one element under several types, for example its supertypes.
	 */
	public interface ElementsByTypeHelper {
		public Set<Class<? extends IMFElement>> getAllTypesFor(ClipboardElement element);
	}
	
	@Override
	public String toString() {
		// Prints only the element count.
		return "" + (this.elements != null ? this.elements.size() : -1);
	}

}
