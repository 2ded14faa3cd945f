package com.cyderex.commons.mf;

/**
 * Marker entity to specify that the implementation is a bag of elements.
 */
public interface IBag extends IMFElement {

}
