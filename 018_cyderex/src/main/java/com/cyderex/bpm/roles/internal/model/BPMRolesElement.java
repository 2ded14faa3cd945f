/*
 * Base class for the roles model's elements. A static registry maps each public element type to
 * its clipboard handler and is filled once at class load. getClipboardHandler looks a handler up
 * by getPublicType and falls back to a default handler. All instances also share one XPath cache,
 * and helpers build qualified names and reach the Roles root.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.core.BPMRolesHelper;
import com.cyderex.bpm.roles.core.operations.AnalystNoteClipboardHandler;
import com.cyderex.bpm.roles.core.operations.AnalystNotesClipboardHandler;
import com.cyderex.bpm.roles.core.operations.DefaultBPMRolesElementClipboardHandler;
import com.cyderex.bpm.roles.core.operations.DocumentationClipboardHandler;
import com.cyderex.bpm.roles.core.operations.ParticipantClipboardHandler;
import com.cyderex.bpm.roles.core.operations.ProjectDocumentationClipboardHandler;
import com.cyderex.bpm.roles.core.operations.RoleClipboardHandler;
import com.cyderex.bpm.roles.core.operations.RolesClipboardHandler;
import com.cyderex.bpm.roles.model.IAnalystNote;
import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.bpm.roles.model.IBPMRolesElement;
import com.cyderex.bpm.roles.model.IDocumentation;
import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IProjectDocumentation;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.roles.model.IRoles;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

public abstract class BPMRolesElement extends MFElement implements
		IBPMRolesElement {

	/**
	 * One static map shared by every instance of every subclass and returned by getXPathCache.
	 */
	private static final Map<String, XPath> XPATH_CACHE = new HashMap<String, XPath>();

	private static final Map<Class<? extends IMFElement>, IMFClipboardHandler> CLIPBOARD_HANDLERS = new HashMap<Class<? extends IMFElement>, IMFClipboardHandler>();
	/**
	 * Must stay declared after CLIPBOARD_HANDLERS, because static fields initialize in textual
	 * order. The default handler receives the same map object, still empty at this point, which
	 * the static block fills afterwards.
	 */
	private static final IMFClipboardHandler DEFAULT_CLIPBOARD_HANDLER = new DefaultBPMRolesElementClipboardHandler(
			CLIPBOARD_HANDLERS);

	static {
		// Every handler receives the registry itself, so all of them share the one map that
		// getClipboardHandler reads.
		CLIPBOARD_HANDLERS.put(IRoles.class, new RolesClipboardHandler(
				CLIPBOARD_HANDLERS, IRoles.class));
		CLIPBOARD_HANDLERS.put(IRole.class, new RoleClipboardHandler(
				CLIPBOARD_HANDLERS, IRole.class));
		CLIPBOARD_HANDLERS.put(IParticipant.class,
				new ParticipantClipboardHandler(CLIPBOARD_HANDLERS,
						IParticipant.class));
		CLIPBOARD_HANDLERS.put(IAnalystNotes.class,
				new AnalystNotesClipboardHandler(CLIPBOARD_HANDLERS,
						IAnalystNotes.class));
		CLIPBOARD_HANDLERS.put(IProjectDocumentation.class,
				new ProjectDocumentationClipboardHandler(CLIPBOARD_HANDLERS,
						IProjectDocumentation.class));
		CLIPBOARD_HANDLERS.put(IAnalystNote.class,
				new AnalystNoteClipboardHandler(CLIPBOARD_HANDLERS,
						IAnalystNote.class));
		CLIPBOARD_HANDLERS.put(IDocumentation.class,
				new DocumentationClipboardHandler(CLIPBOARD_HANDLERS,
						IDocumentation.class));
	}
	/**
	 * The clipboard handlers of the model's element types, which the initializer registers with
	 * the model framework.
	 */
	public static Map<Class<? extends IMFElement>, IMFClipboardHandler> getClipboardHandlers() {
		return CLIPBOARD_HANDLERS;
	}


	public BPMRolesElement(Element elem, String modelId) {
		super(elem, modelId);
	}

	protected final static QName getQName(String localName) {
		// A shorthand for the two-argument form, with "bpmroles" fixed as the second argument.
		return getQName(localName, "bpmroles");
	}

	protected final Map<String, XPath> getXPathCache() {
		return XPATH_CACHE;
	}

	public IMFClipboardHandler getClipboardHandler() {
		return getClipboardHandler(getPublicType());
	}

	public IMFClipboardHandler getClipboardHandler(
			Class<? extends IMFElement> publicType) {
		// The key must be the exact class, so a subtype does not match its supertype's entry. For
		// example, IParticipant gives ParticipantClipboardHandler. A type with no entry, such as
		// ILocalizedComment, or a null key gets DEFAULT_CLIPBOARD_HANDLER.
		IMFClipboardHandler result = CLIPBOARD_HANDLERS.get(publicType);
		if (result != null) {
			return result;
		}
		return DEFAULT_CLIPBOARD_HANDLER;
	}

	public IRoles getRoles() {
		// The leading slash makes the path absolute from the document root, so the same Roles
		// element is selected whichever element this is called on.
		return (IRoles) selectSingleElement("/Roles", null);
	}

	public String getRootXPath() {
		return BPMRolesHelper.getRootXPath(this);
	}
}
