package com.cyderex.commons.base;

public interface Disposable {

    /**
     * What dispose releases, and whether repeat calls are allowed, is left to implementors.
     */
    void dispose();

}
