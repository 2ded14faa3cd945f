/*
 * Creates a relationship between two entities picked as the ends of a drawn connector; either end
 * may be an entity or one of its attributes. recomputeModel maps an attribute to its owning
 * entity, and canStart and canComplete accept an end only when that mapping gives an entity.
 * execute builds the relationship with a unique name, bendpoints for the drawn link and two roles
 * named after the entities. It then adds the relationship to the data model of the source entity's
 * project and keeps both for undo and redo.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;

public class AddRelationshipCommand extends AbstractAddWebMLConnectorCommand {

	private IRelationship newRel;
	private IDataModel dataModel;

	public AddRelationshipCommand(String modelId) {
		super(modelId);
	}

	public boolean canStart() {
		return canStart(getSourceModel());
	}

	/**
	 * This is a static form, so an end can be checked from a model element without a command
	 * instance.
	 */
	public static boolean canStart(IMFElement sourceModel) {
		if (getSourceEntity(sourceModel) != null) {
			return true;
		}
		return false;
	}

	public boolean canComplete() {
		if (getTargetEntity() != null) {
			return true;
		}
		return false;
	}

	public void execute() {
		final IEntity sourceEntity = getSourceEntity();
		setRootElement(sourceEntity.getRootElement());

		String name1 = sourceEntity.valueOf("@name");
		final IEntity targetEntity = getTargetEntity();
		String name2 = targetEntity.valueOf("@name");
		dataModel = sourceEntity.getWebProject().getDataModel();
		newRel = (IRelationship) createElement(IRelationship.class, getModelId());
		// The relationship id is requested with a null scope, so no parent id is involved.
		Pair<String, Integer> id = sourceEntity.getRootElement()
				.getIdProvider().getFirstFreeId(null, IRelationship.class,
						null, true);
		setAttribute(newRel, "id", id.first);
		String baseName = name1 + '_' + name2;
		String name = baseName;
		// A counter is appended until no relationship in the data model has the name. If A_B
		// exists, the code tries A_B_2, then A_B_3, and so on.
		int i = 2;
		while (dataModel.selectSingleElement(
				".//Relationship[string(@name) = '" + name + "']") != null) {
			name = baseName + '_' + i;
			i++;
		}
		setAttribute(newRel, "name", name);
		setAttribute(newRel, "sourceEntity", sourceEntity.valueOf("@id"));
		setAttribute(newRel, "targetEntity", targetEntity.valueOf("@id"));

		if (sourceEntity == targetEntity) {
			// self relationship: loop the connection on the right of the entity figure
			int offset = 0;
			EditPart part = getSource();
			if (part instanceof NodeEditPart) {
				offset = ((NodeEditPart) part).getFigure().getBounds().width / 2;
			}

			// A random 0 to 49 varies the loop size between self relationships, and dx adds half
			// the figure width. For example, width 100 and p 10 give dx 80 and dy 30, which
			// produce "80,30,80,30;80,-30,80,-30".
			int p = RandomUtils.nextInt(50);
			String dx = Integer.toString(offset + 20 + p);
			String dy = Integer.toString(20 + p);

			String abendP = "dx,dy,dx,dy;dx,-dy,dx,-dy";
			abendP = StringUtils.replace(abendP, "dx", dx);
			abendP = StringUtils.replace(abendP, "dy", dy);

			setAttribute(newRel, "gr:bendpoints", abendP);
		} else {
			// If computeBendpoint returns null or throws, no bendpoints attribute is set and the
			// relationship is still created.
			try {
				int[] p = computeBendpoint();
				if (p != null) {
					setAttribute(newRel, "gr:bendpoints",
							StringUtils.join(
									ArrayUtils.toObject(p),	","));
				}

			} catch (Throwable t) {
			}
		}

		// Person and Order give PersonToOrder and OrderToPerson. A self relationship on Person
		// would give PersonToPerson twice, so the names become PersonToPerson1 and PersonToPerson2
		// before each is adjusted against its own entity.
		String roleName1 = name1 + "To" + name2;
		String roleName2 = name2 + "To" + name1;
		if (roleName1.equals(roleName2)) {
			roleName1 += "1";
			roleName2 += "2";
		}
		roleName1 = FixFieldNameCommand.computeValidNewName(roleName1,
				sourceEntity);
		roleName2 = FixFieldNameCommand.computeValidNewName(roleName2,
				targetEntity);

		// Role ids are scoped under the new relationship's id. The second lookup passes the first
		// role's id as a reserved id, because neither role is in the model when the ids are
		// chosen.
		id = sourceEntity.getRootElement().getIdProvider().getFirstFreeId(
				newRel.valueOf("@id"), IRelationshipRole.class, null, true);
		final IRelationshipRole1 newRole1 = (IRelationshipRole1) createElement(IRelationshipRole1.class, "webml");
		setAttribute(newRole1, "id", id.first);
		setAttribute(newRole1, "name", roleName1);
		setAttribute(newRole1, "maxCard", "N");
		id = sourceEntity.getRootElement().getIdProvider().getFirstFreeId(
				newRel.valueOf("@id"), IRelationshipRole.class,
				Collections.singleton(id.first), true);
		final IRelationshipRole2 newRole2 = (IRelationshipRole2) createElement(IRelationshipRole2.class, "webml");
		setAttribute(newRole2, "id", id.first);
		setAttribute(newRole2, "name", roleName2);
		setAttribute(newRole2, "maxCard", "N");
		// Both roles are attached to the relationship before it joins the data model, which is why
		// redo only re-adds the relationship.
		addChild(newRole1, newRel, null);
		addChild(newRole2, newRel, null);
		addChild(newRel, dataModel, null);

		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newRel));
		directEdit(newRel);
	}

	public void undo() {
		delete(newRel);
		endOperationSession();
		select(getSourceEntity());
	}

	public void redo() {
		addChild(newRel, dataModel, null);
		endOperationSession();
		select(newRel);
	}

	private IEntity getSourceEntity() {
		return getSourceEntity(getSourceModel());
	}

	public static IEntity getSourceEntity(IMFElement sourceModel) {
		return recomputeModel(sourceModel);
	}

	private IEntity getTargetEntity() {
		return recomputeModel(getTargetModel());
	}

	/**
	 * An attribute gives its parent only if that parent is an Entity. Any other element, including
	 * null, gives null.
	 */
	public final static IEntity recomputeModel(IMFElement model) {
		if (model instanceof IEntity) {
			return (IEntity) model;
		} else if (model instanceof IAttribute) {
			return (IEntity) model.selectSingleElement("../self::Entity");
		} else {
			return null;
		}
	}

	@Override
	protected GraphicalEditPart getSourceForBendpoints() {
		EditPart epart = getSource();
		if (epart.getModel() instanceof IAttribute) {
			return (GraphicalEditPart) epart.getParent();
		}
		return (GraphicalEditPart) epart;
	}

	@Override
	protected GraphicalEditPart getTargetForBendpoints() {
		EditPart epart = getTarget();
		if (epart.getModel() instanceof IAttribute) {
			return (GraphicalEditPart) epart.getParent();
		}
		return (GraphicalEditPart) epart;
	}
}
