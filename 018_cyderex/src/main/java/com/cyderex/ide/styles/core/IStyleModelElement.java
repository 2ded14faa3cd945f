package com.cyderex.ide.styles.core;

/**
 * An element of the style model: a style project, or a layout or page of one.
 */
public interface IStyleModelElement {
}
