package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IUnit;

/**
 * Helps to update in proper way source and target coordinates for the given {@link IGenericLink} object.
 */
class LinkProcessor {
    
    /**
     * Gaps below this many pixels count as near-alignment and are snapped onto one axis; larger
     * gaps are left as they are.
     */
    private static final int AXIS_THRESHOLD = 50;

    private AbstractElementFormatter formatter;
    
    public LinkProcessor(AbstractElementFormatter formatter) {
        this.formatter = formatter;
    }
    
    /**
     * Updates source/target coordinates for the given <code>{@link IGenericLink}</code> taking into
     * account the underlying infrastructure.
     */
    public void updateLinkSourceTargetCoordinates(IGenericLink link) {
        IMFElement sourceElement = link.getParentElement();
        IMFElement targetElemen = link.getTargetElement();
        
        // A link with exactly one operation-unit end moves that unit toward the other end. The
        // flag is true when the operation unit is the target, so its aligned axes get locked.
        // Links whose ends are both operation units, or both not, use relative layout when they
        // share a container and absolute layout otherwise.
        if (sourceElement instanceof IOperationUnit
                && !(targetElemen instanceof IOperationUnit)) {
            updateOperationUnitCoordinates((IOperationUnit)sourceElement, targetElemen, false);
        } else if (targetElemen instanceof IOperationUnit
                && !(sourceElement instanceof IOperationUnit)) {
            updateOperationUnitCoordinates((IOperationUnit)targetElemen, sourceElement, true);
        } else if (haveSameParentContainer(sourceElement, targetElemen)) {
            updateRelativeCoordinates(sourceElement, targetElemen);
        } else  {
            updateAbsoluteCoordinates(sourceElement, targetElemen);
        }
    }

    /**
     * Updates source and target coordinates taking into account their relative position.
     */
    private void updateRelativeCoordinates(IMFElement sourceElement, 
            IMFElement targetElemen) {
        Node source = formatter.getNode(sourceElement);
        Node target = formatter.getNode(targetElemen);
        
        // Only one axis is snapped per call. X is tried first, and y only when the x gap is 0 or
        // at least the threshold. Example: source (100,200) and target (130,260) give xGap 30, so
        // target.x becomes 100 if the target has not moved yet.
        int xGap = Math.abs(source.x - target.x);
        int yGap = Math.abs(source.y - target.y);
        // Try to align source and target element on the most suitable axis
        if (xGap > 0 && xGap < AXIS_THRESHOLD) {
            // Only a node that has not moved in this pass can be adjusted, and the target is
            // preferred.
            if (target.canChangeX()) {
                target.x = source.x;
            } else if (source.canChangeX()) {
                source.x = target.x;
            }
        } else if (yGap > 0 && yGap < AXIS_THRESHOLD) {
            if (target.canChangeY()) {
                target.y = source.y;
            } else if (source.canChangeY()) {
                source.y = target.y;
            }
        }
        
        // Align source and target element for the same axis
        xGap = Math.abs(source.x - target.x);
        yGap = Math.abs(source.y - target.y);
        // After snapping, nodes on the same vertical line may overlap, so they are pushed apart
        // until their edges are 20 apart. Example: heights 40 and 60 with yGap 30 give deltaY
        // 20+30-30+20 = 40, so the new gap is 70. The moved node goes away from the other one.
        if (xGap == 0 && yGap > 0 
                && yGap < source.height / 2 + target.height / 2 + 10) {
            int deltaY = source.height / 2 + target.height / 2 - yGap + 20;
            if (target.canChangeY()) {
                target.y += target.y <= source.y ? -deltaY : deltaY;
            } else if (source.canChangeY()) {
                source.y += target.y <= source.y ? deltaY : -deltaY;
            }
        } else if (yGap == 0 && xGap > 0 
                && xGap < source.width / 2 + target.width / 2 + 10 
                || xGap == 0 && yGap == 0) {
            // && binds tighter than ||, so two nodes at exactly the same point are also separated,
            // horizontally.
            int deltaX = source.width / 2 + target.width / 2 - xGap + 20;
            if (target.canChangeX()) {
                target.x += target.x <= source.x ? -deltaX : deltaX;
            } else if (source.canChangeX()) {
                source.x += target.x <= source.x ? deltaX : -deltaX;
            }
        }
    }

