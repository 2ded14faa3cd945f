/*
 * Opens the user-guide reference page for the selected BPM element. At class load, every public
 * type of the "bpm" model factory is mapped to a help page path. The action is enabled only when
 * the selection yields one model element whose type has such a path, and running it asks the
 * workbench help system to show that page.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEvent;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGateway;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class ContextualHelpAction extends LazySelectionAction {

	private IWorkbenchHelpSystem helpSystem;

	/**
	 * Root of every topic path; each full path is BASE_PATH + "/" + folder and page name +
	 * ".html".
	 */
	private static final String BASE_PATH = "/com.cyderex.bpm.ui.doc.user/HTML/Reference/ElementsReference";
	private static final Map<Class<? extends IMFElement>, String> PATHS = new HashMap<Class<? extends IMFElement>, String>();

	static {
		Set<Entry<String, Class<? extends IMFElement>>> entrySet = MFRegistry
				.getModelFactory("bpm").getPublicTypesByQualifiedName()
				.entrySet();
		for (Entry<String, Class<? extends IMFElement>> entry : entrySet) {
			registerHelpPath(entry.getValue());
		}
	}

	/**
	 * Instantiates a new contextual help action.
	 * 
	 * @param part
	 *            the part
	 */
	public ContextualHelpAction(IWorkbenchPart part) {
		super(part);
		helpSystem = PlatformUI.getWorkbench().getHelpSystem();
	}

	/**
	 * Register help path.
	 * 
	 * @param publicType
	 *            the public type
	 */
	private static void registerHelpPath(Class<? extends IMFElement> publicType) {
		// Drops the first character of the simple type name. For example, IGateway becomes
		// "Gateway" and then "Gateways/Gateway", which gets no extra suffix because it already
		// ends with "Gateway".
		String path = publicType.getSimpleName().substring(1);
		if (publicType == IBPMProject.class) {
			path = "MainElements/Process";
		} else if (ClassUtils.isAssignable(publicType, IEvent.class)) {
			if (IIntermediateEvent.class == publicType) {
				path = "Events/IntermediateThrowingEvent";
			} else {
				path = "Events/" + path;
				if (!path.endsWith("Event")) {
					path += "Event";
				}
			}
		} else if (ClassUtils.isAssignable(publicType, IGateway.class)) {
			path = "Gateways/" + path;
			if (!path.endsWith("Gateway")) {
				path += "Gateway";
			}
		} else if (IFlowConnector.class == publicType) {
			path = "CommonElements/SequenceFlow";
		} else {
			// Every type not matched above falls under "CommonElements/".
			path = "CommonElements/" + path;
		}
		PATHS.put(publicType, BASE_PATH + "/" + path + ".html");
	}

	/**
	 * {@inheritDoc}
	 */
	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(),
				true);
		if (element == null) {
			return false;
		}
		return PATHS.containsKey(element.getPublicType());
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		String path = null;
		IMFElement element = SelectionHelper.getModelElement(getSelection(),
				true);
		if (element == null) {
			return;
		}
		path = PATHS.get(element.getPublicType());
		// A type without a registered path does nothing.
		if (path == null) {
			return;
		}
		// The help system receives the resource as a "topic=" query.
		final String helpPath = "topic=" + path;
		// A null display makes BusyIndicator use the current thread's display.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				helpSystem.displayHelpResource(helpPath);
			}
		});
	}
}
