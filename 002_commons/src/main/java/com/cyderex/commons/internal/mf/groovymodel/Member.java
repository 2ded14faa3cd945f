/*
 * Holds the name and the declaring CodeUnit, both fixed at construction; subclasses supply the
 * rest of IMember.
 */
package com.cyderex.commons.internal.mf.groovymodel;

import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IMember;

/**
 * A variable or function declared in a library script, with the code unit that declares it.
 */
public abstract class Member implements IMember {

	private final CodeUnit owner;
	private final String name;

	protected Member(CodeUnit owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ICodeUnit getOwner() {
		// Returned as ICodeUnit, although the field keeps the concrete CodeUnit type.
		return owner;
	}
}
