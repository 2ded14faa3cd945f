package com.cyderex.commons.mf.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.AbstractMFMoveCommand;
import com.cyderex.commons.mf.ui.commands.MoveChangingParentCommand;
import com.cyderex.commons.mf.ui.commands.MoveXYCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Default XYLayoutEditPolicy implementation.
 */
public abstract class DefaultXYLayoutEditPolicy extends XYLayoutEditPolicy implements MFLayoutEditPolicy
{
	/**
	 * Property holding the edit part on the request location. It can be set using
	 * {@link ChangeBoundsRequest#getExtendedData()}; the parent of this edit part
	 * is taken as the old parent when moving across boundaries.
	 * 
	 * @see #ENABLE_ACROSS_BOUNDARIES_PROPERTY
	 */
	public static final String EDIT_PART_ON_LOCATION_PROPERTY = "$_EDIT_PART_ON_LOCATION_PROPERTY_$";
	
	/**
	 * Property used to enable the move across boudaries functionality. It can be set using
	 * {@link ChangeBoundsRequest#getExtendedData()}. If this property is not set, or it is
	 * set to false, the move across boudaries functionality is disabled.
	 * 
	 * @see #EDIT_PART_ON_LOCATION_PROPERTY
	 */
	public static final String ENABLE_ACROSS_BOUNDARIES_PROPERTY = "$_ENABLE_ACROSS_BOUNDARIES_PROPERTY_$";
	
	/**
	 * Property used to store the new target edit part. It is automatically set
	 * inside {@link ChangeBoundsRequest#getExtendedData()} by
	 * {@link #computeMoveAcrossBoundariesInfo(ChangeBoundsRequest)} and it is
	 * used inside {@link #getConstraintFor(ChangeBoundsRequest, GraphicalEditPart)}.
	 * 
	 * @see #ENABLE_ACROSS_BOUNDARIES_PROPERTY
	 */
	private static final String NEW_TARGET_EDIT_PART_ACROSSING_BOUNDARIES_PROPERTY = "$NEW_TARGET_EDIT_PART_ACROSSING_BOUNDARIES_PROPERTY$";
	
	private IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy;
	
	/**
	 * Keyed by the element's public type. The map passed in is stored as is, so later changes to
	 * it are seen by getNodeConfig.
	 */
	private final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs;
	
	public DefaultXYLayoutEditPolicy(final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs) 
	{
		this.nodeConfigs = nodeConfigs;
	}
	
