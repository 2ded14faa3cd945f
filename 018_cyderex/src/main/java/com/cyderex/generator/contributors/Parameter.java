/*
 * Immutable descriptor parameter: label, name, type and mandatory flag, set once by the
 * constructor.
 */
package com.cyderex.generator.contributors;

import org.apache.commons.lang.StringUtils;

/**
 * The input/output parameters of a service descriptor.
 *
 */
public final class Parameter {
  public final String label;
  public final String name;
  public final String type;
  public final boolean mandatory;
  
	public Parameter(String label, String name, String type, boolean mandatory) {
    this.label = label;
    this.name = name;
		// A null type is stored as an empty string.
		this.type = StringUtils.defaultString(type);
    this.mandatory = mandatory;
  }
	
}
