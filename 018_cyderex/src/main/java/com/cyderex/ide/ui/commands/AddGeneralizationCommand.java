/*
 * Adds a generalization between two entities as an undoable command. The new element goes inside
 * the source entity and names the target in its superEntity attribute. The start and completion
 * checks reject a source that already has a generalization, and a target whose superclass chain
 * already reaches the source. execute also runs the model updater and keeps the operation pairs
 * that undo and redo replay.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.custom.BusyIndicator;

public class AddGeneralizationCommand extends
		AbstractAddWebMLConnectorCommand {

	private IGeneralization newGen;

	/**
	 * Updater follow-ups: redo replays first after re-adding the element, and undo replays second
	 * before deleting it; null until execute sets it.
	 */
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	public AddGeneralizationCommand(String modelId) {
		super(modelId);
	}

	public boolean canStart() {
		return canStart(getSourceEntity(getSourceModel()));
	}

	/**
	 * Only an entity without a generalization may start one, so each entity gets at most one
	 * superclass.
	 */
	public static boolean canStart(IMFElement source) {
		if (source instanceof IEntity) {
			return ((IEntity) source).getGeneralization() == null;
		}
		return false;
	}

	public boolean canComplete() {
		final IEntity targetEntity = getTargetEntity(getTargetModel());
		if (targetEntity == null) {
			return false;
		}
		return !connectedByGeneralization(targetEntity,
				getSourceEntity(getSourceModel()));
	}

	public static final boolean canConnect(IMFElement source, IMFElement target) {
		if (!(source instanceof IEntity)) {
			return false;
		}
		if (!(target instanceof IEntity)) {
			return false;
		}
		if (!canStart(source)) {
			return false;
		}
		return !connectedByGeneralization((IEntity) target, (IEntity) source);
	}

	public void execute() {
		final IEntity sourceEntity = getSourceEntity(getSourceModel());

		setRootElement(sourceEntity.getRootElement());

		final IEntity targetEntity = getTargetEntity(getTargetModel());
		newGen = (IGeneralization) createElement(IGeneralization.class,
				getModelId());
		setAttribute(newGen, "superEntity", targetEntity.valueOf("@id"));
		try {
			int bendpoints[] = computeBendpoint();
			if (bendpoints != null) {
				// Stored as one comma-separated string, e.g. {40, 60, 120, 60} gives
				// "40,60,120,60"; a Throwable while computing them leaves the attribute unset.
				setAttribute(newGen, "gr:bendpoints", StringUtils.join(
						ArrayUtils.toObject(bendpoints), ","));
			}
		} catch (Throwable e) {
		}
		addChild(newGen, sourceEntity, null);

		// Runs the updater for the added element while a busy cursor shows; the returned pair is
		// kept for undo and redo.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				MFUpdater updater = newGen.getRootElement().getModelUpdater();
				updater.added(newGen);
				postOperations = updater.update();
			}
		});

		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newGen));
		select(newGen);
	}

	public void undo() {
		if (postOperations != null) {
			executeOperations(postOperations.second);
		}
		delete(newGen);
		endOperationSession();
		select(getSourceEntity(getSourceModel()));
	}

	public void redo() {
		addChild(newGen, getSourceEntity(getSourceModel()), null);
		if (postOperations != null) {
			executeOperations(postOperations.first);
		}
		endOperationSession();
		select(newGen);
	}

	public static final IEntity getSourceEntity(IMFElement sourceModel) {
		return AddRelationshipCommand.recomputeModel(sourceModel);
	}

	public static final IEntity getTargetEntity(IMFElement targetModel) {
		return AddRelationshipCommand.recomputeModel(targetModel);
	}

	/**
	 * Follows entity1 up its superclass chain and returns true once entity2 is met, entity1 itself
	 * included. If A's superclass is B, (A, B) is true, so target A is refused for source B.
	 */
	public static final boolean connectedByGeneralization(IEntity entity1,
			IEntity entity2) {
		if (entity1 == null) {
			return false;
		}
		if (entity1.equals(entity2)) {
			return true;
		}
		IGeneralization gen = entity1.getGeneralization();
		if (gen != null) {
			return connectedByGeneralization(gen.getSuperEntity(), entity2);
		} else {
			return false;
		}
	}

	@Override
	protected GraphicalEditPart getSourceForBendpoints() {
		// A drag that starts on an attribute uses the attribute's parent edit part for bendpoint
		// geometry.
		EditPart source = getSource();
		if (source.getModel() instanceof IAttribute) {
			return (GraphicalEditPart) source.getParent();
		}
		return (GraphicalEditPart) source;
	}

	@Override
	protected GraphicalEditPart getTargetForBendpoints() {
		// Same redirection for the target end.
		EditPart target = getTarget();
		if (target.getModel() instanceof IAttribute) {
			return (GraphicalEditPart) target.getParent();
		}
		return (GraphicalEditPart) target;
	}
}
