package com.cyderex.commons.mf.operations;

/**
 * Marker interface for dirty clipboard attribute descriptors.
 *
 */
public interface IClipboardDirtyAttributeDescriptor extends IClipboardAttributeDescriptor {
}
