package com.cyderex.commons.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention: the marker is dropped at compile time and unseen by reflection.
 */
@Target({ ElementType.METHOD, ElementType.TYPE, ElementType.FIELD,
        ElementType.LOCAL_VARIABLE })
@Retention(RetentionPolicy.SOURCE)
public @interface ToRefactor {

    String value();

}
