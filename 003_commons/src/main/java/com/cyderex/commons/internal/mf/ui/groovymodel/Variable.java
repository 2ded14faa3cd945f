/*
 * Variable member of a code unit, holding the type string read from the script, whether the script
 * declared that type explicitly, and the description found for it.
 */
package com.cyderex.commons.internal.mf.ui.groovymodel;

import com.cyderex.commons.mf.ui.groovymodel.IVariable;

public class Variable extends Member implements IVariable {

    private String type;
    private boolean typeDeclared;
    private String description;

    public Variable(CodeUnit owner, String name, String type, boolean typeDeclared, String description) {
        super(owner, name);
        this.type = type;
        this.typeDeclared = typeDeclared;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public boolean isTypeDeclared() {
        return typeDeclared;
    }

    public String getDescription() {
        return description;
    }
}
