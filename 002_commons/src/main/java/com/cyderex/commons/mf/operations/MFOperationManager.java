/*
 * Collects one change delta per model element while a session of updates runs, then hands all of
 * them to registered listeners when the session ends. Each change report from callers goes through
 * getDelta, which finds or creates the element's MFElementDelta and records the kind of change on
 * it, so repeated changes to one element build up in a single delta. endSession wraps the whole
 * delta map in one MFElementChangedEvent, passes it to every listener in turn, and in its finally
 * block empties the map so the next session starts fresh. Trace output is produced only when the
 * MF_OPERATION_MANAGER debug option is enabled.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElementDelta;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFPlugin;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * Advises API client and {@link IMFOperation}s to collect
 * {@link IMFElementDelta}s.
 * <p>
 * This class is used in testing scenario too.
 * </p>
 * 
 * @see IMFOperation
 */
public final class MFOperationManager {

    /**
     * Seeded with the current time and used only to build the hexadecimal id that tags the trace
     * lines of one endSession call.
     */
    private static final Random RANDOM_ID_GENERATOR = new Random(System.currentTimeMillis());

    /**
     * Deltas collected per element until the session ends.
     */
    private final Map<IMFElement, IMFElementDelta> deltas = Maps.newHashMap();

    /**
     * Kept in registration order; addElementChangedListener rejects entries already present by
     * equals, so each listener is notified at most once per session.
     */
    private final List<IMFElementChangedListener> elementChangedListeners = Lists.newArrayList();

    private static void debug(String method, String text) {
        if (!MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            return;
        }
        // Frame 0 is this method and frame 1 the public method of this class that called it, so
        // frame 2 is that method's caller; calling debug through another helper would shift the
        // frame reported.
        StackTraceElement[] elems = new Exception().getStackTrace();
        /**
         * this is always the client invoking the methods of the
         * current class, because package classes always invoke this class in their
         * methods
         */
        StackTraceElement client = elems[2];

        MFDebug.MF_OPERATION_MANAGER.debug("%s   invokes %s   :   %s", client, method, text);
    }

