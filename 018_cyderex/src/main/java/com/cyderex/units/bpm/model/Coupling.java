/*
 * Links a target Parameter either to a source Parameter or to a fixed string value. After
 * successful construction, exactly one of source and sourceValue is non-null and target is always
 * set. Only parameter-to-parameter couplings can be indexed; the constant-value constructor always
 * sets indexed to false.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;

public class Coupling {

    public final Parameter source;
    public final String sourceValue;
    public final Parameter target;
    public final boolean indexed;

    /**
     * Both parameters are required; a null one throws RTXException.
     */
    public Coupling(Parameter source, Parameter target, boolean indexed) throws RTXException {
        this.source = source;
        this.target = target;
        this.indexed = indexed;
        this.sourceValue = null;
        if( source == null )
            throw new RTXException("Invalid coupling source parameter");
        if( target == null )
            throw new RTXException("Invalid coupling target parameter");
    }

    public Coupling(String sourceValue, Parameter target) throws RTXException {
        this.sourceValue = sourceValue;
        this.source = null;
        this.target = target;
        this.indexed = false;
        if( sourceValue == null )
            throw new RTXException("Invalid coupling source value");
        if( target == null )
            throw new RTXException("Invalid coupling target parameter");
    }
}
