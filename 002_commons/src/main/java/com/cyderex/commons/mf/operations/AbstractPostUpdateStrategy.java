/*
 * Empty base for post-update strategies on an IMFElement subtype; declares no members.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

public abstract class AbstractPostUpdateStrategy<T extends IMFElement> implements IMFPostUpdateStrategy<T> {
}
