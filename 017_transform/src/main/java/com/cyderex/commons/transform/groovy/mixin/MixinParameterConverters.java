/*
 * Runtime-retained annotation on a type or method that lists any number of ValueConverter classes,
 * where MixinConverter names exactly one.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.cyderex.commons.base.reflect.ValueConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface MixinParameterConverters {

	Class<? extends ValueConverter<?, ?>>[] value();

}
