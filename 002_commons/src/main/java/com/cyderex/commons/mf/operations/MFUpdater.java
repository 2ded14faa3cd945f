package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.contributors.IUpdateStrategyContributor;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Collects pending deletions, attribute changes and post-update requests for one model root. Every
 * prepare or added call first runs the element's update strategies, and they may call back into
 * this updater to queue more work. update() turns everything queued into undo/redo operations,
 * executes them, runs the post updater, and then clears all the state.
 */
public final class MFUpdater {

	/*
	 * Fields
	 */

	private final String modelId;

	/*
	 * The post updater
	 */
	private final MFPostUpdater postUpdater;

	/*
	 * The list of models element to delete
	 */
	private final List<IMFElement> removeList;
	/**
	 * removeList keeps deletions in request order, and removeSet detects duplicates. Both hold the
	 * same elements and are cleared together in update().
	 */
	private final Set<IMFElement> removeSet;

	/** The set of elements already passed to added */
	private final Set<IMFElement> addedSet;

	/*
	 * The list of model element and attribute to change
	 */
	private final Map<IMFElement, Map<String, String>> setAttributeMap;

	/*
	 * The list of model element to post update
	 */
	private final Set<IMFElement> postUpdateSet;

	/*
	 * The root element
	 */
	private final IMFRootElement rootElem;

	/*
	 * Constructors
	 */

	public MFUpdater(String modelId, IMFRootElement rootElem) {
		this.modelId = modelId;
		this.rootElem = Preconditions.checkNotNull(rootElem);
		this.postUpdater = new MFPostUpdater(rootElem);
		this.removeList = Lists.newArrayList();
		this.removeSet = Sets.newHashSet();
		this.addedSet = Sets.newHashSet();
		this.setAttributeMap = Maps.newHashMap();
		this.postUpdateSet = Sets.newHashSet();
	}

	/*
	 * Nested classes
	 */

	/**
	 * A listener of the updater events
	 */
	public interface IMFUpdaterListener {

		/**
		 * Called once per element, after that element's update strategies have run. An exception
		 * thrown here is logged and does not stop the other listeners.
		 */
		void prepareToDelete(IMFElement modelElement);

		/**
		 * Called on every request, even when the value equals the one already pending.
		 */
		void prepareToSetAttribute(IMFElement modelElement, String name, String value);

		/**
		 * Called at the end of update(), after the operations have been executed. It receives the
		 * post updater's operations as well.
		 */
		void updated(RedoUndoOperations operations);

	}

	/**
	 * A simple class that implements the indent for debug messages
	 */
	public static final class MFUpdaterDebugInfo {

		/**
		 * The singleton representing an empty instance
		 */
		private static final MFUpdaterDebugInfo SINGLETON;

		static {
			SINGLETON = new MFUpdaterDebugInfo();
		}

		/**
		 * Create and return an instance
		 */
		public static final MFUpdaterDebugInfo get() {
			// When debugging is off, the shared level-0 instance is returned so that nothing is
			// allocated per call.
			if (!MFDebug.MF_UPDATER.isEnabled()) {
				return SINGLETON;
			}

			return new MFUpdaterDebugInfo();
		}

		/**
		 * The current count (or level)
		 */
		private final int count;

		/**
		 * The indent
		 */
		final String indent;

		/**
		 * The private constructor
		 */
		private MFUpdaterDebugInfo() {
			this(0);
		}

		/**
		 * The private constructor
		 */
		private MFUpdaterDebugInfo(int count) {
			this.count = count;
			// Each level adds four spaces, so level 2 indents by 8 characters.
			indent = Strings.repeat("    ", count);
		}

		/**
		 * Generate the next {@link MFUpdaterDebugInfo}
		 */
		MFUpdaterDebugInfo next() {
			// When debugging is off, the level never grows and the indent stays empty.
			if (!MFDebug.MF_UPDATER.isEnabled()) {
				return this;
			}
			return new MFUpdaterDebugInfo(count + 1);
		}

