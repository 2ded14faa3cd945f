/*
 * Declares how named parameter values are set into and read back from a GroovyObject. It also
 * declares a lookup of IType entries, each describing a Java type, its array variant and a
 * conversion that may fail with ConvertException.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.ConvertException;

import groovy.lang.GroovyObject;

import java.util.Map;

public interface IGroovyParameterAdapter {

    public static final String ARRAYTYPE_SUFFIX = "[]";

    public interface IType {
        Class getJavaType();

        String getDescription();

        Object convertTo(Object value) throws ConvertException;

        boolean isArray();

        IType getArrayType();
    }

    Map getTypes();

    IType getType(String type);

    void setInput(String name, Object value, GroovyObject target);

    Object getOutput(String name, Object defaultValue, GroovyObject source);

    Map getOutputs(Object map, GroovyObject source);
}
