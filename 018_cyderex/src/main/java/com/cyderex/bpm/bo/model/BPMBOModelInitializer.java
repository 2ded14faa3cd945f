/*
 * Registers with MFRegistry everything the shared MF framework is given for the "bpmbo" model:
 * namespace URIs, an operation manager, a model factory, XPath functions, a key set, clipboard
 * handlers and the model converter. Each registration is keyed by the same modelId string. The
 * factory is built from lookup maps that tie each of the seven element QNames to its
 * implementation class, and each public interface to its QName and class. BO is the only root
 * element and IBO the only root public type.
 */
package com.cyderex.bpm.bo.model;

import com.cyderex.bpm.bo.internal.model.AnalystNote;
import com.cyderex.bpm.bo.internal.model.AnalystNotes;
import com.cyderex.bpm.bo.internal.model.BO;
import com.cyderex.bpm.bo.internal.model.CaseValue;
import com.cyderex.bpm.bo.internal.model.Documentation;
import com.cyderex.bpm.bo.internal.model.ProjectDocumentation;
import com.cyderex.bpm.bo.internal.model.Property;
import com.cyderex.bpm.bo.internal.model.BPMBOElement;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFInitializer;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKey;
import com.cyderex.commons.mf.XPathKeySet;
import com.cyderex.commons.mf.operations.MFOperationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.QName;
import org.jaxen.XPathFunctionContext;

public class BPMBOModelInitializer implements IMFInitializer  {

	public final void init () {
		// Matches IBPMBOElement.MODEL_ID and the converter's PROCESSING_INSTRUCTION, both "bpmbo".
		// Every registration below uses this key.
		String modelId = "bpmbo";
		// Registered empty, so no namespace URIs are declared for this model.
		Map<String, String> nsURIs = new HashMap<String, String>();
		MFRegistry.registerNamespaceURIs(modelId, nsURIs);

		MFOperationManager opManager = new MFOperationManager();
		MFRegistry.registerOperationManager(modelId, opManager);

		// The same seven element types appear here and in both interface maps below, so a new
		// element type would get an entry in all three.
		Map<QName,Class> classesByQName = new HashMap<QName, Class>();
		classesByQName.put(BO.QNAME,BO.class);
		classesByQName.put(Property.QNAME,Property.class);
		classesByQName.put(CaseValue.QNAME,CaseValue.class);
		classesByQName.put(AnalystNotes.QNAME,AnalystNotes.class);
		classesByQName.put(ProjectDocumentation.QNAME,ProjectDocumentation.class);
		classesByQName.put(AnalystNote.QNAME,AnalystNote.class);
		classesByQName.put(Documentation.QNAME,Documentation.class);

		// BO is the only root element class; leafRootClassesByQName below is passed to the factory
		// empty.
		Map<QName, Class<? extends IMFRootElement>> rootClassesByQName =
			new HashMap<QName, Class<? extends IMFRootElement>>();
		rootClassesByQName.put(BO.QNAME,BO.class);

		Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName =
			new HashMap<QName, Class<? extends IMFRootElement>>();
		List<Class<? extends IMFRootElement>> rootPublicTypes =
			new ArrayList<Class<? extends IMFRootElement>>();
		rootPublicTypes.add(IBO.class);

		// A LinkedHashMap keeps filters in insertion order, but no filters are added, so the
		// factory gets an empty map.
		Map<IMFFactoryFilter, Class> classesByFilters =
			new LinkedHashMap<IMFFactoryFilter, Class>();

		Map<Class, QName> qNamesByInterfaces = new HashMap<Class, QName>();
		qNamesByInterfaces.put(IBO.class, BO.QNAME);
		qNamesByInterfaces.put(IProperty.class, Property.QNAME);
		qNamesByInterfaces.put(ICaseValue.class, CaseValue.QNAME);
		qNamesByInterfaces.put(IAnalystNotes.class, AnalystNotes.QNAME);
		qNamesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.QNAME);
		qNamesByInterfaces.put(IAnalystNote.class, AnalystNote.QNAME);
		qNamesByInterfaces.put(IDocumentation.class, Documentation.QNAME);

		// Pairs each public interface with its implementation class, for example IBO with BO, so
		// the factory can resolve a requested interface to a concrete type.
		Map<Class, Class> classesByInterfaces = new HashMap<Class, Class>();
		classesByInterfaces.put(IBO.class, BO.class);
		classesByInterfaces.put(IProperty.class, Property.class);
		classesByInterfaces.put(ICaseValue.class, CaseValue.class);
		classesByInterfaces.put(IAnalystNotes.class, AnalystNotes.class);
		classesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.class);
		classesByInterfaces.put(IAnalystNote.class, AnalystNote.class);
		classesByInterfaces.put(IDocumentation.class, Documentation.class);

		// IBO.class comes first, ahead of the maps, and the package string names where the
		// implementation classes above live.
		MFFactory modelFactory = new MFFactory(IBO.class,classesByQName,rootClassesByQName,
				leafRootClassesByQName,rootPublicTypes,classesByInterfaces,qNamesByInterfaces,
				classesByFilters,"com.cyderex.bpm.bo.internal.model",modelId);
		MFRegistry.registerModelFactory(modelId, modelFactory);

		// Functions are registered with a null namespace, so XPath expressions call id, key and
		// get-by-qname without a prefix; MFElement supplies each implementation.
		XPathFunctionContext funcCtx = new XPathFunctionContext();
		funcCtx.registerFunction(null, "id", new MFElement.IdFunction());
		funcCtx.registerFunction(null, "key", new MFElement.KeyFunction());
		funcCtx.registerFunction(null, "get-by-qname", new MFElement.GetByQNameFunction());
		MFRegistry.registerFunctionContext(modelId, funcCtx);

		// The key set is built from an empty list, so no XPath keys are defined for this model.
		List<XPathKey> keys = new ArrayList<XPathKey>();
		XPathKeySet keySet = new XPathKeySet(keys);
		MFRegistry.registerKeySet(modelId,keySet);
		MFRegistry.registerClipboardHandlers(modelId, BPMBOElement.getClipboardHandlers());
		MFRegistry.registerModelConverter(modelId,new BPMBOModelConverter());
	}
}