		private static void debug(MFUpdaterDebugInfo debugInfo, Class<?> sourceClass, String method, String text,
				boolean again) {
			if (!MFDebug.MF_UPDATER.isEnabled()) {
				return;
			}

			String sourceClassName = "";
			// Anonymous classes have an empty simple name, so the fully qualified name is used
			// instead.
			if (sourceClass != null) {
				sourceClassName = sourceClass.getSimpleName();
				if (Strings.isNullOrEmpty(sourceClassName)) {
					sourceClassName = sourceClass.getName();
				}
			}

			MFDebug.MF_UPDATER.debug("%s%s   invokes %s  %s   :   %s", debugInfo.indent, sourceClassName,
					again ? "(again)" : "", method, text);
		}
	}

	/**
	 * @return the rootElement
	 */
	@Nonnull
	public IMFRootElement getRootElement() {
		return rootElem;
	}

	/**
	 * Prepare the removal of a set of model elements
	 * 
	 * @param obj
	 *            The element or collection of elements removed
	 */
	public final void prepareToDelete(@Nullable Object obj, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		// Null is ignored. Collections are flattened recursively, element by element.
		if (obj == null) {
			return;
		}

		if (obj instanceof Collection<?>) {
			Collection<?> list = (Collection<?>) obj;
			for (Object obj2 : list) {
				prepareToDelete(obj2, sourceClass, debugInfo);
			}
			return;
		}

		if (obj instanceof IMFElement) {
			IMFElement modelElem = (IMFElement) obj;

			// The element goes into removeSet before its strategies run, so a strategy that asks
			// to delete it again returns here instead of recursing. It is appended to removeList
			// only after the strategies, so any elements they delete come earlier in the list.
			boolean alreadyAdded = removeSet.contains(modelElem);

			if (MFDebug.MF_UPDATER.isEnabled()) {
				MFUpdaterDebugInfo.debug(debugInfo, sourceClass, "PREPARE TO DELETE", MFDebug.getDebugString(modelElem),
						alreadyAdded);
			}
			if (alreadyAdded) {
				return;
			}

			// Add to add list
			removeSet.add(modelElem);

			// Call update strategy
			callAboutToDelete(modelElem, debugInfo.next());

			// Add to list
			removeList.add(modelElem);

			// Notify listeners
			notifyPrepareToDelete(modelElem);

			return;
		}

		// Other types are logged, not thrown.
		Logs.logError("Unexpected object " + obj); //$NON-NLS-1$
	}

	/**
	 * Prepare the change of an attribute of a model element
	 * 
	 * @param modelElem
	 *            The element changed
	 */
	public final void prepareToSetAttribute(IMFElement modelElem, String name, String value, Class<?> sourceClass,
			MFUpdaterDebugInfo debugInfo) {
		// There is one pending map per element. A later value for the same attribute name replaces
		// the earlier one.
		Map<String, String> attrInfo = setAttributeMap.get(modelElem);
		if (attrInfo == null) {
			attrInfo = Maps.newHashMap();
			setAttributeMap.put(modelElem, attrInfo);
		}

		if (MFDebug.MF_UPDATER.isEnabled()) {
			// This flag only affects the debug output. Nothing is skipped when the value repeats.
			boolean alreadyAdded = Strings.nullToEmpty(value).equals(Strings.nullToEmpty(attrInfo.get(name)));
			StringBuilder sb = new StringBuilder(MFDebug.getDebugString(modelElem));
			sb.append("  " + ("set @" + name + " = " + value));
			MFUpdaterDebugInfo.debug(debugInfo, sourceClass, "PREPARE TO SET ATTRIBUTE", sb.toString(), alreadyAdded);
		}

		// Strategies and listeners run on every call, including repeated ones.
		attrInfo.put(name, value);

		// Call to update strategies
		callAboutToSetAttribute(modelElem, name, value, debugInfo.next());

		// Notify listeners
		notifyPrepareToSetAttribute(modelElem, name, value);
	}

