/*
 * Provides the BPM plug-in's property description provider, plus helpers that build the lookup
 * keys for property descriptions and pass XML parsing and serialization straight through to
 * XMLUtils. A key built from a model starts from the element's qualified name and is remapped for
 * some element kinds. It is then normalized by createKey2, which fills in defaults and upper-cases
 * the category and property.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEvent;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.generator.helpers.XMLUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.EntityResolver;

public final class BPMPropertyDescriptionHelper extends
		MFPropertyItemDescriptionProvider {
	private static MFPropertyItemDescriptionProvider singleton;

	protected BPMPropertyDescriptionHelper(Bundle bundle) {
		super(bundle);
	}

	/**
	 * Created lazily on the first call and bound to the com.cyderex.bpm.ui bundle. Later calls
	 * return the same instance.
	 */
	public static MFPropertyItemDescriptionProvider getDefault() {
		if (singleton == null) {
			singleton = new BPMPropertyDescriptionHelper(Platform
					.getBundle("com.cyderex.bpm.ui"));
		}

		return singleton;
	}

	/**
	 * Delegates unchanged to XMLUtils; parsing and I/O exceptions pass through to the caller.
	 */
	public Document parseXMLFile(File file, EntityResolver entityResolver) throws IOException, DocumentException{
		return XMLUtils.parseXMLFile(file, entityResolver);
	}
	
	public String serializeXML(Object xml, boolean trimText, EntityResolver entityResolver) throws IOException, DocumentException{
		return XMLUtils.serializeXML(xml, trimText, entityResolver);
	}

	public final PropertyItemDescriptionKey createKey(IMFElement model,
			String propertyCategory, String propertyKey) {

		// Upper-cased here and again in createKey2, so the case of the caller's strings never
		// affects the key.
		propertyCategory = propertyCategory.toUpperCase();
		propertyKey = propertyKey.toUpperCase();
		String elementKey = null;
		elementKey = model.getQName().getQualifiedName();
		
		// The order of these checks matters: a connector always becomes SequenceFlow and an
		// intermediate event always becomes IntermediateThrowingEvent before the generic event
		// rule is tried. For any other event whose qualified name is Start, the key becomes
		// StartEvent, while a name such as EndEvent stays unchanged.
		if (model instanceof IFlowConnector) {
			elementKey = "SequenceFlow";
		} else if (model instanceof IIntermediateEvent) {
			elementKey = "IntermediateThrowingEvent";
		} else if (model instanceof IEvent && !elementKey.endsWith("Event")) {
			elementKey = elementKey + "Event";
		} else if (model instanceof IBPMProject) {
			elementKey = "Process";
		}

		return createKey(elementKey, null, propertyCategory, propertyKey);
	}

	/**
	 * Same as createKey2 with no nature restriction.
	 */
	public final PropertyItemDescriptionKey createKey(String elementKey,
			String pluralElementLabel, String propertyCategory,
			String propertyKey) {
		return createKey2(elementKey, pluralElementLabel, propertyCategory, propertyKey, null);
	}

	public final PropertyItemDescriptionKey createKey1(IMFElement model,
			String propertyCategory, String propertyKey) {
		return createKey(model, propertyCategory, propertyKey);
	}

	/**
	 * The key of {@link #createKey(String, String, String, String)} for the descriptions of one
	 * project nature (none when onlyForNatureId is null).
	 */
	public final PropertyItemDescriptionKey createKey2(String elementKey,
			String pluralElementLabel, String propertyCategory,
			String propertyKey, String onlyForNatureId) {
		// The plural label falls back to the split singular text when it is null or empty. A null
		// or empty category becomes GENERAL, and a property named id in any case is looked up as
		// IDENTIFIER.
		String elementRefText = getSplittedByUpperChars(StringUtils
				.defaultString(elementKey));
		String elementRefsText = StringUtils.defaultIfEmpty(
				pluralElementLabel, elementRefText);
		propertyCategory = StringUtils.defaultIfEmpty(propertyCategory, "GENERAL");
		propertyKey = StringUtils.defaultString(propertyKey);
		if("id".equalsIgnoreCase(propertyKey)){
			propertyKey = "Identifier";
		}

		return new PropertyItemDescriptionKey(elementRefText, elementRefsText,
				elementKey, propertyCategory.toUpperCase(),
				propertyKey.toUpperCase(), onlyForNatureId);
	}
}
