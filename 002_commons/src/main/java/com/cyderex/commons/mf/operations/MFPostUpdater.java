/*
 * Gathers, for a set of changed elements, the follow-up operations that post update strategies ask
 * for, without executing them. For each element a strategy list is built: the element's own
 * strategy first, then one from each UpdateStrategyContributor extension that supplies one. Each
 * strategy's getOperations receives the element and this updater, and the returned operations are
 * appended in order to one RedoUndoOperations, which update returns. Elements that are null or
 * have no root element are skipped.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.contributors.IUpdateStrategyContributor;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public final class MFPostUpdater {

    private final IMFRootElement rootElement;

    /**
     * Package-private and rejects a null root with NullPointerException; the root is kept for
     * strategies to read through getRootElement.
     */
    MFPostUpdater(IMFRootElement rootElement) {
        this.rootElement = Preconditions.checkNotNull(rootElement);
    }

    public IMFRootElement getRootElement() {
        return rootElement;
    }

    /**
     * Operations are appended in the set's iteration order, and for each element in the order of
     * its strategy list; the result is empty when no strategy applies.
     */
    final RedoUndoOperations update(Set<IMFElement> elems) {
        Class<?> sourceClass = MFPostUpdater.class;
        RedoUndoOperations operations = new RedoUndoOperations();

        for (IMFElement elem : elems) {
            MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
            List<IMFPostUpdateStrategy<IMFElement>> postUpdateStrategyList = //
                    MFPostUpdater.getPostUpdateStrategyList(elem);
            if (MFDebug.MF_POST_UPDATER.isEnabled()) {
                int postUpdateStrategyListCount = postUpdateStrategyList != null ? postUpdateStrategyList.size() : 0;
                MFDebug.MF_POST_UPDATER.debug("%s%s executes %s post update strategies to fix   :   %s",
                        debugInfo.indent, //
                        sourceClass != null ? sourceClass.getSimpleName() : null, //
                        postUpdateStrategyListCount, //
                        MFDebug.getDebugString(elem) //
                );
            }
            // A null list means the element or its root element is null; it is skipped just like
            // an element whose list is empty.
            if (postUpdateStrategyList == null) {
                continue;
            }
            if (postUpdateStrategyList.isEmpty()) {
                continue;
            }
            // The debug info returned by next() is used only for the per-strategy trace lines
            // below.
            debugInfo = debugInfo.next();
            for (IMFPostUpdateStrategy<IMFElement> postUpdateStrategy : postUpdateStrategyList) {
                RedoUndoOperations ops = postUpdateStrategy.getOperations(elem, this);
                operations.addAll(ops);
                if (MFDebug.MF_POST_UPDATER.isEnabled()) {
                    MFDebug.MF_POST_UPDATER.debug("%s%s executed %s operations.", //
                            debugInfo.indent, //
                            postUpdateStrategy.getClass().getSimpleName(), //
                            ops != null ? ops.size() : 0 //
                    );
                }
            }
        }

        return operations;
    }

    /*
     * Collects the element's own post update strategy and those provided by the
     * contributors; null when the element is not attached to a root element.
     */
    @SuppressWarnings("unchecked")
    private static final List<IMFPostUpdateStrategy<IMFElement>> getPostUpdateStrategyList(IMFElement elem) {
        if (elem == null) {
            return null;
        }
        IMFRootElement rootElement = elem.getRootElement();
        if (rootElement == null) {
            return null;
        }
        // The element's own strategy is placed first, so its operations come before those of
        // contributors.
        List<IMFPostUpdateStrategy<IMFElement>> list = Lists.newArrayList();

        IMFPostUpdateStrategy<IMFElement> postUpdateStrategy = (IMFPostUpdateStrategy<IMFElement>) elem
                .getPostUpdateStrategy();
        if (postUpdateStrategy != null) {
            list.add(postUpdateStrategy);
        }

        // Contributors are looked up and instantiated again on every call, which means once for
        // each element that update visits.
        List<IConfigurationElement> extensions = MFPlugin.getMFContributorsByName("UpdateStrategyContributor");
        for (IConfigurationElement extension : extensions) {
            try {
                IUpdateStrategyContributor contributor = (IUpdateStrategyContributor) extension
                        .createExecutableExtension("class");
                // A null contributor throws NullPointerException, which the CoreException handler
                // does not catch, so it propagates out of update.
                Preconditions.checkNotNull(contributor);
                // A contributor returns null for elements it does not handle; those are left out
                // of the list.
                postUpdateStrategy = (IMFPostUpdateStrategy<IMFElement>) contributor.getPostUpdateStrategy(elem);
                if (postUpdateStrategy != null) {
                    list.add(postUpdateStrategy);
                }
            } catch (CoreException e) {
                // A contributor that fails to instantiate is logged and skipped, and the remaining
                // extensions are still consulted.
                Logs.logError(e, "Unable to instantiate the extension " + extension,
                        MFPlugin.getDefault().getBundle());
            }
        }

        return list;
    }

}