	/**
	 * Prepare the added
	 * @param modelElem
	 */
	public final void added(IMFElement modelElem, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		// addedSet exists only for this duplicate check and is cleared at the start of update().
		boolean alreadyAdded = addedSet.contains(modelElem);
		if (MFDebug.MF_UPDATER.isEnabled()) {
			MFUpdaterDebugInfo.debug(debugInfo, sourceClass, "ADDED", MFDebug.getDebugString(modelElem), alreadyAdded);
		}
		// The warning is logged only when MFDebugHelper is enabled. Strategies are run again for
		// the repeated element either way.
		if (alreadyAdded && MFDebugHelper.ENABLED) {
			Logs.logWarning(MFUpdater.class.getSimpleName() + ".added method has been already called for the element:\n" + //$NON-NLS-1$
					MFDebug.getDebugString(modelElem));
		}

		// Add to add set
		addedSet.add(modelElem);

		// Call update strategy
		callAdded(modelElem, debugInfo.next());
	}

	/**
	 * Prepare the element to post update
	 * 
	 * @param obj
	 */
	public final void prepareToPostUpdate(Object obj, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		if (obj == null) {
			return;
		}

		if (obj instanceof Collection<?>) {
			Collection<?> list = (Collection<?>) obj;
			for (Object obj2 : list) {
				prepareToPostUpdate(obj2, sourceClass, debugInfo);
			}
			return;
		}

		if (obj instanceof IMFElement) {
			IMFElement modelElem = (IMFElement) obj;

			// Post updates are only recorded here. They are handed to the post updater in
			// update().
			boolean alreadyAdded = postUpdateSet.contains(modelElem);

			if (MFDebug.MF_UPDATER.isEnabled()) {
				MFUpdaterDebugInfo.debug(debugInfo, sourceClass, "PREPARE TO POST UPDATE",
						MFDebug.getDebugString(modelElem), alreadyAdded);
			}
			if (alreadyAdded) {
				return;
			}

			// Add to add list
			postUpdateSet.add(modelElem);

			// No update strategy is called here
			return;
		}

		Logs.logError("Unexpected object " + obj); //$NON-NLS-1$
	}

	/**
	 * Call the 'aboutToDelete" strategy
	 * 
	 * @param elem
	 */
	private final void callAboutToDelete(IMFElement elem, MFUpdaterDebugInfo debugInfo) {
		// Strategies run in list order: first the element's own strategy, then the contributed
		// ones.
		List<IMFUpdateStrategy<IMFElement>> updateStrategyList = getUpdateStrategyList(elem);
		if (updateStrategyList == null || updateStrategyList.isEmpty()) {
			return;
		}

		for (IMFUpdateStrategy<IMFElement> updateStrategy : updateStrategyList) {
			updateStrategy.aboutToDelete(elem, this, debugInfo);
		}
	}

	/**
	 * Call the 'aboutToSetAttribute" strategy
	 * 
	 * @param elem
	 * @param name
	 * @param value
	 */
	private final void callAboutToSetAttribute(IMFElement elem, String name, String value,
			MFUpdaterDebugInfo debugInfo) {
		List<IMFUpdateStrategy<IMFElement>> updateStrategyList = getUpdateStrategyList(elem);
		if (updateStrategyList == null || updateStrategyList.isEmpty()) {
			return;
		}

		for (IMFUpdateStrategy<IMFElement> updateStrategy : updateStrategyList) {
			updateStrategy.aboutToSetAttribute(elem, name, value, this, debugInfo);
		}
	}

