/*
 * Runtime-retained parameter annotation naming a Supplier class; it holds a class, so a reader
 * must create the instance itself.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Supplier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MixinImplied {

	Class<? extends Supplier<?>> value();

}
