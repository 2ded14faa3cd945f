/*
 * Static helpers that post update strategies use to repair attributes holding space-separated id
 * references. Each one reads the attribute from the element, resolves each id through the root
 * element's getElementById, works out the corrected value, and queues the change through
 * Operations.changeAttributeValue into the caller's RedoUndoOperations. The boolean result says
 * whether a change was queued; false means the attribute already fit the rule.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public final class MFPostUpdateStrategyOperationHelper {

    /**
     * The private constructor prevents instances; only the static methods are meant to be used.
     */
    private MFPostUpdateStrategyOperationHelper() {
        super();
    }

    /**
     * Rewrites the attribute so it references exactly the required elements, keeping the present
     * order of those already listed and appending the missing ones. Example: "a b c" with required
     * {b, c, d} drops a, keeps b and c, appends d, giving "b c d". The passed collection is
     * emptied as elements are matched, so it must be mutable and is consumed. With no required
     * elements a non-empty attribute is set to "".
     */
    public static boolean fixOrderProperty(IMFElement holderElement,
            Collection<? extends IMFElement> allRequiredElements, String attributeName, IMFRootElement rootElement,
            RedoUndoOperations operations) {
        String oldValue = holderElement.valueOf('@' + attributeName);
        String newValue;
        if (!allRequiredElements.isEmpty()) {
            boolean change = false;
            List<String> newIdRefs = Lists.newArrayList();
            for (String idRef : Splitter.on(' ').split(oldValue)) {
                IMFElement element = rootElement.getElementById(idRef);
                if (allRequiredElements.contains(element)) {
                    // The kept entry is rebuilt from the element's own id attribute, not copied
                    // from the token read from the attribute.
                    newIdRefs.add(element.valueOf("@id"));
                    // Removing the match means a second occurrence of the same id no longer
                    // matches, so duplicates are dropped and counted as a change.
                    allRequiredElements.remove(element);
                } else {
                    change = true;
                }
            }
            if (!allRequiredElements.isEmpty()) {
                change = true;
                // Whatever is left was not referenced yet and is appended in the collection's
                // iteration order.
                for (IMFElement missingElement : allRequiredElements) {
                    newIdRefs.add(missingElement.valueOf("@id"));
                }
            }
            if (!change)
                return false;
            newValue = Joiner.on(' ').join(newIdRefs);
        } else if (Strings.isNullOrEmpty(oldValue))
            return false;
        else
            newValue = "";

        return Operations.changeAttributeValue(holderElement, attributeName, newValue, operations, rootElement);
    }

    /**
     * Clears the attribute, by passing a null value, when its id no longer resolves or resolves to
     * an element the filter rejects. An empty attribute or a reference that passes the filter
     * returns false. checkState turns a change that could not be queued into an
     * IllegalStateException.
     */
    public static boolean removeInvalidSingleReference(final @Nonnull IMFElement element,
            final @Nonnull String attributeName, final @Nonnull Predicate<IMFElement> filter,
            final @Nonnull IMFRootElement rootElement, final @Nonnull RedoUndoOperations operations) {
        String idRef = element.valueOf('@' + attributeName);
        if (Strings.isNullOrEmpty(idRef)) {
            return false;
        }

        IMFElement ref = rootElement.getElementById(idRef);
        if (ref != null && filter.apply(ref)) {
            return false;
        }

        boolean result = Operations.changeAttributeValue(element, attributeName, null, operations, rootElement);
        Preconditions.checkState(result);
        return result;
    }

    /**
     * Keeps only the ids that resolve to an element in the supplied collection, preserving their
     * original text and order. Example: "x y z" with only y available becomes "y". If nothing is
     * available at all the attribute is cleared with null.
     */
    public static boolean removeInvalidReferences(final @Nonnull IMFElement element,
            final @Nonnull String attributeName, final @Nonnull Supplier<Collection<? extends IMFElement>> elements,
            final @Nonnull IMFRootElement rootElement, final @Nonnull RedoUndoOperations operations) {

        String oldValue = element.valueOf('@' + attributeName);

        if (Strings.isNullOrEmpty(oldValue)) {
            return false;
        }

        // The supplier is only called once the attribute is known to be non-empty, so the lookup
        // is skipped for empty attributes.
        Collection<? extends IMFElement> availableElements = elements.get();
        boolean change = false;
        String newValue = null;

        if (!availableElements.isEmpty()) {
            List<String> list = Lists.newArrayList();

            for (String idRef : Splitter.on(' ').split(oldValue)) {
                IMFElement refElement = rootElement.getElementById(idRef);
                // Duplicate ids that resolve to an available element are all kept here, unlike in
                // fixOrderProperty.
                if (availableElements.contains(refElement)) {
                    list.add(idRef);
                } else {
                    change = true;
                }
            }

            if (!change) {
                return false;
            }

            // When every id is invalid the join yields "", whereas an empty available set passes
            // null.
            newValue = Joiner.on(' ').join(list);

        } else {
            change = true;
            newValue = null;
        }

        boolean result = Operations.changeAttributeValue(element, attributeName, newValue, operations, rootElement);

        Preconditions.checkState(result);
        return result;
    }

    public static boolean removeInvalidReferences(final @Nonnull IMFElement element,
            final @Nonnull String attributeName, final @Nonnull String referencedQualifiedName,
            final @Nonnull IMFRootElement rootElement, final @Nonnull RedoUndoOperations operations) {

        // The lookup of elements with the given qualified name is wrapped in a supplier so it runs
        // only when the attribute has a value.
        Supplier<Collection<? extends IMFElement>> availableElementsSupplier = new Supplier<Collection<? extends IMFElement>>() {

            @Override
            public Collection<? extends IMFElement> get() {
                return rootElement.getElementsByQualifiedName(referencedQualifiedName);
            }
        };

        return removeInvalidReferences(element, attributeName, availableElementsSupplier, rootElement, operations);

    }
}