	/**
	 * Call the 'added" strategy
	 * 
	 * @param elem
	 */
	private final void callAdded(IMFElement elem, MFUpdaterDebugInfo debugInfo) {
		List<IMFUpdateStrategy<IMFElement>> updateStrategyList = getUpdateStrategyList(elem);
		if (updateStrategyList == null || updateStrategyList.isEmpty()) {
			return;
		}

		for (IMFUpdateStrategy<IMFElement> updateStrategy : updateStrategyList) {
			updateStrategy.added(elem, this, debugInfo);
		}
	}

	/**
	 * Get the list of update strategies for the given element
	 */
	@SuppressWarnings("unchecked")
	private static final List<IMFUpdateStrategy<IMFElement>> getUpdateStrategyList(IMFElement elem) {
		// Returns null only for a null element. Otherwise the result is a new, possibly empty,
		// list.
		if (elem == null)
			return null;

		List<IMFUpdateStrategy<IMFElement>> list = Lists.newArrayList();

		IMFUpdateStrategy<IMFElement> updateStrategy = (IMFUpdateStrategy<IMFElement>) elem.getUpdateStrategy();
		if (updateStrategy != null)
			list.add(updateStrategy);

		// Contributors are instantiated again on every lookup, which means on every prepare or
		// added call.
		List<IConfigurationElement> extensions = MFPlugin.getMFContributorsByName("UpdateStrategyContributor"); //$NON-NLS-1$
		for (IConfigurationElement extension : extensions) {
			// Only CoreException is caught, so a contributor that cannot be created is logged and
			// skipped. Any other exception propagates to the caller.
			try {
				IUpdateStrategyContributor contributor = (IUpdateStrategyContributor) extension
						.createExecutableExtension("class"); //$NON-NLS-1$
				Preconditions.checkNotNull(contributor);
				IMFUpdateStrategy<IMFElement> updateStrategyExtra = (IMFUpdateStrategy<IMFElement>) contributor
						.getUpdateStrategy(elem);
				if (updateStrategyExtra != null)
					list.add(updateStrategyExtra);
			} catch (CoreException e) {
				Logs.logError(e, "Unable to instantiate the extension " + extension, //$NON-NLS-1$
						MFPlugin.getDefault().getBundle());
			}
		}

		return list;
	}

	/**
	 * Perform the updates
	 * 
	 * @return The list of operations to be performed to pass from old model state to
	 *         new model state
	 */
	@SuppressWarnings("deprecation")
	public final RedoUndoOperations update(boolean callEndSession) {
		// Cancella la lista degli elementi aggiunti, che viene usato solo per fare
		// controlli, si pulisce in ogni modo
		addedSet.clear();

		// Create the list of operations
		RedoUndoOperations operations = new RedoUndoOperations();

		// Add Remove operations
		for (IMFElement elem : removeList) {
			// Elements with no root element are skipped. Each undo is put in front, so removeList
			// [A, B] gives redo [delA, delB] and undo [undoB, undoA].
			if (elem.getRootElement() != null) {
				UndoableDeleteMFOperation delOp = new UndoableDeleteMFOperation(elem);
				operations.addRedoOperation(delOp);
				operations.addUndoOperation(delOp.undoOperation);
			}
		}

		// Pulisce liste
		removeList.clear();
		// The queues are cleared before anything executes, so requests made while the operations
		// run start a new batch.
		removeSet.clear();

		// Add Set operations
		for (Map.Entry<IMFElement, Map<String, String>> entry : setAttributeMap.entrySet()) {
			IMFElement elem = entry.getKey();

			// controlli che l'elemento sia ancora aggiunto al modello
			if (elem.getRootElement() == null) {
				// l'elemento non e' stato aggiunto, forse e' stato cancellato
				// da un update strategy, non lo tiene in considerazione
				continue;
			}

			// Nothing has executed yet, so each old value is read from the model as it was before
			// this batch.
			for (Map.Entry<String, String> attrInfo : entry.getValue().entrySet()) {
				String name = attrInfo.getKey();
				// A pending null is compared and written as the empty string.
				String newValue = Strings.nullToEmpty(attrInfo.getValue());
				String oldValue = elem.valueOf("@" + name); //$NON-NLS-1$
				// An attribute already holding the pending value produces no operation.
				if (oldValue.equals(newValue)) {
					continue;
				}

				// Add operations
				operations.addRedoOperation(new SetAttributeMFOperation(elem, name, newValue, rootElem));
				operations.addUndoOperation(new SetAttributeMFOperation(elem, name, oldValue, rootElem));
			}
		}

		// Remove pulisce map
		setAttributeMap.clear();

		// Esegue le op per lasciare lo stato coerente al post update
		for (IMFOperation op : operations.getRedoOperations()) {
			// Deletions run before attribute sets, in the same order as the redo list. The post
			// updater then reads the resulting model.
			op.execute();
		}

		// Update inverse relations
		RedoUndoOperations postOperations = postUpdater.update(postUpdateSet);
		operations.addAll(postOperations);

		// Pulizia lista
		postUpdateSet.clear();

		// Notify listeners
		notifyUpdated(operations);

		// endSession is called last, after the listeners have been notified.
		if (callEndSession) {
			MFRegistry.getOperationManager(modelId).endSession();
		}

		return operations;
	}

