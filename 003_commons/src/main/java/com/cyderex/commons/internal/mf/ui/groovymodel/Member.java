/*
 * Holds the name of a script member and the code unit that declares it, both fixed at
 * construction. getOwner hands the unit back through its ICodeUnit view, and toString yields the
 * bare name, so a member prints as its name wherever it is shown as text.
 */
package com.cyderex.commons.internal.mf.ui.groovymodel;

import com.cyderex.commons.mf.ui.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.ui.groovymodel.IMember;

/**
 * A member of a script code unit: its name and the unit that declares it.
 */
public abstract class Member implements IMember {

    private final CodeUnit owner;

    private final String name;

    protected Member(CodeUnit owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ICodeUnit getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return name;
    }
}
