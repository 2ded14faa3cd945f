/*
 * Abstract top node of one contributor's i18n tree for a project; its entries are the union of its
 * children's key and message pairs.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IWebProject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class I18NRootNodeInfo {

	public final String name;
	public final IWebProject webProject;
	
	public I18NRootNodeInfo(String name,IWebProject webProject) {
		super();
		this.name = name;
		this.webProject = webProject;
	}

	public abstract List<I18NObjectInfo> getChildren();
	
	public Set<Pair<String,String>> getEntries(){
		Set<Pair<String,String>> result = new HashSet<Pair<String,String>>();
		for (I18NObjectInfo child : getChildren()) {
			for (Pair<String, String> pair : child.getEntries()) {
				result.add(pair);
			}
		}
		return result;
	}
	
	/**
	 * Java uses only the low five bits of the shift count, so the result is one of 32 single-bit
	 * values; e.g. a hash of 33 gives 1 << 1 = 2.
	 */
	public int getType(){
		return 1 << name.hashCode();
	}
	
	@Override
	public int hashCode() {
		return name.hashCode() & webProject.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof I18NRootNodeInfo) {
			I18NRootNodeInfo o2 = (I18NRootNodeInfo) obj;
			// Projects are compared by identity, so the same name in two project instances stays
			// distinct.
			if (name.equals(o2.name) && webProject == o2.webProject) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
