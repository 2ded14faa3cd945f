/*
 * Declares a single operation whose execute call returns an arbitrary result.
 */
package com.cyderex.commons.mf.operations;

public interface IMFOperation {

    Object execute();
}
