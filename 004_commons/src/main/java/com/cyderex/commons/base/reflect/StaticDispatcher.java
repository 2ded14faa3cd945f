/*
 * Declares a dispatcher that can create another dispatcher bound to a given target object.
 */
package com.cyderex.commons.base.reflect;

public interface StaticDispatcher extends Dispatcher {

  Dispatcher createInstance(Object target);
}
