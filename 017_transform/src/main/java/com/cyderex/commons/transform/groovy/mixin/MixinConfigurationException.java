/*
 * Unchecked exception raised while building a Mixin from annotations, for example when implied
 * parameters are not trailing.
 */
package com.cyderex.commons.transform.groovy.mixin;

public class MixinConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -6198870549177828803L;

    public MixinConfigurationException(String message) {
        super(message);
    }

    public MixinConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

}
