/*
 * Descriptor for an attribute whose value refers to other elements by id; it passes true and a
 * null default to the base descriptor and stores its own mandatory flag.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.model.ProjectType;

import javax.annotation.Nullable;

/**
 * IdRefs clipboard attribute descriptor, for attributes whose value holds
 * references to other elements by id.
 */
public class ClipboardIdRefsAttributeDescriptor extends AbstractClipboardAttributeDescriptor {
    private final boolean isMandatory;

    public ClipboardIdRefsAttributeDescriptor(String attributeName, String label, boolean isMandatory, ModelDocAttributeType docAttributeType,
            IPropertyGroup propertyGroup) {
        super(attributeName, true, label, null, docAttributeType, propertyGroup);
        this.isMandatory=isMandatory;
    }

	/**
	 * The project type is ignored; the flag fixed at construction is always returned.
	 */
	public boolean isMandatory(@Nullable ProjectType projectType) {
		return this.isMandatory;
	}
    
}
