package com.cyderex.commons.base.annotations;

import com.cyderex.commons.base.WordFormat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets Enums2.toString read it reflectively from enum constant fields.
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface WordFormatText {

    // Paired by index with value; a format entry with no value at its index is skipped.
    WordFormat[] format();

    String[] value();

}