    final public void aboutToDelete(IMFElement elem, IMFRootElement rootElement) {
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            debug("ABOUT_TO_DELETE", MFDebug.getDebugString(elem));
        }
        // The rootElement argument is only used when this report creates the element's delta.
        getDelta(elem, rootElement).aboutToDelete();
    }

    /**
     * The qualified attribute name is passed on so the delta records which attribute is about to
     * change.
     */
    final public void aboutToChangeAttribute(IMFElement elem, String attrQName,
            IMFRootElement rootElement) {
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            debug("ABOUT_TO_CHANGE_ATTRIBUTE", MFDebug.getDebugString(elem));
        }
        getDelta(elem, rootElement).aboutToChangeAttribute(attrQName);
    }

    final public void aboutToChangeText(IMFElement elem, IMFRootElement rootElement) {
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            debug("ABOUT_TO_CHANGE_TEXT", MFDebug.getDebugString(elem));
        }
        getDelta(elem, rootElement).aboutToChangeText();
    }

    final public void added(IMFElement elem, IMFRootElement rootElement) {
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            debug("ADDED", MFDebug.getDebugString(elem));
        }
        getDelta(elem, rootElement).added();
    }

    /**
     * The old parent is handed to the delta so a listener can tell where the element came from.
     */
    final public void reordered(IMFElement elem, IMFElement oldParentElem,
            IMFRootElement rootElement) {
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            debug("REORDERED", MFDebug.getDebugString(elem));
        }
        getDelta(elem, rootElement).reordered(oldParentElem);
    }

    /**
     * Lookup is by the element's equals and hashCode in a HashMap; the first report for an element
     * stores a new delta with its root element, and later reports reuse that delta and ignore
     * their own rootElement. The cast holds because this method is the only place deltas are put
     * into the map.
     */
    private final MFElementDelta getDelta(IMFElement elem, IMFRootElement rootElement) {
        MFElementDelta delta = (MFElementDelta) this.deltas.get(elem);
        if (delta == null) {
            delta = new MFElementDelta(elem, rootElement);
            this.deltas.put(elem, delta);
        }
        return delta;
    }

    final public void addElementChangedListener(IMFElementChangedListener listener) {
        // A null listener fails here with NullPointerException, while adding a listener that is
        // already registered only logs a warning and returns.
        Preconditions.checkNotNull(listener);
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            debug("ADD_LISTENER", "" + listener);
        }
        if (elementChangedListeners.contains(listener)) {
            Logs.logWarning(
                    IMFElementChangedListener.class.getSimpleName() + " has been already added:\n"
                            + listener,
                    MFPlugin.getDefault().getBundle());
            return;
        }
        this.elementChangedListeners.add(listener);
    }

    final public void removeElementChangedListener(IMFElementChangedListener listener) {
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            debug("REMOVE_LISTENER", "" + listener);
        }
        // Removing a null or unknown listener only logs a warning, so unbalanced removals do not
        // throw.
        if (listener == null || !this.elementChangedListeners.contains(listener)) {
            Logs.logWarning(
                    IMFElementChangedListener.class.getSimpleName() + " is missing:\n" + listener,
                    MFPlugin.getDefault().getBundle());
            return;
        }
        this.elementChangedListeners.remove(listener);
    }

    /**
     * Pairs an object with the time it was wrapped; toString builds its text once and caches it in
     * asString.
     */
    public static final class MyMethodEvent {
        public final long time = System.currentTimeMillis();

        public final Object object;

        private String asString;

        private MyMethodEvent(Object object) {
            this.object = object;
        }

        private String computeAsString() {
            return getClass().getSimpleName() + " {time=" + time + " object=" + object + "}";
        }

        @Override
        public String toString() {
            if (this.asString == null) {
                this.asString = computeAsString();
            }
            if (this.asString == null) {
                this.asString = super.toString();
            }
            return this.asString;
        }
    }

    final public boolean hasDeltas() {
        return !this.deltas.isEmpty();
    }

    public final int getDeltaSize() {
        return deltas.size();
    }

    /**
     * Drops the collected deltas without notifying listeners, unlike endSession.
     */
    public void clear() {
        deltas.clear();
    }

    /**
     * Informs listeners that updates are terminated.
     */
    final public void endSession() {
        String debugSessionId = null;
        if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
            // Example: nextInt gives 6699, Math.abs keeps it, and it becomes "1A2B", then is
            // left-padded to "00001A2B"; Math.abs of Integer.MIN_VALUE stays negative and prints
            // as "80000000".
            debugSessionId = StringUtils
                    .leftPad(Integer.toHexString(Math.abs(RANDOM_ID_GENERATOR.nextInt())).toUpperCase(), 8, "0");
        }
        // The finally block clears the deltas on every exit path: early returns, normal completion
        // and exceptions.
        try {
            if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
                debug("END_SESSION", //
                        String.format("start %1$s to notify %2$s deltas to %3$s listeners", //
                                debugSessionId, //
                                getDeltaSize(), //
                                elementChangedListeners.size() //
                        ));
            }
            // With no deltas or no listeners nothing is sent, yet the finally block still runs and
            // empties the map.
            if (!hasDeltas()) {
                return;
            }
            if (elementChangedListeners.isEmpty()) {
                return;
            }
            // One event built from the deltas map is shared by all listeners; the map is cleared
            // only after the last listener returns.
            MFElementChangedEvent event = new MFElementChangedEvent(deltas);
            // Iterating over a copy lets listeners add or remove listeners during notification
            // without a ConcurrentModificationException. A listener removed by an earlier one in
            // this loop is still called, which the trace at 367 reports.
            for (IMFElementChangedListener listener : Lists.newArrayList(this.elementChangedListeners)) {
                if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
                    debug("END_SESSION", //
                            String.format("notify %1$s deltas to %2$s", //
                                    getDeltaSize(), //
                                    listener //
                            ));
                    if (!this.elementChangedListeners.contains(listener)) {
                        debug("END_SESSION", //
                                String.format("warning due to already removed listener %1$s", //
                                        listener //
                                ));
                    }
                }
                try {
                    listener.elementChanged(event);
                } catch (Throwable exception) {
                    Logs.logError(exception, exception.getLocalizedMessage(),
                            MFPlugin.getDefault().getBundle());
                }
            }
        } finally {
            if (MFDebug.MF_OPERATION_MANAGER.isEnabled()) {
                debug("END_SESSION", //
                        String.format("end %1$s", //
                                debugSessionId //
                        ));
            }
            deltas.clear();
        }
    }

}
