package com.cyderex.ide.model;

/**
 * The content unit: created by the factory filter of its parent element.
 */
public interface IContentUnit extends IUnit {
}
