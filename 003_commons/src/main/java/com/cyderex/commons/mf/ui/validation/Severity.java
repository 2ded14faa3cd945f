/*
 * Four levels a reported problem can carry, from ERROR down to IGNORE.
 */
package com.cyderex.commons.mf.ui.validation;

/**
 * How a reported {@link Problem} weighs: each problem type has a default severity, which a
 * reporter may override per type.
 */
public enum Severity {
    ERROR, WARNING, INFO, IGNORE
}
