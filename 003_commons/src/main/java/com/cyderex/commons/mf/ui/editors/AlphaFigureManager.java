/*
 * Tracks which model elements a graph editor should draw as hidden or weakly hidden, keyed by each
 * element's id. Subclasses decide each element through computeMustBeHidden, which
 * recomputeMustBeHidden records into one of two id sets, and mustBeHidden reads those sets back. A
 * listener on the owned AlphaConnectionFilterManager calls refreshAll when filtering is active or
 * the transport-link bit flips. It then copies the new filter value to the other graph editors of
 * the same multi-editor whose manager has an equal key. After dispose, the methods that call
 * checkNonDisposed throw, and graphEditor, viewer and filterManager become null.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public abstract class AlphaFigureManager {
	
	public static final boolean DEBUG = false;
	
	/**
	 * When an id is in both sets, mustBeHidden reports WEAK_HIDDEN, because it checks the weak set
	 * first.
	 */
	public static enum HiddenState {
		NO_HIDDEN, HIDDEN, WEAK_HIDDEN;
	}
	
	/**
	 * True unless the system property disableAlphaFigure is exactly "true"; the field is not
	 * final, so code can reassign it at runtime.
	 */
	public static boolean ENABLED_F2987 = !"true".equals(System.getProperty("disableAlphaFigure"));
	
	private MFGraphEditor graphEditor;
	
	private boolean disposed = false;
	
	/**
	 * An id can sit in both sets at once, because registering into one set never removes it from
	 * the other.
	 */
	private final Set<String> weakHiddenIds = new HashSet<String>();
	private final Set<String> hiddenIds = new HashSet<String>();

	private AlphaConnectionFilterManager filterManager;
	private AlphaConnectionFilterManager.IFilterChangedListener filterChangedListener;

	private MFScrollingGraphicalViewer viewer;
	
	private boolean enabled = true;

	/**
	 * Managers with equal keys in the same multi-editor share their filter value through
	 * notifyToOtherSimilarGraphEditors.
	 */
	public final String key;
	
	public AlphaFigureManager(MFGraphEditor graphEditor, String key) {
		super();
		this.graphEditor = graphEditor;
		this.key = key;
		
		Assert.isNotNull(this.graphEditor);
		
		this.filterChangedListener = new AlphaConnectionFilterManager.IFilterChangedListener() {
			
			// Guards against re-entry: setting the value on a similar editor can fire that
			// editor's listener, which notifies this editor back while this call is still running;
			// that echo returns immediately.
			private boolean locking = false;
			
			@Override
			public void filterChanged(AlphaConnectionFilterManager.FilterChangedEvent event) {
				if(locking)
					return;
				locking = true;
				try {
					final boolean wasActivated = (event.oldValue & AlphaConnectionFilterManager.Filter.ACTIVE_FILTER.mask) != 0;
					final boolean isActivated = (event.newValue & AlphaConnectionFilterManager.Filter.ACTIVE_FILTER.mask) != 0;
					
					final boolean wasTransportLinksFilter = (event.oldValue & AlphaConnectionFilterManager.Filter.HIDE_TRANSPORT.mask) != 0;
					final boolean isTransportLinksFilter = (event.newValue & AlphaConnectionFilterManager.Filter.HIDE_TRANSPORT.mask) != 0;
					final boolean transportLinksFilterChanged = (wasTransportLinksFilter ^ isTransportLinksFilter);
					
					// Example: with ACTIVE_FILTER off in both old and new values and
					// HIDE_TRANSPORT unchanged, skip is true and nothing refreshes; turning
					// HIDE_TRANSPORT on while inactive still refreshes.
					boolean skip = !wasActivated && !isActivated && !transportLinksFilterChanged;
					
					if(!skip) {
						refreshAll();
					}
					
					// notify to other similar editors
					notifyToOtherSimilarGraphEditors(event.newValue);
				}
				finally {
					locking = false;
				}
			}

			protected void notifyToOtherSimilarGraphEditors(int newFilterValue) {
				// A failure on one similar editor is logged and the loop moves on; the outer catch
				// also logs failures while collecting the editors.
				try {
					final Iterable<MFGraphEditor> similarGraphEditors = retrieveSimilarGraphEditors();
					if(similarGraphEditors==null)
						return;
					
					for(MFGraphEditor similarGraphEditor : similarGraphEditors) {
						try {
							similarGraphEditor
								.getAlphaFigureManager()
								.getFilterManager()
								.setFilterValue(newFilterValue);
						}
						catch(Throwable exception) {
							Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
						}
					}
				}
				catch(Throwable exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		
		// The listener is built before the filter manager is created, so it is ready when it is
		// registered.
		this.filterManager = new AlphaConnectionFilterManager(this);
		this.filterManager.addFilterChangedListener(this.filterChangedListener);
	}
	
	/**
	 * Collects the other editors in the owning multi-editor whose manager key equals this editor's
	 * key, skipping this editor and editors without a manager. It goes through getGraphEditor, so
	 * it throws once this manager is disposed.
	 */
	private final Iterable<MFGraphEditor> retrieveSimilarGraphEditors() {
		Set<MFGraphEditor> graphEditors = new HashSet<MFGraphEditor>();
		
		MFMultiEditor multiEditor = getGraphEditor().getMultiEditor();
		
		String key = getGraphEditor().getAlphaFigureManager().key;
		
		for(MFGraphEditor item: multiEditor.getGraphEditorList()) {
			if(item==getGraphEditor() || item.getAlphaFigureManager()==null) continue;
			
			if(key.equals(item.getAlphaFigureManager().key)) {
				graphEditors.add(item);
			}
		}
		
		return graphEditors;
	}

	/**
	 * Enables or disables this {@link AlphaFigureManager}, refreshing the viewer when the value changes.
	 * 
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled) {
		final boolean oldEnabledValue = isEnabled();
		this.enabled = enabled;
		// Refreshes the root edit part only when the value actually changes; a refresh error is
		// logged instead of thrown.
		if(isEnabled()!=oldEnabledValue) {
			try {
				graphEditor.getGraphicalViewer().getRootEditPart().refresh();
			}
			catch(Throwable exception) {
				Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	protected abstract void refreshAll();
	
	/**
	 * Throws after dispose; _getGraphEditor returns the raw field, which is null by then.
	 */
	public final MFGraphEditor getGraphEditor() {
		checkNonDisposed();
		return _getGraphEditor();
	}

	protected final MFGraphEditor _getGraphEditor() {
		return this.graphEditor;
	}

	protected final void checkNonDisposed() {
		if(this.disposed) {
			throw new RuntimeException(
					AlphaFigureManager.class.getSimpleName() +
					" is disposed");
		}
	}
	
	/**
	 * Runs doDispose, disposes the filter manager, then clears the id sets, logging each step's
	 * error so the later steps still run. The finally block marks the manager disposed, so a
	 * second call throws.
	 */
	public final void dispose() {
		checkNonDisposed();
		
		try {
			try {
				doDispose();
			}
			catch(Throwable exception) {
				Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
			}
			
			try {
				filterManager.dispose();
			}
			catch(Throwable exception) {
				Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
			}
			finally {
				filterManager = null;
			}
	
			try {
				// Runs before disposed is set, so its own checkNonDisposed still passes.
				clearHiddenIds();
			}
			catch(Throwable exception) {
				Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
			}
		}
		finally {
			viewer = null;
			graphEditor = null;
			disposed = true;
		}
	}
	
	public final boolean isDisposed() {
		return this.disposed;
	}

	protected abstract void doDispose();
	
	public final AlphaConnectionFilterManager getFilterManager() {
		return this.filterManager;
	}

	/**
	 * Adds the id to only the set chosen by weak; an id that is already present is left as is.
	 */
	protected final void registerHiddenId(String elementId, boolean weak) {
		checkNonDisposed();
		if(weak) {
			if(weakHiddenIds.contains(elementId)) {
				return;
			}
			
			this.weakHiddenIds.add(elementId);
		}
		else {
			if(hiddenIds.contains(elementId)) {
				return;
			}
			
			this.hiddenIds.add(elementId);
		}
	}
	
	/**
	 * Removes the id from both sets, whichever ones contain it.
	 */
	protected final void unregisterHiddenId(String elementId) {
		checkNonDisposed();
		boolean done = false;
		if(weakHiddenIds.contains(elementId)) {
			weakHiddenIds.remove(elementId);
			done = true;
		}
		if(hiddenIds.contains(elementId)) {
			hiddenIds.remove(elementId);
			done = true;
		}
		if(!done) {
			return;
		}
	}

	/**
	 * Returns an unmodifiable union built fresh on each call, so later registrations do not change
	 * a set that was already returned.
	 */
	protected final Set<String> getAllHiddenIds() {
		checkNonDisposed();
		Set<String> set = new HashSet<String>();
		set.addAll(weakHiddenIds);
		set.addAll(hiddenIds);
		return Collections.unmodifiableSet(set);
	}

	protected final void clearHiddenIds() {
		checkNonDisposed();
		weakHiddenIds.clear();
		hiddenIds.clear();
	}

	/**
	 * A null element yields the id "" from the default computeElementId, which is blank and throws
	 * with "due null element". A false result removes the id from both sets, whatever the weak
	 * flag says.
	 */
	protected final boolean recomputeMustBeHidden(IMFElement element, List<IMFElement> selectedElements, boolean weak) {
		checkNonDisposed();
		final String elementId = getElementId(element);
		if(StringUtils.isBlank(elementId))
			throw new RuntimeException("Invalid blank id " + (element!=null?element.getXPath():"due null element"));
		
		final boolean mustBeHidden = computeMustBeHidden(element, selectedElements);
		if(mustBeHidden)
			registerHiddenId(elementId, weak);
		else
			unregisterHiddenId(elementId);
		
		return mustBeHidden;
	}
	
	/**
	 * 
	 * @param element
	 * @return the {@link IMFElement} id (nullable)
	 */
	public final String getElementId(IMFElement element) {
		// Returns the result of computeElementId unchanged, so it can be null.
		final String elementId = computeElementId(element);
		
		if(elementId==null)
			return null;
		
		return elementId;
	}
	
	protected String computeElementId(IMFElement element) {
		// Reads the DOM "id" attribute after casting to MFElement, so any other IMFElement
		// implementation fails with ClassCastException; a null element gives "".
		return element!=null ? ((MFElement) element).getDOMElement().attributeValue("id") : "";
	}

	protected IMFElement computeElementById(String elementId) {
		// Returns null for a blank id or a missing root element; otherwise the root element
		// performs the lookup.
		if(StringUtils.isBlank(elementId))
			return null;
		
		IMFElement foundElement = null;
		
		IMFRootElement rootElement = graphEditor.getGraphEditorElement().getRootElement();
		
		foundElement = rootElement!=null ? rootElement.getElementById(elementId) : null;
		
		return foundElement;
	}

	/**
	 * The computation of the result.
	 * IMPORTANT: it does not check if it must be weakly hidden (use only as flag the light 'weak' parameter with a normal trivial hiding)
	 * 
	 * @param element
	 * @param selectedElements
	 * @return true if the element must be hidden
	 */
	protected abstract boolean computeMustBeHidden(IMFElement element, List<IMFElement> selectedElements);
	
	/**
	 * Returns the hidden state of the element with the given id.
	 * 
	 * @param elementId
	 * @return {@link HiddenState}
	 */
	public final HiddenState mustBeHidden(String elementId) {
		// The enabled check comes before the disposed check, so a disabled manager answers
		// NO_HIDDEN even after dispose.
		if(!isEnabled())
			return HiddenState.NO_HIDDEN;
		
		checkNonDisposed();
		
		if(weakHiddenIds.contains(elementId))
			return HiddenState.WEAK_HIDDEN; // weak
		else if(hiddenIds.contains(elementId))
			return HiddenState.HIDDEN; // normal hiding
		else
			return HiddenState.NO_HIDDEN; // normal not hidden
	}

	/**
	 * The stored viewer is cleared to null by dispose.
	 */
	public void setViewer(MFScrollingGraphicalViewer viewer) {
		this.viewer = viewer;
	}

	protected final MFScrollingGraphicalViewer getViewer() {
		return this.viewer;
	}

}
