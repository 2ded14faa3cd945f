/*
 * Registers everything the shared model framework needs for the bpmsignal model, all under the key
 * IBPMSignalElement.MODEL_ID: namespace map, operation manager, element factory, XPath functions,
 * key set, clipboard handlers and version converter. The factory gets parallel lookups tying the
 * six element QNames, public interfaces and implementation classes together, with Signal as the
 * only root. Because every registry call uses the same model id, a later lookup by that id finds
 * this whole configuration. The three element maps must stay in step when an element type is added
 * or removed.
 */
package com.cyderex.bpm.signal.model;

import com.cyderex.bpm.signal.internal.model.AnalystNote;
import com.cyderex.bpm.signal.internal.model.AnalystNotes;
import com.cyderex.bpm.signal.internal.model.Documentation;
import com.cyderex.bpm.signal.internal.model.Parameter;
import com.cyderex.bpm.signal.internal.model.ProjectDocumentation;
import com.cyderex.bpm.signal.internal.model.Signal;
import com.cyderex.bpm.signal.internal.model.BPMSignalElement;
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

/**
 * Model Initializer
 *
 *
 */
public class BPMSignalModelInitializer implements IMFInitializer {

	/**
	 * Final, so subclasses cannot alter or skip any registration step.
	 */
	@Override
	public final void init () {
		String modelId = IBPMSignalElement.MODEL_ID;

		// No entries are added, so the model registers an empty namespace map.
		Map<String, String> nsURIs = new HashMap<String, String>();
		MFRegistry.registerNamespaceURIs(modelId, nsURIs);

		MFOperationManager opManager = new MFOperationManager();
		MFRegistry.registerOperationManager(modelId, opManager);

		Map<QName, Class> classesByQName = new HashMap<QName, Class>();
		classesByQName.put(Signal.QNAME, Signal.class);
		classesByQName.put(Parameter.QNAME, Parameter.class);
		classesByQName.put(AnalystNotes.QNAME, AnalystNotes.class);
		classesByQName.put(ProjectDocumentation.QNAME, ProjectDocumentation.class);
		classesByQName.put(AnalystNote.QNAME, AnalystNote.class);
		classesByQName.put(Documentation.QNAME, Documentation.class);

		// Signal is the only root class, matching rootPublicTypes, which lists only ISignal.
		Map<QName, Class<? extends IMFRootElement>> rootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();
		rootClassesByQName.put(Signal.QNAME, Signal.class);

		// Left empty: the model has no leaf root classes.
		Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();

		List<Class<? extends IMFRootElement>> rootPublicTypes = new ArrayList<Class<? extends IMFRootElement>>();
		rootPublicTypes.add(ISignal.class);

		// LinkedHashMap keeps filters in insertion order, though none are added here.
		Map<IMFFactoryFilter, Class> classesByFilters = new LinkedHashMap<IMFFactoryFilter, Class>();

		// Each interface maps to the same QName its implementation class is keyed by in
		// classesByQName.
		Map<Class, QName> qNamesByInterfaces = new HashMap<Class, QName>();
		qNamesByInterfaces.put(ISignal.class, Signal.QNAME);
		qNamesByInterfaces.put(IParameter.class, Parameter.QNAME);
		qNamesByInterfaces.put(IAnalystNotes.class, AnalystNotes.QNAME);
		qNamesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.QNAME);
		qNamesByInterfaces.put(IAnalystNote.class, AnalystNote.QNAME);
		qNamesByInterfaces.put(IDocumentation.class, Documentation.QNAME);

		Map<Class, Class> classesByInterfaces = new HashMap<Class, Class>();
		classesByInterfaces.put(ISignal.class, Signal.class);
		classesByInterfaces.put(IParameter.class, Parameter.class);
		classesByInterfaces.put(IAnalystNotes.class, AnalystNotes.class);
		classesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.class);
		classesByInterfaces.put(IAnalystNote.class, AnalystNote.class);
		classesByInterfaces.put(IDocumentation.class, Documentation.class);

		// Package holding the implementation classes listed in the maps above.
		String implPackage = "com.cyderex.bpm.signal.internal.model"; //$NON-NLS-1$
		MFFactory modelFactory = new MFFactory(ISignal.class, classesByQName, rootClassesByQName,
				leafRootClassesByQName, rootPublicTypes, classesByInterfaces, qNamesByInterfaces, classesByFilters,
				implPackage, modelId);
		MFRegistry.registerModelFactory(modelId, modelFactory);

		XPathFunctionContext funcCtx = new XPathFunctionContext();
		// A null namespace URI registers these Jaxen functions unprefixed, so XPath on this model
		// calls them as id(), key() and get-by-qname().
		funcCtx.registerFunction(null, "id", new MFElement.IdFunction()); //$NON-NLS-1$
		funcCtx.registerFunction(null, "key", new MFElement.KeyFunction()); //$NON-NLS-1$
		funcCtx.registerFunction(null, "get-by-qname", new MFElement.GetByQNameFunction()); //$NON-NLS-1$
		MFRegistry.registerFunctionContext(modelId, funcCtx);

		// The key list stays empty, so the registered key set defines no XPath keys.
		List<XPathKey> keys = new ArrayList<XPathKey>();
		XPathKeySet keySet = new XPathKeySet(keys);
		MFRegistry.registerKeySet(modelId, keySet);
		MFRegistry.registerClipboardHandlers(modelId, BPMSignalElement.getClipboardHandlers());

		// The converter's protected constructor is reachable here because both classes share a
		// package.
		MFRegistry.registerModelConverter(modelId, new BPMSignalModelConverter());
	}

}
