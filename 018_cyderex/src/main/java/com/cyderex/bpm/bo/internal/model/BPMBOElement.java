/*
 * Base for every model element wrapper in this package, built on MFElement around a dom4j Element
 * and a model id. It holds two static maps shared by all instances: an XPath cache and a clipboard
 * handler registry keyed by public type. Each subclass returns its own public type, and
 * getClipboardHandler uses it to pick that type's handler or the default one. Every registered
 * handler is given the same registry map when it is constructed.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.core.BPMBOHelper;
import com.cyderex.bpm.bo.core.operations.AnalystNoteClipboardHandler;
import com.cyderex.bpm.bo.core.operations.AnalystNotesClipboardHandler;
import com.cyderex.bpm.bo.core.operations.BOClipboardHandler;
import com.cyderex.bpm.bo.core.operations.CaseValueClipboardHandler;
import com.cyderex.bpm.bo.core.operations.DefaultBPMBOElementClipboardHandler;
import com.cyderex.bpm.bo.core.operations.DocumentationClipboardHandler;
import com.cyderex.bpm.bo.core.operations.ProjectDocumentationClipboardHandler;
import com.cyderex.bpm.bo.core.operations.PropertyClipboardHandler;
import com.cyderex.bpm.bo.model.IAnalystNote;
import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IDocumentation;
import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

public abstract class BPMBOElement extends MFElement implements IBPMBOElement {
    /**
     * Returned by getXPathCache for every instance of every subclass.
     */
    private static final Map<String, XPath> XPATH_CACHE = new HashMap<String, XPath>();

    private static final Map<Class<? extends IMFElement>, IMFClipboardHandler> CLIPBOARD_HANDLERS =
            new HashMap<Class<? extends IMFElement>, IMFClipboardHandler>();

    /**
     * Static initializers run in text order, so this handler receives the map while it is still
     * empty, but it holds the same map object that the block below fills.
     */
    private static final IMFClipboardHandler DEFAULT_CLIPBOARD_HANDLER =
            new DefaultBPMBOElementClipboardHandler(CLIPBOARD_HANDLERS);
    static {
        // Seven types are registered here; any type not listed falls back to
        // DEFAULT_CLIPBOARD_HANDLER.
        CLIPBOARD_HANDLERS.put(IBO.class, new BOClipboardHandler(CLIPBOARD_HANDLERS, IBO.class));
        CLIPBOARD_HANDLERS.put(IProperty.class, new PropertyClipboardHandler(CLIPBOARD_HANDLERS, IProperty.class));
        CLIPBOARD_HANDLERS.put(ICaseValue.class, new CaseValueClipboardHandler(CLIPBOARD_HANDLERS, ICaseValue.class));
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


    
    public BPMBOElement(Element elem, String modelId) {
        super(elem, modelId);
    }


    /**
     * Pairs the local name with the fixed string "bpmbo" through the inherited two-argument
     * getQName.
     */
    protected static final QName getQName(String localName) {
        return getQName(localName, "bpmbo");
    }
    
    protected final Map<String, XPath> getXPathCache() {
        return XPATH_CACHE;
    }
    
    public IMFClipboardHandler getClipboardHandler() {
        return getClipboardHandler(getPublicType());
    }

    public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
        // Lookup is by exact class. IAnalystNote returns the AnalystNoteClipboardHandler instance,
        // while a type with no entry, such as ILocalizedComment, gets the default handler even if
        // one of its subtypes is registered.
        IMFClipboardHandler handler = CLIPBOARD_HANDLERS.get(publicType);
        if (handler != null) {
            return handler;
        }
        return DEFAULT_CLIPBOARD_HANDLER;
    }

    public IBO getBO() {
        // The path starts with a slash, an absolute XPath naming BusinessObject at the document
        // root rather than a child of this element.
        return (IBO) selectSingleElement("/BusinessObject", null);
    }

    public String getRootXPath() {
        return BPMBOHelper.getRootXPath(this);
    }
}
