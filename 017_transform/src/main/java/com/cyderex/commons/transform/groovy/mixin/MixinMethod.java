/*
 * Runtime-retained method annotation with an optional name, empty by default, and a documented
 * flag that defaults to false.
 */
package com.cyderex.commons.transform.groovy.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MixinMethod {

	String name() default "";

	boolean documented() default false;

}
