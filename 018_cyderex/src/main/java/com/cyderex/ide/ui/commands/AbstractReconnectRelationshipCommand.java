/*
 * Moves one end of a relationship to a different entity when a connection is dragged in the
 * graphical editor. The relationship and its current endpoint come from the connection edit part
 * of the reconnect request, and the new endpoint comes from the request's target. An attribute at
 * either end resolves to its parent entity. execute records the old and new entity ids, so undo
 * and redo write them back into the same attribute without reading the request again.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.requests.ReconnectRequest;

public abstract class AbstractReconnectRelationshipCommand extends AbstractMFCommand {

    /**
     * Relationship ids this command refuses to reconnect; each pair of names is listed in both
     * orders, so either form of the id matches.
     */
    public static final Set<String> PREDEFINED_IDS = new HashSet<String>();
    static {
        PREDEFINED_IDS.add("User2Group_Group2User");
        PREDEFINED_IDS.add("Group2User_User2Group");
        PREDEFINED_IDS.add("User2DefaultGroup_DefaultGroup2User");
        PREDEFINED_IDS.add("DefaultGroup2User_User2DefaultGroup");
        PREDEFINED_IDS.add("Group2SiteView_SiteView2Group");
        PREDEFINED_IDS.add("SiteView2Group_Group2SiteView");
        PREDEFINED_IDS.add("Group2Module_Module2Group");
        PREDEFINED_IDS.add("Module2Group_Group2Module");
        PREDEFINED_IDS.add("Group2DefaultModule_DefaultModule2Group");
        PREDEFINED_IDS.add("DefaultModule2Group_Group2DefaultModule");
    }
    private final ReconnectRequest request;
    private String oldId;
    private String newId;
    /**
     * Chooses both which attribute is rewritten (sourceEntity or targetEntity) and which end of
     * the connection the old entity is read from.
     */
    private final boolean sourceFlag;

    /**
     * Creates a new command to reconnect a Relationship's source or target end.
     * 
     * @param request A ReconnectRequest instance holding the details of the reconnect request.
     * @param sourceFlag true if the reconnect request was fired on the relationship source end
     */
    public AbstractReconnectRelationshipCommand(ReconnectRequest request, boolean sourceFlag) {
        super("webml");
        this.sourceFlag = sourceFlag;
        this.request = request;
        // The root element is taken from the relationship, which is read through the request, so
        // request must be assigned before this line.
        setRootElement(getRelationship().getRootElement());
        setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IRelationship.class));
    }

    /**
     * Gets the Relationship whose end is being reconnected.
     * 
     * @return the Relationship whose end is being reconnected
     */
    protected IRelationship getRelationship() {
        return (IRelationship) request.getConnectionEditPart().getModel();
    }

    private boolean isPredefinedRelationship() {
        return PREDEFINED_IDS.contains(getRelationship().valueOf("@id"));
    }

    /**
     * Returns the entity at the end being moved; when that end sits on an attribute, the
     * attribute's parent element is used, and any other model gives null.
     */
    private IEntity getOldEntity() {
        ConnectionEditPart connection = request.getConnectionEditPart();
        Object model;
        if (sourceFlag){
            model = connection.getSource().getModel();
        }else{
            model = connection.getTarget().getModel();
        }
        if (model instanceof IEntity) {
            return (IEntity) model;
        } else if (model instanceof IAttribute) {
            return (IEntity) ((IAttribute)(model)).getParentElement();
        }
        return null;
    }

    /**
     * Resolves the drop target the same way as getOldEntity: an entity as is, an attribute to its
     * parent, anything else to null.
     */
    private IEntity getNewEntity() {
        ReconnectRequest request = this.request;
        Object model = request.getTarget().getModel();
        if (model instanceof IEntity){
            return (IEntity) model;
        } else if (model instanceof IAttribute){
            return (IEntity) ((IAttribute) model).getParentElement();
        }
        return null;
    }

    /**
     * Refuses when the old entity's project is not editable, the relationship is predefined, or
     * the drop resolves to no entity or to the entity already at that end, such as another
     * attribute of the same entity.
     */
    public final boolean canExecute() {
        if (!MFMultiEditor.isEditableProject(getOldEntity()))
            return false;
        if (isPredefinedRelationship())
            return false;
        IEntity newEntity = getNewEntity();
        if (newEntity == null || newEntity == getOldEntity())
            return false;

        return true;
    }

    private String getAttributeName() {
        return sourceFlag ? "sourceEntity" : "targetEntity";
    }

    public final void execute() {
        IRelationship rel = getRelationship();
        // The stored attribute value is read before it is overwritten, so undo restores exactly
        // what was there.
        oldId = rel.valueOf("@" + getAttributeName());
        newId = getNewEntity().valueOf("@id");
        setAttribute(rel, getAttributeName(), newId);
        endOperationSession();
        select(rel);
    }

    public final void undo() {
        IRelationship rel = getRelationship();
        setAttribute(rel, getAttributeName(), oldId);
        endOperationSession();
        select(rel);

    }

    public final void redo() {
        IRelationship rel = getRelationship();
        setAttribute(rel, getAttributeName(), newId);
        endOperationSession();
        select(rel);
    }
}
