/*
 * Abstract top node of one localization tree for a model root element; subclasses provide the
 * children, and the recursive entries of all children are merged into one set.
 */
package com.cyderex.commons.mf.ui.i18n;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.commons.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class I18NRootNodeInfo {

    public final String name;
    public final IMFRootElement rootElement;

    public I18NRootNodeInfo(String name, IMFRootElement rootElement) {
        super();
        this.name = name;
        this.rootElement = rootElement;
    }

    public abstract List<I18NObjectInfo> getChildren();

    public Set<Pair<String, String>> getEntries() {
        Set<Pair<String, String>> res = new HashSet<Pair<String, String>>();
        for (I18NObjectInfo child : getChildren()) {
            Set<Pair<String, String>> entries = child.getEntries(true);
            for (Pair<String, String> entry : entries) {

                res.add(entry);
            }
        }
        return res;
    }

    /**
     * Java uses only the low five bits of a shift count, so the result is one of 32 single bits: a
     * hash code of 33 gives 1 << 1 = 2, and -1 gives 1 << 31, which is Integer.MIN_VALUE.
     * Different names can share a bit.
     */
    public int getType() {
        return 0x00000001 << name.hashCode();
    }

    /**
     * Equal nodes share a name and the same root element object, so ANDing the two hashes stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {

        return name.hashCode() & rootElement.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof I18NRootNodeInfo) {
            I18NRootNodeInfo info = (I18NRootNodeInfo) obj;
            if (!(name.equals(info.name) && rootElement == info.rootElement)) {

                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

}
