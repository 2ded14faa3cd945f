package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * A localized comment, listed by IProjectDocumentation.
 */
public interface IDocumentation extends IMFElement, ILocalizedComment {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "Documentation"; //$NON-NLS-1$

}
