/*
 * Adds an intermediate catching event and moves its parent to where such events are kept. A
 * catching event selected inside a task redirects creation to that task. A selected embedded
 * process is replaced by its owning embedded subprocess, and an embedded subprocess by its
 * associated-events container when it has one. When the parent or grandparent is an embedded
 * subprocess, that subprocess becomes the element selected after undo.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IIntermediateCatching;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;

public class AbstractAddIntermediateCatchingCommand extends AbstractAddLaneChildCommand {

	public AbstractAddIntermediateCatchingCommand(Class<? extends IMFElement> publicType, String modelId) {
		super(publicType, modelId);
	}

	@Override
	protected final IMFElement computeSelectedElement() {
		// This calls the overridden computeParent, so for a subprocess with associated events the
		// parent is the events container and the grandparent test finds the subprocess.
		IMFElement parent =  computeParent();
		if (parent instanceof IEmbeddedSubprocess){
			return parent;
		}
		IMFElement grandParent = parent!=null?parent.getParentElement():null;
		if (grandParent instanceof IEmbeddedSubprocess){
			return grandParent;
		}
		return super.computeSelectedElement();
	}
	
	@Override
	protected IMFElement computeParent() {
		IMFElement parent = super.computeParent();
		if (parent instanceof IIntermediateCatching){
			IMFElement grandParent = parent.getParentElement();
			if (grandParent instanceof IAbstractTask){
				return grandParent;
			}
		}
		if (parent instanceof IEmbeddedProcess){
			parent = parent.getParentElement();
		}
		if (parent instanceof IEmbeddedSubprocess){
			IAssociatedEvents associatedEvents = ((IEmbeddedSubprocess)parent).getAssociatedEvents();
			if (associatedEvents != null){
				parent = associatedEvents;
			}
		}
		return parent;
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);
		// When the element is attached to a task, its coordinates are cleared instead of being
		// kept.
		if (parent instanceof IAbstractTask){
			setAttribute(newElement, "gr:x", null);
			setAttribute(newElement, "gr:y", null);
		}
	}

	@Override
	public boolean canAddTo(IMFElement targetModel) {
		// Any task or nodes container is accepted; all other targets are refused.
		if (targetModel instanceof ITask ||  targetModel instanceof IBPMNodesContainer) {
			return true;
		}
		return false;
	}	
}
