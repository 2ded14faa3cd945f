/*
 * Runtime-retained annotation that ties one ValueConverter implementation class to a method or to
 * a single parameter.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.cyderex.commons.base.reflect.ValueConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface MixinConverter {

	Class<? extends ValueConverter<?, ?>> value();

}
