/*
 * Builds a connector element that links a source node to a target node. canStart caches the source
 * model and asks the subclass whether it may start, and canComplete then checks that cached source
 * against the target, so the two must be called in that order. execute runs both checks again,
 * creates the connector as a child of the source with generated id, name, target reference and
 * uuid, and then either direct-edits or selects it. undo deletes the same connector instance and
 * reselects the source, and redo re-adds that instance.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.GraphicalEditPart;

public abstract class AbstractAddBPMConnectorCommand extends ConnectionCommand {
	private IMFElement newConnector;
	private IMFElement sourceModel;
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	private final Class<? extends IMFElement> publicType;
	private final String elementLabel;

	public AbstractAddBPMConnectorCommand(Class<? extends IMFElement> publicType, String modelId) {
		super(modelId);
		this.publicType = publicType;
		Assert.isNotNull(publicType);
		elementLabel = BPMElementLabelProvider.getGenericText(publicType);
	}
	
	@Override
	protected final IMFElement getTargetModel() {
		return super.getTargetModel();
	}

	@Override
	public final boolean canStart() {
		// The source is stored in a field because canComplete and execute read it from there; if
		// canComplete runs before any canStart, the subclass receives a null source.
		sourceModel = getSourceModel();
		return computeCanStart(sourceModel);
	}
	
	protected abstract boolean computeCanStart(IMFElement sourceModel);


	@Override
	public final boolean canComplete() {
		return computeCanComplete(sourceModel, getTargetModel());
	}
	
	protected abstract boolean computeCanComplete(IMFElement sourceModel,	IMFElement targetModel);

	public final IMFElement createConnectorElement(
			IMFElement parent, IMFElement targetModel, IMFRootElement rootElement) {
		
		setRootElement(rootElement);

		// The id provider returns a pair: the id string, and a number that is used in the display
		// name.
		IMFElement newConnector = createElement(this.publicType, getModelId());
		Pair<String, Integer> id = 
			parent.getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"), this.publicType, null, true);
		setAttribute(newConnector, "id", id.first);
		// The name is the type label, a space and the number, trimmed; for example, label "Flow"
		// and number 3 give "Flow 3".
		setAttribute(newConnector, "name", new StringBuilder(String.valueOf(elementLabel)).append(" ").append(id.second).toString().trim());
		setAttribute(newConnector, "to", targetModel.valueOf("@id"));
		setAttribute(newConnector, "uuid", BPMHelper.computeUUID(newConnector));
		// Subclass filling runs last, after the uuid is set, so it can overwrite any of the
		// generated attributes.
		fillNewElement(newConnector);

		return newConnector;
	}
	
	protected void fillNewElement(IMFElement newConnector) {
	}

	@Override
	public final void execute() {
		// Both checks are repeated here, so an execute call on an invalid source or target does
		// nothing and records nothing.
		if (!canStart())
			return;
		if (!canComplete())
			return;

		// The source node is the connector's parent, and the connector reaches its target only
		// through its "to" attribute.
		newConnector = createConnectorElement(sourceModel, getTargetModel(), sourceModel.getRootElement());
		addChild(newConnector, sourceModel, null);
		
		endOperationSession();

		this.setLabel(new StringBuilder("Add ").append(elementLabel).toString());
		if (isEnableDirectEdit(newConnector)) {
			directEdit(newConnector);
		} else {
			select(newConnector);
		}
	}
	
	protected abstract boolean isEnableDirectEdit(IMFElement newConnector);

	@Override
	public final void undo() {
		if (postOperations != null)
			executeOperations(postOperations.second);
		// The instance deleted here is the one redo adds back, so redo restores the original id
		// and uuid rather than generating new ones.
		delete(newConnector);
		endOperationSession();
		select(sourceModel);
	}

	@Override
	public final void redo() {
		addChild(newConnector, sourceModel, null);
		if (postOperations != null) {
			executeOperations(postOperations.first);
		}
		endOperationSession();
		select(newConnector);
	}

	protected final GraphicalEditPart getSourceForBendpoints() {
		return getSource();
	}

	protected final GraphicalEditPart getTargetForBendpoints() {
		return getTarget();
	}

	/**
	 * Final and fixed to null, so subclasses cannot supply a bendpoint.
	 */
	protected final int[] computeBendpoint() throws Throwable {
		return null;
	}

}
