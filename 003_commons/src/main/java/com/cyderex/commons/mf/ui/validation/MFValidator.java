/*
 * Validator over Model Framework element trees, with checks registered by element type. Each
 * element's children are all elements selected by "*". Check lookup gathers the checks registered
 * under every interface that the element's runtime class implements, in that type set's order.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.reflect.TypeToken;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A Model Framework (MF) validator.
 *
 */
public abstract class MFValidator<M extends IMFRootElement, E extends IMFElement>
        extends TreeBasedValidator<M, E> {

    /**
     * LinkedHashMultimap keeps insertion order and holds a given check only once per type.
     */
    private final SetMultimap<Class<? extends E>, ICheck<? extends E>> checksByType;

    protected MFValidator() {
        this.checksByType = LinkedHashMultimap.create();
    }

    protected MFValidator(final IMFFixFactory fixFactory) {
        super(fixFactory);
        this.checksByType = LinkedHashMultimap.create();
    }

    /**
     * Adds a check to the validator.
     *
     * @param check
     *            a check.
     */
    public void addCheck(final ICheck<? extends E> check) {
        checkNotNull(check);
        // Keyed by the check's declared element type; adding the same check twice has no further
        // effect.
        this.checksByType.put(check.getElementType(), check);
    }

    /**
     * Removes a previously registered check from the validator.
     *
     * @param check
     *            a check.
     */
    public void removeCheck(final ICheck<? extends E> check) {
        checkNotNull(check);
        this.checksByType.remove(check.getElementType(), check);
    }

    @Override
    protected List<E> enumerateElementChildren(final E element) {
        return element.selectElements("*");
    }

    @Override
    protected Collection<ICheck<? extends E>> lookupChecks(final E element) {
        final Map<Class<? extends E>, Collection<ICheck<? extends E>>> map = this.checksByType.asMap();
        final List<ICheck<? extends E>> result = Lists.newArrayList();
        // Only interface types of the element are matched, so checks registered under a class type
        // are not returned by this lookup.
        for (final Class<?> subtype : TypeToken.of(element.getClass())
                .getTypes()
                .interfaces()
                .rawTypes()) {
            if (map.containsKey(subtype)) {
                result.addAll(map.get(subtype));
            }
        }
        // The caller gets a read-only list.
        return Collections.unmodifiableList(result);
    }
}
