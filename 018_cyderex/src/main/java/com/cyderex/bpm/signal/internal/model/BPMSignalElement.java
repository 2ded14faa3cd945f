/*
 * Common base for all bpmsignal model elements. It ties each element to the shared XPath cache,
 * the bpmsignal namespace and a clipboard handler for its type. The static handler table is filled
 * once when the class loads and is shared by every element. getClipboardHandler picks the entry
 * for the element's public type and otherwise falls back to a default handler. getSignal reaches
 * the document's root Signal from any element.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.core.BPMSignalHelper;
import com.cyderex.bpm.signal.core.operations.AnalystNoteClipboardHandler;
import com.cyderex.bpm.signal.core.operations.AnalystNotesClipboardHandler;
import com.cyderex.bpm.signal.core.operations.DefaultBPMSignalElementClipboardHandler;
import com.cyderex.bpm.signal.core.operations.DocumentationClipboardHandler;
import com.cyderex.bpm.signal.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.signal.core.operations.ProjectDocumentationClipboardHandler;
import com.cyderex.bpm.signal.core.operations.SignalClipboardHandler;
import com.cyderex.bpm.signal.model.IAnalystNote;
import com.cyderex.bpm.signal.model.IAnalystNotes;
import com.cyderex.bpm.signal.model.IBPMSignalElement;
import com.cyderex.bpm.signal.model.IDocumentation;
import com.cyderex.bpm.signal.model.IParameter;
import com.cyderex.bpm.signal.model.IProjectDocumentation;
import com.cyderex.bpm.signal.model.ISignal;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

public abstract class BPMSignalElement extends MFElement implements IBPMSignalElement {

	/**
	 * One XPath cache for every element of this model, handed out through getXPathCache.
	 */
	private static final Map<String, XPath> XPATH_CACHE = new HashMap<>();
	
	private static final Map<Class<? extends IMFElement>, IMFClipboardHandler> CLIPBOARD_HANDLERS = new HashMap<>();
	/**
	 * Built before the static block runs, while the map is still empty; it receives the same map
	 * object that the static block fills afterwards.
	 */
	private static final IMFClipboardHandler DEFAULT_CLIPBOARD_HANDLER = new DefaultBPMSignalElementClipboardHandler(CLIPBOARD_HANDLERS);
	
	
	static {
		// signal
		CLIPBOARD_HANDLERS.put(ISignal.class, new SignalClipboardHandler(CLIPBOARD_HANDLERS, ISignal.class));
		// Every handler is given the very map it is entered into, so all of them share one table.
		CLIPBOARD_HANDLERS.put(IParameter.class, new ParameterClipboardHandler(CLIPBOARD_HANDLERS, IParameter.class));
		CLIPBOARD_HANDLERS.put(IAnalystNotes.class, new AnalystNotesClipboardHandler(CLIPBOARD_HANDLERS, IAnalystNotes.class));
		CLIPBOARD_HANDLERS.put(IProjectDocumentation.class, new ProjectDocumentationClipboardHandler(CLIPBOARD_HANDLERS, IProjectDocumentation.class));
		CLIPBOARD_HANDLERS.put(IAnalystNote.class, new AnalystNoteClipboardHandler(CLIPBOARD_HANDLERS, IAnalystNote.class));
		CLIPBOARD_HANDLERS.put(IDocumentation.class, new DocumentationClipboardHandler(CLIPBOARD_HANDLERS, IDocumentation.class));
	}
	/**
	 * The clipboard handlers of the model's element types, which the initializer registers with
	 * the model framework.
	 */
	public static Map<Class<? extends IMFElement>, IMFClipboardHandler> getClipboardHandlers() {
		return CLIPBOARD_HANDLERS;
	}

	

	public BPMSignalElement(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Fixes the namespace prefix to bpmsignal, so getQName("Parameter") equals
	 * getQName("Parameter", "bpmsignal").
	 */
	protected final static QName getQName(String name) {
		return getQName(name, "bpmsignal");
	}

	protected final Map<String, XPath> getXPathCache() {
		return XPATH_CACHE;
	}
	
	public IMFClipboardHandler getClipboardHandler() {
		return getClipboardHandler(getPublicType());
	}
	
	/**
	 * Looks up the exact class only. A subtype or an unregistered type falls back to
	 * DEFAULT_CLIPBOARD_HANDLER, so the result is never null.
	 */
	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
		IMFClipboardHandler handler = CLIPBOARD_HANDLERS.get(publicType);
		if (handler != null) {
			return handler;
		} 
		return DEFAULT_CLIPBOARD_HANDLER;
	}

	public ISignal getSignal() {
		// The leading slash makes the path absolute, so every element returns the document's root
		// Signal, not one of its own children.
		return (ISignal)selectSingleElement("/Signal", null);
	}
	
	public String getRootXPath() {
		return  BPMSignalHelper.getRootXPath(this);
	}
	
}
