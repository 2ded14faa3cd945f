/*
 * Describes a problem by its type, message and offered fixes; the nested type supplies a key, a
 * group and the default severity that reporters fall back to.
 */
package com.cyderex.commons.mf.ui.validation;

import java.util.Collection;

/**
 * An information for {@link Problem}.
 *
 */
public interface IProblemInfo<E> {

    IType getType();

    String getMessage();

    Collection<? extends IFix<?>> getFixes();

    interface IType {

        String getKey();
        IProblemTypeGroup getGroup();
        Severity getDefaultSeverity();
    }
}
