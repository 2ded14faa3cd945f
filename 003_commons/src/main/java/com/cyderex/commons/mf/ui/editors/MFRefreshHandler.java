/*
 * Collects the model elements whose edit parts must be refreshed after a model change, in a set
 * that callers read through getElementsToRefresh. The prepareToRefresh methods take elements
 * directly, or pull deltas of a given element type and kind from an MFElementChangedEvent and
 * queue the changed elements or their parents. Every path ends in the single-element
 * prepareToRefresh or a bulk addAll. While debugging is enabled, each addition logs the first
 * caller outside this class.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.IDebug;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFElementChangedEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;

public abstract class MFRefreshHandler<O, E extends EditPart> {

	private final IDebug fDebug;

	private final Map<O, E> editPartRegistry;

	public final MFGraphEditor graphEditor;

	public final IProject project;

	/**
	 * A hash set, so an element reported many times is queued only once.
	 */
	private Set<IMFElement> refreshSet;

	protected MFRefreshHandler(final Map<O, E> editPartRegistry, final MFGraphEditor graphEditor, final IDebug fDebug) {
		this.editPartRegistry = editPartRegistry;
		this.refreshSet = Sets.newHashSet();
		this.graphEditor = Preconditions.checkNotNull(graphEditor);
		this.fDebug = Preconditions.checkNotNull(fDebug);
		// The project comes from the editor's model file, and construction fails with
		// NullPointerException if that file has no project.
		this.project = Preconditions.checkNotNull(graphEditor.getMultiEditor().getModelFile().getProject());
	}

	public final IDebug getDebug() {
		return fDebug;
	}

	public Map<O, E> getEditPartRegistry() {
		return editPartRegistry;
	}

	private void debug(final StackTraceElement stackTraceElement, final String text) {
		if (!fDebug.isEnabled()) {
			return;
		}
		fDebug.debug("%s   %s prepare to refresh   :   %s", stackTraceElement, graphEditor.getClass().getSimpleName(),
				text);
	}

	public final void prepareToRefresh(final IMFElement elem) {
		if (elem == null) {
			return;
		}

		// With debugging off, a duplicate returns early. With debugging on, every call is logged,
		// duplicates included.
		if (!fDebug.isEnabled() && refreshSet.contains(elem)) {
			return;
		}

		if (fDebug.isEnabled()) {
			// Frame 0 is this method, so the loop skips frames of this class and logs the first
			// outside caller. A call through the collection overload is therefore reported at its
			// caller.
			final StackTraceElement[] stackTrace = new Exception().getStackTrace();
			for (int i = 0; i < stackTrace.length; ++i) {
				final StackTraceElement stackTraceElement = stackTrace[i];
				if (!MFRefreshHandler.class.getName().equals(stackTraceElement.getClassName())) {
					debug(stackTraceElement, MFDebug.getDebugString(elem));
					break;
				}
			}
		}

		refreshSet.add(elem);
	}

	public final void prepareToRefresh(final Collection<? extends IMFElement> elems) {
		if (elems == null || elems.isEmpty()) {
			return;
		}

		// Debug mode goes element by element so each addition is logged; otherwise the set takes
		// the whole collection at once.
		if (fDebug.isEnabled()) {
			for (final IMFElement elem : elems) {
				prepareToRefresh(elem);
			}
		} else {
			refreshSet.addAll(elems);
		}
	}

	public final void prepareToRefreshAll(final Class<? extends IMFElement> type, final int kind, final MFElementChangedEvent event) {
		final Set<IMFElementDelta> deltas = event.getDeltas(type, kind);
		for (final IMFElementDelta delta : deltas) {
			prepareToRefresh(delta.getElement());
		}
	}

	public final void prepareToRefreshAllParents(final Class<? extends IMFElement> type, final int kind, final MFElementChangedEvent event) {
		final Set<IMFElementDelta> deltas = event.getDeltas(type, kind);
		for (final IMFElementDelta delta : deltas) {
			prepareToRefreshParent(delta);
		}
	}

	/**
	 * Kinds is a bit set. REMOVED queues the old parent, ADDED queues the current parent, and
	 * REORDERED or CHANGED queue both; for example, ADDED|REMOVED for a moved element refreshes
	 * both parents. A parent that is an IBag is replaced by its own parent.
	 */
	public final void prepareToRefreshParent(final IMFElementDelta delta) {
		final int kind = delta.getKinds();
		if ((kind & IMFElementDelta.REMOVED) > 0 || (kind & IMFElementDelta.REORDERED) > 0 || (kind & IMFElementDelta.CHANGED) > 0) {
			final IMFElement oldParentElement = delta.getOldParentElement();
			// A null old parent passes through as null and is ignored by prepareToRefresh.
			prepareToRefresh(oldParentElement instanceof IBag ? oldParentElement.getParentElement() : oldParentElement);
		}
		if ((kind & IMFElementDelta.ADDED) > 0 || (kind & IMFElementDelta.REORDERED) > 0 || (kind & IMFElementDelta.CHANGED) > 0) {
			final IMFElement parentElement = delta.getElement().getParentElement();
			prepareToRefresh(parentElement instanceof IBag ? parentElement.getParentElement() : parentElement);
		}
	}

	public final void prepareToRefreshAllParentsDueStructureChanges(final Class<? extends IMFElement> type, final MFElementChangedEvent event) {
		// Returns early when the event has no deltas of this type at all.
		if (!event.hasDeltas(type)) {
			return;
		}
		// Each kind is queried on its own.
		for (final int kind : new int[] { IMFElementDelta.ADDED, IMFElementDelta.REMOVED, IMFElementDelta.REORDERED }) {
			prepareToRefreshAllParents(type, kind, event);
		}
	}

	/**
	 * Only CHANGED deltas whose named attribute changed queue their element's direct parent.
	 */
	public final void prepareToRefreshAllParents(final Class<? extends IMFElement> type, final String attrQName, final MFElementChangedEvent event) {
		// Unlike prepareToRefreshParent, the parent is not unwrapped from a bag here.
		final Set<IMFElementDelta> deltas = event.getDeltas(type, IMFElementDelta.CHANGED);
		for (final Iterator<IMFElementDelta> i = deltas.iterator(); i.hasNext();) {
			final IMFElementDelta delta = i.next();
			if (delta.isAttributeChanged(attrQName)) {
				prepareToRefresh(delta.getElement().getParentElement());
			}
		}
	}

	public final Set<IMFElement> getElementsToRefresh() {
		// A read-only view backed by the live set, so later additions show through it.
		return Collections.unmodifiableSet(refreshSet);
	}
}
