package com.cyderex.commons.base;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.cyderex.commons.base.annotations.WordFormatText;

import java.lang.reflect.Field;

/**
 * Some utilities for {@link Enum} handling. 
 */
public final class Enums2 {

    private Enums2() {
        // utility class
    }

    public static <T extends Enum<T>> T safeValueOf(Class<T> enumType,
            String name) {
        // Returns null when name matches no constant.
        return safeValueOf(enumType, name, null);
    }

    public static <T extends Enum<T>> T safeValueOf(Class<T> enumType,
            String name, T defaultValue) {
        try {
            // A null name would make Enum.valueOf throw NullPointerException; mapped to empty, it
            // throws IllegalArgumentException instead, which yields the default.
            return Enum.valueOf(enumType, Strings.nullToEmpty(name));
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public final static <T extends Enum<T>> String[] toStrings(
            Class<T> enumType, CaseFormat format) {
        Enum<?>[] constants = enumType.getEnumConstants();
        String[] strings = new String[constants.length];
        for (int i = 0; i < constants.length; i++) {
            // Constant names are read as UPPER_UNDERSCORE, so MY_VALUE with LOWER_CAMEL gives
            // "myValue".
            strings[i] = CaseFormat.UPPER_UNDERSCORE.to(format, constants[i].name());
        }
        return strings;
    }

    public final static <T extends Enum<T>> String toString(T enumValue,
            WordFormat format) {
        
        String result = null;
        
        Class<?> enumType = enumValue.getClass();
        // Only the public field named after the constant is inspected; the first matching format
        // entry with a value at the same index wins.
        for (Field f : enumType.getFields()) {
            if (enumValue.name().equals(f.getName())) {
                WordFormatText ann = f
                        .getAnnotation(WordFormatText.class);
                if (ann != null) {
                    for (int i = 0; i < ann.format().length; i++) {
                        if (ann.format()[i] == format
                                && i < ann.value().length) {
                            result = ann.value()[i];
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            result = WordFormat.UPPER_UNDERSCORE.to(format, enumValue.name());
        }
        if (result != null) {
            // Every ampersand is doubled, annotation text included: "A&B" comes back as "A&&B".
            result = result.replace("&", "&&");
        }
        return result;
    }

}
