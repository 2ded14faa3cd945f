package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;

/**
 * A resolution for an {@link Issue}.
 */
public interface Resolution {

    /**
     * Returns the description of this resolution.
     * 
     * @return the description of the resolution
     */
    Optional<String> getDescription();

    /**
     * Computes the replacement text for the resolution.
     * 
     * @return the replacement text
     * @throws ConversionException if the replacement text cannot be computed
     */
    String computeReplacement() throws ConversionException;
}
