/*
 * Marker interface without methods, implemented here by Card, Div, Item and Title.
 */
package com.cyderex.commons.mf.modeldoc.model;

public interface IDivContent extends IModelDocElement {

}