    /**
     * Updates coordinates for the source/target of the links which belong to the
     * specific view and don't originate from operation unit. That is can be some
     * {@link ILink} object or {@link IOKLink}/{@link IKOLink}.
     */
    private void updateOperationUnitCoordinates(IOperationUnit opUnitElement, 
            IMFElement element, boolean lockXY) {
        // Positions are figure centres plus any movement already applied in this pass, so earlier
        // moves are accounted for.
        Node unit = formatter.getNode(opUnitElement);
        Node node = formatter.getNode(element);
        
        int x1 = unit.getAbsoluteX() + unit.getDeltaX();
        int y1 = unit.getAbsoluteY() + unit.getDeltaY();
        int x2 = node.getAbsoluteX() + node.getDeltaX();
        int y2 = node.getAbsoluteY() + node.getDeltaY();
        
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        if (deltaX != 0 && Math.abs(deltaX) < AXIS_THRESHOLD) {
            // The unit is moved only if its left edge stays at least 5 from the origin. Example:
            // width 80, x 50 and deltaX -20 give 30 < 45, so it is not moved.
            if (unit.canChangeX() && unit.x + deltaX >= unit.width / 2 + 5) {
                unit.x += deltaX;
            }
        }else if (deltaY != 0 && Math.abs(deltaY) < AXIS_THRESHOLD) {
            if (unit.canChangeY() && unit.y + deltaY >= unit.height / 2 + 5) {
                unit.y += deltaY;
            }
        }
        
        // The locks use the deltas from before the move, so only an axis that was already aligned
        // gets locked against later links.
        if (lockXY) {
            if (deltaX == 0) {
                unit.lockX();
            }
            if (deltaY == 0) {
                unit.lockY();
            }
        }
    }

    /**
     * Updates relative position of the source/target for {@link IGenericLink} whose source or
     * target is <code>IContentUnit</code> or <code>IGenericPage</code> element.
     */
    private void updateAbsoluteCoordinates(IMFElement sourceElement,
            IMFElement targetElemen) {
        
        // Puts the element nested inside the other one's container into sourceElement, so the
        // outer element is the one adjusted. If neither is nested, nothing changes.
        if (targetElemen.selectElements("ancestor::*").contains(getParentContainer(sourceElement))) {
            IMFElement temp = sourceElement;
            sourceElement = targetElemen;
            targetElemen = temp;
        } else if (!sourceElement.selectElements("ancestor::*").contains(getParentContainer(targetElemen))) {
            return;
        }
        
        Node source = formatter.getNode(sourceElement);
        Node target = formatter.getNode(targetElemen);
        
        int x1 = source.getAbsoluteX() + source.getDeltaX();
        int y1 = source.getAbsoluteY() + source.getDeltaY();
        int x2 = target.getAbsoluteX() + target.getDeltaX();
        int y2 = target.getAbsoluteY() + target.getDeltaY();
        
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        
        if (deltaX != 0 && Math.abs(deltaX) < AXIS_THRESHOLD) {
            if (target.canChangeX() && target.x + deltaX >= target.width / 2 + 5) {
                target.x -= deltaX;
            }
        } else if (deltaY != 0 && Math.abs(deltaY) < AXIS_THRESHOLD) {
            if (target.canChangeY() && target.y + deltaY >= target.height / 2 + 5) {
                target.y -= deltaY;
            }
        }
    }

    /**
     * Returns <code>true</code> is both source and target have the same parent element.
     * Otherwise returns <code>false</code>.
     */
    private static boolean haveSameParentContainer(IMFElement sourceElement,
            IMFElement targetElemen) {
        // Containers are compared by identity.
        if (getParentContainer(sourceElement) == getParentContainer(targetElemen)) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns IMFElement that contains figure element related to the specified model entity.
     * For units this is the grandparent element, otherwise the parent element.
     */
    private static IMFElement getParentContainer(IMFElement element) {
        if (element instanceof IUnit) {
            return element.getParentElement().getParentElement();
        }
        
        return element.getParentElement();
    }
}
