/*
 * Fans each TransformListener callback out to every registered listener, in the order they were
 * added, so one listener object can stand for many. Each callback loops over the list and calls
 * the same method on each listener with the same arguments. An Exception from one listener is
 * passed to the current ErrorHandler and the loop moves on, so one failing listener does not stop
 * later ones from being notified. Listeners and the error handler are set through package-private
 * methods, and the handler starts as a DefaultErrorHandler until it is replaced.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Dispatches notifications to all listeners in FIFO order.
 */
final class ListenerDispatcher implements TransformListener {
    /**
     * Copy-on-write list: each loop iterates a snapshot, so a listener added or removed during a
     * dispatch, even by a listener itself, takes effect only from the next callback, and no
     * ConcurrentModificationException can arise. Duplicates are kept, so a listener added twice is
     * called twice per callback.
     */
    private final List<TransformListener> listeners = Lists.newCopyOnWriteArrayList();
    /**
     * Not final because setErrorHandler can replace it; it starts non-null, so handleError always
     * has a handler to call.
     */
    private ErrorHandler errorHandler = new DefaultErrorHandler();

    /** Sets the error handler used by the dispatcher. */
    void setErrorHandler(final ErrorHandler errorHandler) {
        // Rejecting null here keeps errorHandler non-null for handleError.
        Preconditions.checkNotNull(errorHandler);
        this.errorHandler = errorHandler;
    }

    /** Adds a listener to this dispatcher. */
    void addListener(final TransformListener listener) {
        Preconditions.checkNotNull(listener);
        // Appending at the end fixes the FIFO call order: listeners are called in the order they
        // were added.
        listeners.add(listener);
    }

    /** Removes a listener. */
    void removeListener(final TransformListener listener) {
        Preconditions.checkNotNull(listener);
        // Removes only the first equal entry, so a listener added twice stays registered once;
        // removing a listener that is not registered changes nothing.
        listeners.remove(listener);
    }

    /**
     * The context is accepted but not passed on; only the exception reaches the handler.
     */
    private void handleError(final TransformContext context, Exception e) {
        errorHandler.handlerListenerError(e);
    }

    @Override
    public void begin(final TransformContext context) {
        // Only Exception is caught, so an Error thrown by a listener leaves the loop and skips the
        // remaining listeners.
        for (TransformListener l : listeners) {
            try {
                l.begin(context);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void beginRegistration(final TransformContext context) {
        for (TransformListener l : listeners) {
            try {
                l.beginRegistration(context);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void nodeRegistered(final TransformContext context, final Node node) {
        for (TransformListener l : listeners) {
            try {
                l.nodeRegistered(context, node);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void endRegistration(final TransformContext context) {
        for (TransformListener l : listeners) {
            try {
                l.endRegistration(context);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void beginSteps(final TransformContext context, final List<Step> steps) {
        for (TransformListener l : listeners) {
            try {
                l.beginSteps(context, steps);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void beginStep(final TransformContext context, final Step step) {
        for (TransformListener l : listeners) {
            try {
                l.beginStep(context, step);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void beginRules(
            final TransformContext context,
            final Step step,
            final Multimap<Node, Rule> rules) {
        for (TransformListener l : listeners) {
            try {
                // Every listener receives the same multimap instance, so any change one listener
                // makes to it is seen by the listeners after it.
                l.beginRules(context, step, rules);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void ranRule(
            final TransformContext context,
            final Node node,
            final Rule rule) {
        for (TransformListener l : listeners) {
            try {
                l.ranRule(context, node, rule);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void endRules(final TransformContext context, final Step step) {
        for (TransformListener l : listeners) {
            try {
                l.endRules(context, step);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void beginApply(
            final TransformContext context,
            final Step step,
            final Collection<Node> changedNodes) {
        for (TransformListener l : listeners) {
            try {
                // Every listener receives the same changedNodes collection, so any change one
                // listener makes to it is seen by the listeners after it.
                l.beginApply(context, step, changedNodes);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void endApply(final TransformContext context, final Step step) {
        for (TransformListener l : listeners) {
            try {
                l.endApply(context, step);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void documentChanged(
            final TransformContext context,
            final Document document) {
        for (TransformListener l : listeners) {
            try {
                l.documentChanged(context, document);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void endStep(final TransformContext context, final Step step) {
        for (TransformListener l : listeners) {
            try {
                l.endStep(context, step);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void endSteps(final TransformContext context) {
        for (TransformListener l : listeners) {
            try {
                l.endSteps(context);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }

    @Override
    public void end(final TransformContext context) {
        // Order is the same as for begin, not reversed: with listeners A then B, end reaches A
        // first, then B.
        for (TransformListener l : listeners) {
            try {
                l.end(context);
            } catch (Exception e) {
                handleError(context, e);
            }
        }
    }
}