	/** 
	 * Children are moved, not resized: a graphical child's selection border comes from this
	 * layout's border policy, as in MFOrderedLayoutEditPolicy.
	 * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#createChildEditPolicy(org.eclipse.gef.EditPart)
	 */
	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		if (child instanceof GraphicalEditPart) {
			final GraphicalEditPart grEditPart = (GraphicalEditPart) child;
			return new MFNonResizableEditPolicy() {
				@Override
				protected MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider() {
					return MFNonResizableEditPolicy.getMFMoveHandleBorderProvider(getBorderFigureProviderEditPolicy(), grEditPart);
				}
			};
		}
		return new MFNonResizableEditPolicy();
	}

	@Override
	public Object getConstraintFor(CreateRequest request)
	{
		return super.getConstraintFor(request);
	}
	
	/**
	 * @return null because it is not possible to add an edit part
	 */
	@Override
	protected final Command createAddCommand(EditPart child, Object constraint) 
	{
		//return null since it is not possible to add a node from another source
		return null;
	}
	
	/**
	 * @param childEditPart the child to handle.
	 * @param constraint the new child constraint.
	 * @return The correct command for a node move based on the constraint.
	 */
	@Override
	protected final Command createChangeConstraintCommand(EditPart childEditPart, Object constraint) 
	{
		final IMFElement child = (IMFElement) childEditPart.getModel();
		final IMFGraphNodeConfig childConfig = getNodeConfig(child);
		// Only nodes whose config names both an x and a y attribute can be moved. A null command
		// here means the move cannot be executed.
		if (childConfig != null && childConfig.getXQName() != null && childConfig.getYQName()!= null)
		{
		 	// create the move command
	        final Rectangle rect = (Rectangle) constraint;
		    // Elements of a project that is not editable never get a move command.
		    if(!MFMultiEditor.isEditableProject(child))
		    {
		      return null;
		    }
	        return createMoveCommand(childEditPart, rect);
		}
        return null;
	}

	/**
	 * @param childEditPart the childEditPart the child to handle.
	 * @param rect the new bounds of the childEditPart.
	 */
	private final AbstractMFMoveCommand createMoveCommand(EditPart childEditPart, final Rectangle rect) 
	{
		if (rect == null)
			return null;

		IMFElement child = (IMFElement) childEditPart.getModel();
		final IMFGraphNodeConfig childConfig = getNodeConfig(child);
        
        // a graphical comment is moved relative to the figure of its owner
        if(child != null && isGraphicalCommentElement(child))
        {
        	// A graphical comment's position is stored relative to its owner's figure. If the
        	// owner has no edit part and a blank @id, the owner's parent element is used instead.
        	// After this fallback an edit part is required, or the next lines throw.
        	IMFElement node = ((DefaultGraphicalNodeEditPart) childEditPart).getFakeConnectionOwner(child, false);
	        final Map<?,?> editPartRegistry = childEditPart.getViewer().getEditPartRegistry();
            DefaultGraphicalNodeEditPart editPart = (DefaultGraphicalNodeEditPart) editPartRegistry.get(node);    		
        	if(editPart == null && StringUtils.isBlank(node.valueOf("@id")))
        	{
        		node = node.getParentElement();
        		editPart = (DefaultGraphicalNodeEditPart) editPartRegistry.get(node);
        	}
        	final IFigure figure = editPart.getFigure();
        	final Rectangle currentRect = (Rectangle) figure.getParent().getLayoutManager().getConstraint(figure);
        	// This changes the passed rectangle in place. For example, an owner at (100,50) and a
        	// comment dropped at (130,70) give a stored position of (30,20).
        	rect.translate(currentRect.getLocation().getCopy().negate());
        	// From here the command targets the owner element, while the x/y attribute names still
        	// come from the comment's config read above.
        	child = node;
        }

        // Throws NullPointerException if the edit part is not in a graphical viewer.
        final GraphicalViewer graphicalViewer = Preconditions.checkNotNull(
        		EditParts.getViewer((GraphicalEditPart) childEditPart));
        return createMoveCommand(child,  childConfig.getXQName(), childConfig.getYQName(), rect.x, rect.y, child.getModelId(), graphicalViewer);
	}

	/**
	 * Hook for subclasses that need a different move command. The default ignores the viewer.
	 */
	protected  AbstractMFMoveCommand createMoveCommand(IMFElement modelElem, String xQName,
			String yQName, int xValue, int yValue, String modelId, GraphicalViewer graphicalViewer)
	{
		return new MoveXYCommand(modelElem, xQName, yQName, xValue, yValue, modelId);
	}
	
	/**
	 * @param childModel a child model
	 * @return true if the model is a comment node added as graphical child
	 * 		 instead of constraining it by its owner size.
	 */
	protected abstract boolean isGraphicalCommentElement(IMFElement childModel);

	/**
	 * @param request the create request.
	 * @return the command held by the request, or null if the request has no location.
	 */
	@Override
	protected final Command getCreateCommand(CreateRequest request)
	{
	    // Without a location no constraint can be computed, so no command is given.
	    if (request.getLocation() == null)
	      return null;
	    
		// Must run first: it can reset the location that getConstraintFor reads below.
		updateCreateRequest(request);
		// The request's new object must be an AbstractMFCommand, otherwise this cast fails.
		AbstractMFCommand cmd = (AbstractMFCommand) request.getNewObject();
		if(cmd instanceof SelectionCommand)
		{
		    SelectionCommand selCmd = (SelectionCommand) cmd;
            selCmd.setLocation(((Rectangle)getConstraintFor(request)).getLocation());
            selCmd.setSelection(Collections.singletonList(getHost()));
		}
		return cmd;
	}

	/** @return the initial value of the minimum x coordinate of the children. */
    public int getStartingMinX()
    {
        // Starting at MAX_VALUE lets the first Math.min take the first child's coordinate.
        return Integer.MAX_VALUE;
    }

    /** @return the initial value of the minimum y coordinate of the children. */
    public int getStartingMinY()
    {
        return Integer.MAX_VALUE;
    }

	/** 
	 * Constraints are compared to (x=0, y=0) to compute the minimum x and y position of all children that are being moved.
	 */
    @Override
    protected final Command getResizeChildrenCommand(ChangeBoundsRequest request) 
    {
		// Nothing in a project that is not editable can be moved or resized.
		if (getHost() != null && getHost().getModel() instanceof IMFElement 
			&& !MFMultiEditor.isEditableProject((IMFElement)getHost().getModel()))
		{
				return null;
		}

		final DefaultGraphicalNodeEditPart graphicalNodeEditPart = getHost();
		int gridSpacing = IGridableFigure.Helper.getGridSpacing(graphicalNodeEditPart);
		// Root children are only snapped to the grid. There is no min-coordinate shift, no parent
		// move and no move across boundaries.
		if( graphicalNodeEditPart.isRoot() ) {
	        CompoundCommand resize = new CompoundCommand();
	        List<GraphicalEditPart> children = request.getEditParts();
	        final Map<GraphicalEditPart, Rectangle> constraintsMap = Maps.newHashMap();
	        for (GraphicalEditPart child : children) {
	            Rectangle constraint = (Rectangle)translateToModelConstraint(getConstraintFor(request, child));
	            IFigure figure = child.getFigure();
	            if( figure instanceof IGridableFigure ) {
	                IGridableFigure.Helper.fit(constraint, gridSpacing);
	            }
	            constraintsMap.put(child, constraint);
	        }
	        // Subclass hook, run after all root constraints are built and before any command is
	        // made. The map is a HashMap, so the command order is unspecified.
	        updateConstraintsMap(graphicalNodeEditPart, constraintsMap);
	        for( Map.Entry<GraphicalEditPart, Rectangle> entry : constraintsMap.entrySet() ) {
	            GraphicalEditPart child = entry.getKey();
	            Rectangle constraint = Preconditions.checkNotNull(entry.getValue());
	            Command c = createChangeConstraintCommand(request, child, constraint);
	            resize.add(c);	            
	        }
	        return resize.unwrap();
		}

		Map<GraphicalEditPart, Rectangle> constraints = new HashMap<>();
		List<GraphicalEditPart> requestChildren = new ArrayList<>();
		int minX = getStartingMinX(), minY = getStartingMinY();
		boolean minCoordsChanged = false;
        // Must run before the loop: it stores the new target in the request, and getConstraintFor
        // reads it for each child.
        MoveAcrossBoundariesInfo moveAcrossBoundariesInfo = computeMoveAcrossBoundariesInfo(request);
        if (moveAcrossBoundariesInfo != null && moveAcrossBoundariesInfo.veto)
        {
        	return null;
        }
        final GraphicalEditPart newTargetEditPart = moveAcrossBoundariesInfo != null ? moveAcrossBoundariesInfo.newParent : null;
        Set<GraphicalEditPart> childrenNoUpdateMinCoords = Sets.newHashSet();
        final List<?> requestEditParts = request.getEditParts();
        for (Object childEditPart: requestEditParts) 
		{	
        	GraphicalEditPart child = (GraphicalEditPart) childEditPart;
        	Object childModel = child.getModel();
			if (childModel instanceof IMFElement)
			{
				IMFElement childElement = (IMFElement) childModel;
				// A comment whose owner is also being moved is left out of the request children.
				// It is then handled below with its current bounds, like an unmoved child.
				if (isGraphicalCommentElement(childElement))
				{
					IMFElement parentChildElement = childElement.getParentElement();
					Object parentChildEditPart = getHost().getViewer().getEditPartRegistry().get(parentChildElement);
					if(parentChildEditPart != null && requestEditParts.contains(parentChildEditPart))
					{
						continue;
					}
				}
				
			}
        	
        	requestChildren.add(child);
        	
			Rectangle constraint = (Rectangle)translateToModelConstraint(getConstraintFor(request, child));
			IFigure figure = child.getFigure();
			boolean updateMinCoordinates = true;
            if( figure instanceof IGridableFigure ) {
                // A null newConstraint drops the child from the constraints map, so no command is
                // created for it.
                UpdateConstraintResult updateConstraintResult = updateConstraint(constraint, child, requestEditParts);
                IGridableFigure.Helper.fit(constraint, gridSpacing);
                updateMinCoordinates = updateConstraintResult.updateMinCoordinates;
                constraint = updateConstraintResult.newConstraint;
            }

            if (constraint != null) 
			{
          		constraints.put(child, constraint);
			}
            
            if(!updateMinCoordinates) {
                childrenNoUpdateMinCoords.add(child);
            }
            // Children moving to a new parent are leaving this host, so they do not count toward
            // its minimum.
            if (newTargetEditPart == null && updateMinCoordinates && constraint != null) 
			{
				final Point point = constraint.getLocation();
				minX = Math.min(minX, point.x);
				minY = Math.min(minY, point.y);
				minCoordsChanged = true;
			}
		}
        
        // Unmoved children count toward the minimum too, so the whole content can be shifted
        // together.
        final List<?> allChildren = getHost().getChildren(); 
        final Point layoutNagatedOrigin = getLayoutOrigin().getNegated();
        for (Object child : allChildren) 
		{
        	if (requestChildren.contains(child))
        		continue;
        	// A child outside the request can never have a constraint yet.
        	Preconditions.checkState(!constraints.containsKey(child));
        	
        	GraphicalEditPart childEditPart = (GraphicalEditPart) child;
        	final IFigure figure = childEditPart.getFigure();
			Rectangle constraint = new PrecisionRectangle(figure.getBounds());
			// Figure bounds include the layout origin. Constraints are kept without it.
			constraint.translate(layoutNagatedOrigin);
			boolean updateMinCoordinates = true;
            if( figure instanceof IGridableFigure ) {
                UpdateConstraintResult updateConstraintResult = updateConstraint(constraint, childEditPart, requestEditParts);
                IGridableFigure.Helper.fit(constraint, gridSpacing);
                updateMinCoordinates = updateConstraintResult.updateMinCoordinates;
                constraint = updateConstraintResult.newConstraint;
            }

            if (constraint != null) 
			{
            	constraints.put(childEditPart, constraint);
			}
            
            if (updateMinCoordinates && constraint != null) 
			{
				final Point point = constraint.getLocation();
				minX = Math.min(minX, point.x);
				minY = Math.min(minY, point.y);
				minCoordsChanged = true;
			}
		}
		
        //If it did not change min coordinates set them to 0
        if (!minCoordsChanged)
        {
        	// Otherwise they would stay at MAX_VALUE. Zero selects the plain branch below.
        	minX = 0;
        	minY = 0;
        }
        
        //-------------------
        //Create the resize commands
        final CompoundCommand resize = new CompoundCommand();
        if (newTargetEditPart != null)
        {
	        // The parent change is added before any constraint command.
	        resize.add(createChangeParentCommand(requestChildren, newTargetEditPart, constraints));
        }

        
        // Create a new Constraint for each one of the children
        if (minX == 0 && minY == 0)
        {
        	// The minimum is already at (0,0), so only the moved children need new constraints.
        	for (GraphicalEditPart childEditPart : requestChildren) 
			{
				Rectangle constraint = constraints.get(childEditPart);
	            if (constraint != null) 
				{
	                Command c = createChangeConstraintCommand(childEditPart, constraint);
	                resize.add(c);
				}
			}
			
			
		}
        else
        {
        	// Every child is shifted so the smallest position becomes (0,0), and the host is moved
        	// by the same amount. For example, children at (20,10) and (50,-15) give a minimum of
        	// (20,-15), so they become (0,25) and (30,0) and the host moves by (20,-15).
        	for (Object child : allChildren) 
    		{
    			GraphicalEditPart childEditPart = (GraphicalEditPart) child;
    			Rectangle constraint = constraints.get(childEditPart);
	            if (constraint != null) 
				{
	            	if(!childrenNoUpdateMinCoords.contains(childEditPart))
	            	{
	                	// This changes the rectangle stored in the map.
	                	constraint.x = constraint.x - minX;
	                	constraint.y = constraint.y - minY;
	            	}
	            	
	                Command c = createChangeConstraintCommand(childEditPart, constraint);
	                resize.add(c);
				}
			}
        	
            ChangeBoundsRequest parentReq = new ChangeBoundsRequest("move children");
            parentReq.setEditParts(getHost());
            
            Point delta = new Point(minX, minY);
            IFigure figure = ((GraphicalEditPart)getHost().getParent()).getFigure();
            // The delta passes through each ancestor figure's coordinate translation until a
            // FreeformViewport or the top is reached.
            while (figure != null && !(figure instanceof FreeformViewport))
            {
            	figure.translateToParent(delta);
            	figure = figure.getParent();
            }
            
            parentReq.setMoveDelta(delta);
            Command parentCmd = getHost().getParent().getCommand(parentReq);
            // If the parent refuses, the children are still shifted but the host stays in place.
            if (parentCmd != null && parentCmd.canExecute())
            	resize.add(parentCmd);
        }
        
        // A single command is returned directly, and an empty compound becomes unexecutable.
        return resize.unwrap();
    }
    
    protected static final class UpdateConstraintResult {
        /**
         * Whether to update min coordinates (used to compute the delta to apply to all the children
         * so their parent does not need to be moved).
         */
        public final boolean updateMinCoordinates;
        /**
         * The new constraint.
         */
        public final Rectangle newConstraint;
        /**
         * Constructor.
         * 
         * @param updateMinCoordinates Whether to update min coordinates.
         * @param newConstraint The new constraint.
         */
        public UpdateConstraintResult(final boolean updateMinCoordinates, final Rectangle newConstraint) {
            this.updateMinCoordinates = updateMinCoordinates;
            this.newConstraint = newConstraint;
        }
    }

    /**
     * Updates the given constraint of a child edit part.
     * 
     * @param constraint The edit part constraint to be updated.
     * @param child The edit part.
     * @param fullChildren The edit parts of the request.
     * @return Whether to update min coordinates and the new constraint.  
     */
    @Nonnull 
    protected UpdateConstraintResult updateConstraint(@Nonnull final Rectangle constraint, @Nonnull final GraphicalEditPart child, final List<?> fullChildren) {
        // By default the constraint is kept and the child counts toward the minimum.
        return new UpdateConstraintResult(true, constraint);
    }

    /**
     * Updates the constraints map of the children of a root edit part.
     * @param graphicalNodeEditPart root edit part.
     * @param constraintsMap Constraints map.
     */
    protected void updateConstraintsMap(final DefaultGraphicalNodeEditPart graphicalNodeEditPart, final Map<GraphicalEditPart, Rectangle> constraintsMap) {
    }
    
    @Override
    protected Object getConstraintFor(ChangeBoundsRequest request, GraphicalEditPart child) {
		// The bounds go to absolute coordinates, the request's move and resize are applied, and
		// the result comes back to figure coordinates.
		Rectangle rect = new PrecisionRectangle(child.getFigure().getBounds());
		Rectangle original = rect.getCopy();
		child.getFigure().translateToAbsolute(rect);
		rect = request.getTransformedRectangle(rect);
		child.getFigure().translateToRelative(rect);

		/*
		 * Don't update this rectangle's location with the LayoutOrigin.
		 * Only translating by the NegatedLayoutOrigin is needed, which is
		 * done a few lines below.
		 */
		Point layoutOrigin = getLayoutOrigin();
        // When moving across boundaries, the new target's layout origin is used. The cast holds
        // because computeMoveAcrossBoundariesInfo only stores targets with a
        // DefaultXYLayoutEditPolicy.
        GraphicalEditPart newTargetEditPart = (GraphicalEditPart) request.getExtendedData().get(NEW_TARGET_EDIT_PART_ACROSSING_BOUNDARIES_PROPERTY);
        if (newTargetEditPart != null)
        {
        	DefaultXYLayoutEditPolicy xylep = (DefaultXYLayoutEditPolicy) newTargetEditPart.getEditPolicy(LAYOUT_ROLE);
        	layoutOrigin = xylep.getLayoutOrigin();
        }

		rect.translate(layoutOrigin.getNegated());

		/*
		 * If the size change is zero then preserve the original size of the
		 * figure.
		 */
		if (request.getSizeDelta().width == 0 && request.getSizeDelta().height == 0) {
			Rectangle cons = getCurrentConstraintFor(child);
			if (cons != null) {
				rect.setSize(cons.width, cons.height);
			}
		} else {
			/* Apply the minimum size */
			Dimension minSize = new Dimension(8, 8);
			if (rect.width < minSize.width) {
				rect.width = minSize.width;
				// This keeps the right edge fixed. For example, with the original right edge at
				// 100 and the width shrunk to 3, the width becomes 8 and x at most 92.
				if (rect.x > original.right() - minSize.width)
					rect.x = original.right() - minSize.width;
			}
			if (rect.height < minSize.height) {
				// Same rule for the bottom edge.
				rect.height = minSize.height;
				if (rect.y > original.bottom() - minSize.height)
					rect.y = original.bottom() - minSize.height;
			}
		}

		return getConstraintFor(rect);
	}

	/**
	 * Allows subclasses to modify the creation request. It is called when the
	 * request position is present and before creating the command.
	 * 
	 * @param request
	 *            the create request executed on the host.
	 */
	protected void updateCreateRequest(final CreateRequest request)
    {
      // Only a non-root host with no children moves a new element to the top-left of its content
      // pane's client area, in absolute coordinates.
      if(getHost().isRoot())
      {
        return;
      }
      if(!getHost().getChildren().isEmpty())
      {
        return;
      }
      IFigure figure = getHost().getContentPane();
      Point location = figure.getClientArea().getLocation();
      figure.translateToAbsolute(location);
      request.setLocation(location);
    }
	
	@Override
	public final DefaultGraphicalNodeEditPart getHost()
	{
		return (DefaultGraphicalNodeEditPart) super.getHost();
	}
	
	@Override
	protected final Command getDeleteDependantCommand(Request request)
	{
		return null;
	}
	
    public final IMFGraphNodeConfig getNodeConfig(IMFElement elem) {
        // Returns null when no config is registered for the element's public type.
        return nodeConfigs.get(elem.getPublicType());
    }

    /** {@inheritDoc} */
    @Override
    public final IBorderFigureProviderEditPolicy getBorderFigureProviderEditPolicy()
    {
        return borderFigureProviderEditPolicy;
    }

    /** {@inheritDoc} */
    @Override
    public final void setBorderFigureProviderEditPolicy(IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy)
    {
        this.borderFigureProviderEditPolicy = borderFigureProviderEditPolicy;
    }

	private final Command createChangeParentCommand(List<GraphicalEditPart> requestChildren, GraphicalEditPart newTargetEditPart, Map<GraphicalEditPart, Rectangle> constraints)
	{
        IMFElement newParent = (IMFElement) newTargetEditPart.getModel();
		List<MoveChangingParentCommand.Info> infoList = new ArrayList<>();
		for (GraphicalEditPart childEditPart : requestChildren)
		{
			Rectangle constraint = constraints.get(childEditPart);
			IMFElement modelElem = (IMFElement) childEditPart.getModel();
			final IMFGraphNodeConfig childConfig = getNodeConfig(modelElem);
			// Every request child must have a constraint and a node config here, otherwise this
			// throws.
			infoList.add(new MoveChangingParentCommand.Info(modelElem, childConfig.getXQName(), childConfig.getYQName(), constraint.x, constraint.y));
		}
        MoveChangingParentCommand cmd = createMoveChangingParentCommand(infoList, newParent);
		cmd.setEditPartViewer(newTargetEditPart.getViewer());
		return cmd;
	}

    protected  MoveChangingParentCommand createMoveChangingParentCommand(List<MoveChangingParentCommand.Info> infoList, IMFElement newParent)
	{
		return new MoveChangingParentCommand(infoList, newParent);
	}

	private final MoveAcrossBoundariesInfo computeMoveAcrossBoundariesInfo(ChangeBoundsRequest request)
	{
        // Both the request flag and isEnableMoveAcrossBoudaries must be true.
        if (!Boolean.TRUE.equals(request.getExtendedData().get(ENABLE_ACROSS_BOUNDARIES_PROPERTY)))
        {
            return null;
        }
        if(!isEnableMoveAcrossBoudaries())
        {
        	return null;
        }
        
        EditPart editPartOnLocation = (EditPart) request.getExtendedData().get(EDIT_PART_ON_LOCATION_PROPERTY);
    	// The old parent is the parent of the edit part stored under
    	// EDIT_PART_ON_LOCATION_PROPERTY.
    	EditPart oldParent = editPartOnLocation != null ? editPartOnLocation.getParent() : null;
    	EditPartViewer viewer = oldParent != null ? oldParent.getViewer() : null;
        if (!(viewer instanceof MFScrollingGraphicalViewer))
        {
        	return null;
        }
        
		MFScrollingGraphicalViewer scrollingGraphicalViewer = (MFScrollingGraphicalViewer) viewer;
		Point pt = request.getLocation();
		EditPart newParent = scrollingGraphicalViewer.findObjectAt(pt);
		if (!(newParent instanceof GraphicalEditPart))
		{
			return null;
		}
		
		// Only targets using this layout policy are accepted, which getConstraintFor relies on.
		if (!(newParent.getEditPolicy(LAYOUT_ROLE) instanceof DefaultXYLayoutEditPolicy))
		{
			return null;
		}
		
		boolean veto = !canMoveAcrossBoudaries(newParent, oldParent);
		MoveAcrossBoundariesInfo info = new MoveAcrossBoundariesInfo((GraphicalEditPart) newParent, veto);
		// When vetoed, the target is not stored in the request, and getResizeChildrenCommand
		// returns null.
		if (veto)
			return info;
		
		request.getExtendedData().put(NEW_TARGET_EDIT_PART_ACROSSING_BOUNDARIES_PROPERTY, newParent);
		return info;
	}

	protected boolean isEnableMoveAcrossBoudaries() 
	{
		return false;
	}
	
	protected boolean canMoveAcrossBoudaries(EditPart newParentEditPart, EditPart oldParentEditPart)
	{
		// By default any move across boundaries is allowed once the feature is enabled.
		return isEnableMoveAcrossBoudaries();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public final CustomTargetPartProvider getCustomTargetPartProvider()
	{
		return null;
	}

	private static final class MoveAcrossBoundariesInfo
	{
		final GraphicalEditPart newParent;
		final boolean veto;
		
		public MoveAcrossBoundariesInfo(GraphicalEditPart newParent, boolean veto)
		{
			this.newParent = newParent;
			this.veto = veto;
		}
	}
}
