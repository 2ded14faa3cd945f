/*
 * Decides whether a property section applies to the current selection of MF elements. A non-empty
 * selection passes only if no model is null, all models share one root element, each model passes
 * evaluateModelForDescription, and each model is homogeneous with the one before it. A single
 * model then passes. Several models pass only when the descriptor's section implements
 * IBulkSection, and then IBulkSection.ENABLED is returned.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

/**
 * A property section filter for bulk editor sections.
 *
 */
public abstract class MFBulkPropertySectionFilter extends AbstractMFPropertySectionFilter {
    /**
     * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertySectionFilter#evaluateModels(java.util.List,
     *      com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor)
     */
    @Override
    public final boolean evaluateModels(List<IMFElement> models, ISectionDescriptor descriptor) {
        if (models != null && !models.isEmpty()) {
            IMFRootElement rootElement = null;
            IMFElement lastModel = null;
            for (IMFElement model : models) {
                if (model == null)
                    return false;
                IMFRootElement modelRootElement = model.getRootElement();
                // A null root leaves rootElement unset, so the next model's root becomes the
                // reference; roots are compared by identity, not equals.
                if (rootElement == null)
                    rootElement = modelRootElement;
                else if (rootElement != modelRootElement)
                    return false;
                if (!evaluateModelForDescription(model, descriptor))
                    return false;
                // Only neighbours are compared, but matching type and name carry over, so for A,
                // B, C the checks A-B and B-C cover all three.
                if (lastModel != null && !areHomogeneous(lastModel, model, descriptor))
                    return false;
                lastModel = model;
            }

            // A single model that got this far passes; a multi-selection also needs a section that
            // supports bulk editing.
            if (models.size() > 1) {
                ISection section = descriptor.getSectionClass();
                if (section != null) {
                    Class<? extends ISection> clazz = section.getClass();
                    if (clazz != null && IBulkSection.class.isAssignableFrom(clazz))
                        return IBulkSection.ENABLED;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Check whether two input models can be considered in a "bulk" context
     *
     * @param lastModel The last model
     * @param model     The current model
     * @param descriptor The section descriptor
     * @return true if the two input models are homogeneous
     */
    protected boolean areHomogeneous(IMFElement lastModel, IMFElement model, ISectionDescriptor descriptor) {
        if (lastModel == null || model == null)
            return false;
        Class<? extends IMFElement> lastPublicType = lastModel.getPublicType();
        Class<? extends IMFElement> publicType = model.getPublicType();
        // Both the public type (by identity) and the qualified name must match; the same type with
        // different names is rejected.
        if (lastPublicType != publicType)
            return false;
        String lastQualifiedName = lastModel.getQName().getQualifiedName();
        String qualifiedName = model.getQName().getQualifiedName();
        if (!lastQualifiedName.equals(qualifiedName))
            return false;
        return true;
    }
}
