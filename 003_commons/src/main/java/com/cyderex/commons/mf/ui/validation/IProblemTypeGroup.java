package com.cyderex.commons.mf.ui.validation;

/**
 * A coherent group of problem types, mainly for user representation.
 *
 */
public interface IProblemTypeGroup {

    /**
     * The name is meant for display to users.
     */
    String getName();
}
