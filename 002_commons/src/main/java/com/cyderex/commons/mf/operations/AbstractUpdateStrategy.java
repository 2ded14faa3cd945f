/*
 * Empty abstract base adding nothing to IMFUpdateStrategy; concrete subclasses must implement its
 * abstract methods.
 */
package com.cyderex.commons.mf.operations;

public abstract class AbstractUpdateStrategy implements IMFUpdateStrategy {
}
