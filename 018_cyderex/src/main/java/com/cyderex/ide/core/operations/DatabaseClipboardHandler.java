/*
 * Binds the clipboard to databases and declares their connection settings as the attributes to
 * copy, so each of them goes through a descriptor when a database is pasted. The descriptor list
 * is built once, in a static block, from the deployment configuration names and in their order.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of databases. A deployment configuration sets the attributes of
 * {@link #ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION} on the database when it is loaded.
 */
public class DatabaseClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/** The attributes a deployment configuration sets. */
	public static final List<String> ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION = Collections.unmodifiableList(Arrays.asList(
			"url", "username", "password", "cryptedPassword", "schema",
			"jndiName", "schemaRegex", "tableRegex", "tableExportPrefix", "viewExportPrefix",
			"disableViewExportSuffix"));

	/**
	 * Filled once by the static block below and returned as is by getAttributesToCopy, so every
	 * caller gets this same list.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		for (String name : ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION) {
			// Each descriptor uses the attribute name as its label too, and all are general
			// properties.
			ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(name, name, ModelDocAttributeType.GENERAL,
					GENERAL_PROPERTY_TYPE));
		}
	}

	public DatabaseClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, IDatabase.class);
	}

	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
