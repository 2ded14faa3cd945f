/*
 * Edit domain whose command stack is an MFCommandStack and which tells registered listeners
 * whenever the active tool changes. setActiveTool captures the old tool, lets the superclass
 * switch, then notifies each listener with both tools; dispose clears the listeners and disposes
 * the stack.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.Tool;

public abstract class MFEditDomain extends DefaultEditDomain {

	public interface ToolListener {
		void activeToolChanged(Tool oldTool, Tool newTool, MFEditDomain editDomain);
	}

	/**
	 * Created on first use by getListeners, so it stays null until then.
	 */
	private List<ToolListener> listeners;

	public MFEditDomain() {
		super(null);

		setCommandStack(new MFCommandStack());
	}
	
	public abstract boolean isValid();

	public final void dispose() {
		getListeners().clear();
		getCommandStack().dispose();
	}

	@Override
	public final void setActiveTool(Tool tool) {
		Tool oldTool = getActiveTool();
		Tool newTool = tool;
		super.setActiveTool(tool);
		notifyActiveToolChanged(oldTool, newTool);
	}

	private final List<ToolListener> getListeners() {
		if (listeners == null) {
			listeners = new ArrayList<ToolListener>();
		}
		return listeners;
	}

	public final void addToolListener(ToolListener listener) {
		if (listener != null && !getListeners().contains(listener)) {
			getListeners().add(listener);
		}
	}

	public final void removeToolListener(ToolListener listener) {
		if (listener != null && getListeners().contains(listener)) {
			getListeners().remove(listener);
		}
	}

	/**
	 * Iterates over a copy so a listener may add or remove listeners during the call; a throwing
	 * listener is logged and the rest are still called.
	 */
	private final void notifyActiveToolChanged(Tool oldTool, Tool newTool) {
		for (ToolListener listener : new ArrayList<ToolListener>(getListeners())) {
			try {
				listener.activeToolChanged(oldTool, newTool, this);
			} catch (Throwable e1) {
				Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
			}
		}
	}
}
