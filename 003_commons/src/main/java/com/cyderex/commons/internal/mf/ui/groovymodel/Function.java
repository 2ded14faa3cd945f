/*
 * Function member of a code unit, with an owner, a name and a parameter list that callers can't
 * modify through getParameters.
 */
package com.cyderex.commons.internal.mf.ui.groovymodel;

import com.cyderex.commons.mf.ui.groovymodel.IFunction;

import java.util.List;

import org.apache.commons.collections.ListUtils;

public class Function extends Member implements IFunction {

    private List<String> parameters;

    public Function(CodeUnit owner, String name, List<String> parameters) {
        super(owner, name);
        this.parameters = ListUtils.unmodifiableList(parameters);
    }

    public List<String> getParameters() {
        return parameters;
    }

}
