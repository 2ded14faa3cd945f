/*
 * Checked exception that carries only a message, thrown when converted text cannot be computed.
 */
package com.cyderex.commons.transform.groovy.convert;

/**
 * Thrown when a conversion cannot compute its converted text.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = -3630215524867419741L;

    public ConversionException(String message) {
        super(message);
    }
}