	/** Short form of {@link #update(boolean)} that leaves the session open; the result is the (redo, undo) pair. */
	public final RedoUndoOperations update() {
		return update(false);
	}

	/** Short forms of the prepare methods, with no source class and no debug info. */
	public final void added(IMFElement modelElem) {
		added(modelElem, null, MFUpdaterDebugInfo.get());
	}

	public final void prepareToSetAttribute(IMFElement modelElem, String name, String value) {
		prepareToSetAttribute(modelElem, name, value, null, MFUpdaterDebugInfo.get());
	}

	public final void prepareToDelete(@Nullable Object obj) {
		prepareToDelete(obj, null, MFUpdaterDebugInfo.get());
	}

	public final void prepareToPostUpdate(Object obj) {
		prepareToPostUpdate(obj, null, MFUpdaterDebugInfo.get());
	}

	/*
	 * Evento multicast
	 */

	private final List<IMFUpdaterListener> updaterListeners = new ArrayList<IMFUpdaterListener>();

	/**
	 * Add a listener
	 */
	public final void addUpdaterListener(IMFUpdaterListener listener) {
		// Null and already registered listeners are ignored.
		if (updaterListeners == null || listener == null || updaterListeners.contains(listener))
			return;
		updaterListeners.add(listener);
	}

	/**
	 * Remove a listener
	 */
	public final void removeUpdaterListener(IMFUpdaterListener listener) {
		if (updaterListeners == null || listener == null || !updaterListeners.contains(listener))
			return;
		updaterListeners.remove(listener);
	}

	/**
	 * Notify the listeners
	 */
	protected final void notifyPrepareToSetAttribute(IMFElement modelElement, String name, String value) {
		// Each listener is guarded separately, so one failure does not stop the others or the
		// update.
		for (IMFUpdaterListener listener : updaterListeners) {
			try {
				listener.prepareToSetAttribute(modelElement, name, value);
			} catch (Throwable e) {
				Logs.logError(e, MFPlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Notify the listeners
	 */
	protected final void notifyPrepareToDelete(IMFElement modelElement) {
		for (IMFUpdaterListener listener : updaterListeners) {
			try {
				listener.prepareToDelete(modelElement);
			} catch (Throwable e) {
				Logs.logError(e, MFPlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Notify the updated listeners
	 * 
	 * @param operations
	 */
	private final void notifyUpdated(RedoUndoOperations operations) {
		for (IMFUpdaterListener listener : updaterListeners) {
			try {
				listener.updated(operations);
			} catch (Throwable e) {
				Logs.logError(e, MFPlugin.getDefault().getBundle());
			}
		}
	}

}
