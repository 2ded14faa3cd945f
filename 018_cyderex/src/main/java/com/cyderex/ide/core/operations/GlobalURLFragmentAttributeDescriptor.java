/*
 * Declares the web model's urlFragment attribute as a list of id references and turns such a value
 * into a readable label by looking each id up in a model root.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The urlFragment attribute of the web model: the context parameters whose values make up the URL, by id.
 */
public class GlobalURLFragmentAttributeDescriptor extends ClipboardIdRefsAttributeDescriptor {

	public GlobalURLFragmentAttributeDescriptor() {
		super("urlFragment", "URL Fragment", false, ModelDocAttributeType.GENERAL,
				AbstractMFClipboardHandler.GENERAL_PROPERTY_TYPE);
	}

	/**
	 * The fragment as it reads: the names of the elements it refers to, joined by "/" (an id that
	 * names no element stays as it is).
	 */
	public static String getPropertyLabel(IMFRootElement root, String value) {
		List<String> names = new ArrayList<String>();
		// A null value becomes empty and yields no ids, giving an empty label; adjacent spaces
		// yield no empty ids.
		for (String id : StringUtils.split(StringUtils.defaultString(value), ' ')) {
			IMFElement elem = root.getElementById(id);
			// Example: value a b, where a names an element called Home and b names none, gives
			// Home/b; an element with an empty name shows its id.
			names.add(elem != null ? StringUtils.defaultIfEmpty(elem.valueOf("@name"), id) : id);
		}
		return StringUtils.join(names, '/');
	}
}
