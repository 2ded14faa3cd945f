package com.cyderex.commons.base.collect;

import com.google.common.base.Functions;
import com.google.common.collect.Iterators;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

public class SortedProperties extends Properties {

    private static final long serialVersionUID = -8749411190383977384L;

    @Override
    public synchronized Enumeration<Object> keys() {
        // Case-insensitive order: keys differing only in case collapse, so one disappears from the
        // enumeration; non-String keys throw ClassCastException.
        TreeSet<String> keySet = new TreeSet<String>(
                String.CASE_INSENSITIVE_ORDER);
        for (Object key : keySet()) {
            keySet.add((String) key);
        }
        return Iterators.asEnumeration(Iterators.transform(
                keySet.iterator(), Functions.<Object> identity()));
    }

}
