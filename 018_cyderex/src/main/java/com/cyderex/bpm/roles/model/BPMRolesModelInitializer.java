/*
 * Registers the bpmroles model with MFRegistry under one model id: namespaces, an operation
 * manager, a factory, XPath functions, a key set, clipboard handlers and the model converter. The
 * factory links element QNames and public interfaces to the internal classes through three
 * parallel maps covering the same seven element types. Roles reads the key set registered here
 * when it is constructed, so init runs before Roles objects are built.
 */
package com.cyderex.bpm.roles.model;

import com.cyderex.bpm.roles.internal.model.AnalystNote;
import com.cyderex.bpm.roles.internal.model.AnalystNotes;
import com.cyderex.bpm.roles.internal.model.Documentation;
import com.cyderex.bpm.roles.internal.model.Participant;
import com.cyderex.bpm.roles.internal.model.ProjectDocumentation;
import com.cyderex.bpm.roles.internal.model.Role;
import com.cyderex.bpm.roles.internal.model.Roles;
import com.cyderex.bpm.roles.internal.model.BPMRolesElement;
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

public class BPMRolesModelInitializer implements IMFInitializer {

  public final void init() {
    String modelId = "bpmroles";

    // The map stays empty, so no namespace URIs are registered for this model.
    Map<String, String> nsURIs = new HashMap<String, String>();
    MFRegistry.registerNamespaceURIs(modelId, nsURIs);

    MFOperationManager opManager = new MFOperationManager();
    MFRegistry.registerOperationManager(modelId, opManager);

    // Maps each element QName to its implementation class; all seven element types are listed,
    // Roles among them.
    Map<QName, Class> classesByQName = new HashMap<QName, Class>();
    classesByQName.put(Roles.QNAME, Roles.class);
    classesByQName.put(Role.QNAME, Role.class);
    classesByQName.put(Participant.QNAME, Participant.class);
    classesByQName.put(AnalystNotes.QNAME, AnalystNotes.class);
    classesByQName.put(ProjectDocumentation.QNAME, ProjectDocumentation.class);
    classesByQName.put(AnalystNote.QNAME, AnalystNote.class);
    classesByQName.put(Documentation.QNAME, Documentation.class);

    Map<QName, Class<? extends IMFRootElement>> rootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();
    // Roles is the only root class, and the leaf-root map below stays empty, matching
    // Roles.isLeafRootElement returning false.
    rootClassesByQName.put(Roles.QNAME, Roles.class);

    Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();

    List<Class<? extends IMFRootElement>> rootPublicTypes = new ArrayList<Class<? extends IMFRootElement>>();
    rootPublicTypes.add(IRoles.class);

    // A LinkedHashMap keeps filters in insertion order, but no filter is added here.
    Map<IMFFactoryFilter, Class> classesByFilters = new LinkedHashMap<IMFFactoryFilter, Class>();

    // Covers the same seven types as classesByQName, keyed by public interface; the
    // interface-to-class map below lists them too.
    Map<Class, QName> qNamesByInterfaces = new HashMap<Class, QName>();
    qNamesByInterfaces.put(IRoles.class, Roles.QNAME);
    qNamesByInterfaces.put(IRole.class, Role.QNAME);
    qNamesByInterfaces.put(IParticipant.class, Participant.QNAME);
    qNamesByInterfaces.put(IAnalystNotes.class, AnalystNotes.QNAME);
    qNamesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.QNAME);
    qNamesByInterfaces.put(IAnalystNote.class, AnalystNote.QNAME);
    qNamesByInterfaces.put(IDocumentation.class, Documentation.QNAME);

    Map<Class, Class> classesByInterfaces = new HashMap<Class, Class>();
    classesByInterfaces.put(IRoles.class, Roles.class);
    classesByInterfaces.put(IRole.class, Role.class);
    classesByInterfaces.put(IParticipant.class, Participant.class);
    classesByInterfaces.put(IAnalystNotes.class, AnalystNotes.class);
    classesByInterfaces.put(IProjectDocumentation.class, ProjectDocumentation.class);
    classesByInterfaces.put(IAnalystNote.class, AnalystNote.class);
    classesByInterfaces.put(IDocumentation.class, Documentation.class);

    // Receives every map built above, with IRoles as the model's root type.
    MFFactory modelFactory = new MFFactory(IRoles.class, classesByQName, rootClassesByQName,
        leafRootClassesByQName, rootPublicTypes, classesByInterfaces, qNamesByInterfaces,
        classesByFilters, "com.cyderex.bpm.roles.internal.model", modelId);
    MFRegistry.registerModelFactory(modelId, modelFactory);

    // Registers id(), key() and get-by-qname() with a null namespace URI for XPath expressions in
    // this model.
    XPathFunctionContext funcCtx = new XPathFunctionContext();
    funcCtx.registerFunction(null, "id", new MFElement.IdFunction());
    funcCtx.registerFunction(null, "key", new MFElement.KeyFunction());
    funcCtx.registerFunction(null, "get-by-qname", new MFElement.GetByQNameFunction());
    MFRegistry.registerFunctionContext(modelId, funcCtx);

    // The key list is empty, so the XPathKeyCache each Roles builds has no keys defined.
    List<XPathKey> keys = new ArrayList<XPathKey>();
    XPathKeySet keySet = new XPathKeySet(keys);
    MFRegistry.registerKeySet(modelId, keySet);
    MFRegistry.registerClipboardHandlers(modelId, BPMRolesElement.getClipboardHandlers());

    // Registered last; the protected BPMRolesModelConverter constructor is reachable because both
    // classes share a package.
    MFRegistry.registerModelConverter(modelId, new BPMRolesModelConverter());
  }

}
