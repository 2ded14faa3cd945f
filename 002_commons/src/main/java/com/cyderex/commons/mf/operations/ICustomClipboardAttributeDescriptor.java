package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.modeldoc.IModelDocProperty;

/**
 * Descriptor of a custom clipboard attribute, which creates its own model
 * document property.
 *
 */
public interface ICustomClipboardAttributeDescriptor extends IClipboardAttributeDescriptor {
    /**
     * Each implementation builds its own model document property for the attribute.
     */
    IModelDocProperty createModelDocProperty();
}
