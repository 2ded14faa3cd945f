/*
 * Provides the edit part for nodes of an MF graph diagram, handing most choices to the
 * IMFGraphNodeConfig it is built with: figure creation, model children, source and target
 * connections, the layout and graphical-node policies, the direct-edit handler and the
 * double-click handler. refreshVisuals places the figure from the model's coordinates. When a
 * subclass reports a fake-connection owner, it places the figure relative to that owner's part
 * instead. Connection anchors come from adapting the figure, and getAdapter builds a compound snap
 * helper whose geometry strategy also snaps to the far ends of connections. The directEditManager
 * is only set by createEditPolicies, so performRequest can open an editor only after that has run
 * with an available handler. The nested listener adds bookmark figures to the viewer's bookmark
 * layers when a child is added and removes them when a child is removed.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.ui.tools.DragEditPartsTracker2;
import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editpolicies.DefaultComponentEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultDirectEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureProviderEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.InsertSpaceEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFSnapFeedbackPolicy;
import com.cyderex.commons.mf.ui.editpolicies.PostUpdateTargetFeedbackEditPolicy;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.tools.DefaultDirectEditManager;
import com.cyderex.commons.mf.ui.tools.InsertSpaceRequest;
import com.cyderex.commons.mf.ui.tools.MFMarqueeDragTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gef.tools.DeselectAllTracker;
import org.eclipse.swt.widgets.Display;

/**
 * DefaultGraphicalNodeEditPart. Default edit part for the nodes of an MF graph.
 */
public class DefaultGraphicalNodeEditPart extends AbstractGraphicalEditPart implements NodeEditPart,
		IDefaultGraphicalBorderEditPart, GraphicalEditPartWithBookmark, EditPartWithPostUpdateTargetFeedback {

	/** If the node can be used as root edit part */
	private final boolean canBeRoot;
	/** EditPart's Node configuration */
	private final IMFGraphNodeConfig nodeConfig;
	/** direct edit manager */
	private DefaultDirectEditManager directEditManager;
	/**
	 * Created and registered in the constructor, so it receives the childAdded and removingChild
	 * events of this part from the start.
	 */
	private final ListenerForBookmarkLayer listenerForBookmarkLayer;

	/**
	 * Constructor
	 *
	 * @param canBeRoot root
	 * @param nodeConfig configuration
	 */
	public DefaultGraphicalNodeEditPart( boolean canBeRoot, IMFGraphNodeConfig nodeConfig ) {
		this.canBeRoot = canBeRoot;
		this.nodeConfig = nodeConfig;
		// Registering here, before any child exists, means every child added later passes through
		// the bookmark listener.
		this.listenerForBookmarkLayer = new ListenerForBookmarkLayer( this );
		this.addEditPartListener( this.listenerForBookmarkLayer );
	}

	/**
	 * Returns the viewer of this edit part
	 *
	 * @return scrolling graphical viewer
	 */
	@Override
	public final MFScrollingGraphicalViewer getViewer() {
		// Precondition: the part sits in an MFScrollingGraphicalViewer; in any other viewer this
		// cast throws ClassCastException.
		return ( MFScrollingGraphicalViewer ) super.getViewer();
	}

	/** get an EditPolicy */
	@Override
	public final EditPolicy getEditPolicy( Object key ) {
		return super.getEditPolicy( key );
	}

	@Override
	public final boolean postUpdateTargetFeedback( Command command, Request request ) {
		// The literal key is the value of GEF's EditPolicy.LAYOUT_ROLE, so this finds the layout
		// policy installed in createEditPolicies; false means no such policy exists or that policy
		// did not handle the feedback.
		EditPolicy editPolicy = getEditPolicy( "LayoutEditPolicy" );
		if ( editPolicy instanceof PostUpdateTargetFeedbackEditPolicy ) {
			return ( ( PostUpdateTargetFeedbackEditPolicy ) editPolicy ).postUpdateTargetFeedback( command, request );
		}

		return false;
	}

	@Override
	public final ListenerForBookmarkLayer getListenerForBookmarkLayer() {
		return this.listenerForBookmarkLayer;
	}

	/**
	 * Method getNodeConfig. Return IMFGraphNodeConfig for this edit part
	 *
	 * @return IMFGraphNodeConfig
	 */
	public final IMFGraphNodeConfig getNodeConfig() {
		return this.nodeConfig;
	}

	/**
	 * Method getMFModel. Return model of this edit part
	 *
	 * @return IMFElement
	 */
	protected final IMFElement getMFModel() {
		return ( IMFElement ) getModel();
	}

	/**
	 * Method getMFModelPublicType.
	 * 
	 * @return Class<? extends IMFElement>
	 */
	protected final Class<? extends IMFElement> getMFModelPublicType() {
		return ( ( IMFElement ) getModel() ).getPublicType();
	}

	/**
	 * Method isRoot. Check if edit part is root or not
	 *
	 * @return boolean
	 */
	public final boolean isRoot() {
		// A part directly under the RootEditPart counts as root only when canBeRoot is set;
		// otherwise an error is logged and false is returned, so the part gets ordinary node
		// policies, dragging and positioning. The error is logged again on each call, from
		// createEditPolicies, getDragTracker and refreshVisuals alike.
		boolean root = getParent() instanceof RootEditPart;
		if ( root && !this.canBeRoot ) {
			Logs.logError( getMFModelPublicType() + " cannot be used as root edit part", MFUIPlugin
					.getDefault()
					.getBundle() );
			return false;
		}
		return root;
	}

	/**
	 * Method createFigure. Use configuration {@link IMFGraphNodeConfig#createFigure(IMFElement, IMFFigureBuilderContext)}
	 *
	 * @return Figure
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	@Override
	protected final IFigure createFigure() {
		// The context may be null when the part is not in an MF graph editor, and the config
		// receives that null as is.
		return this.nodeConfig.createFigure( getMFModel(), getFigureBuilderContext() );
	}

	/** get a figure builder context */
	protected final IMFFigureBuilderContext getFigureBuilderContext() {
		EditPartViewer viewer = getViewer();
		// getViewer() has already cast the viewer, so this test only rules out a null viewer.
		if ( viewer instanceof MFScrollingGraphicalViewer ) {
			final MFGraphEditor graphEditor = ( ( MFScrollingGraphicalViewer ) viewer ).getGraphEditor();
			if ( graphEditor != null ) {
				final MFGraphEditor.BuilderContext figureBuilderContext = ( MFGraphEditor.BuilderContext ) graphEditor
						.getFigureBuilderContext();
				// The editor's context is pointed at this part's model before it is returned, so
				// the figure builder sees the element being drawn.
				figureBuilderContext.setModel( getMFModel() );
				return figureBuilderContext;
			}
		}
		return null;
	}

	/**
	 * Method createEditPolicies. Use configuration {@link IMFGraphNodeConfig#createLayoutEditPolicy()},
	 * {@link IMFGraphNodeConfig#createGraphicalNodeEditPolicy()} and {@link IMFGraphNodeConfig#getDirectEditHandler()}
	 *
	 * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
	 */
	@Override
	protected void createEditPolicies() {
		// A root part gets RootComponentEditPolicy, and installing null under the
		// selection-feedback role leaves the diagram background without selection feedback.
		if ( isRoot() ) {
			installEditPolicy( EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy() );
			installEditPolicy( EditPolicy.SELECTION_FEEDBACK_ROLE, null );
		} else {
			installEditPolicy( EditPolicy.COMPONENT_ROLE, new DefaultComponentEditPolicy() );
		}

		// Every part, root or not, gets snap feedback.
		installEditPolicy( "Snap Feedback", new MFSnapFeedbackPolicy() );

		// The layout and graphical-node policies are both optional, and the config returns null
		// for a node that does not need one.
		MFLayoutEditPolicy layoutPolicy = this.nodeConfig.createLayoutEditPolicy();
		if ( layoutPolicy != null ) {
			installEditPolicy( EditPolicy.LAYOUT_ROLE, layoutPolicy );
		}

		EditPolicy graphNodePolicy = this.nodeConfig.createGraphicalNodeEditPolicy();
		if ( graphNodePolicy != null ) {
			installEditPolicy( EditPolicy.GRAPHICAL_NODE_ROLE, graphNodePolicy );
		}

		// The layout policy is linked to the node policy only when both exist and the node policy
		// can provide border figures.
		if ( layoutPolicy != null && graphNodePolicy instanceof IBorderFigureProviderEditPolicy ) {
			layoutPolicy.setBorderFigureProviderEditPolicy( ( IBorderFigureProviderEditPolicy ) graphNodePolicy );
		}

		IMFDirectEditHandler directEditHandler = this.nodeConfig.getDirectEditHandler();
		// Direct editing is set up only when the handler allows it on graphical nodes; the cell
		// editor class is chosen here from the model as it is at policy creation.
		if ( directEditHandler != null && directEditHandler.isAvailableForGraphicalNode() ) {
			installEditPolicy( EditPolicy.DIRECT_EDIT_ROLE, new DefaultDirectEditPolicy( directEditHandler ) );
			this.directEditManager = new DefaultDirectEditManager( this, directEditHandler
					.getCellEditorClass( getMFModel() ), directEditHandler );
		}

		// Always installed; it pairs with the tracker that InsertSpaceRequest creates in
		// getDragTracker.
		installEditPolicy( InsertSpaceEditPolicy.KEY, new InsertSpaceEditPolicy() );
	}

	/**
	 * Method getContentPane.
	 * 
	 * @return IFigure
	 * @see org.eclipse.gef.GraphicalEditPart#getContentPane()
	 */
	@Override
	public final IFigure getContentPane() {
		// The figure must implement IMFFigure; child figures are added to its content pane rather
		// than to the figure itself.
		return ( ( IMFFigure ) getFigure() ).getContentPane();
	}

	/**
	 * Method getModelChildren. Get all children.
	 *
	 * @return List
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
	 */
	@Override
	@SuppressWarnings( "rawtypes" )
	protected final List getModelChildren() {
		// An element with no model or no root element, such as one detached from its document,
		// yields an empty immutable list and therefore no child parts.
		if ( getMFModel() != null && getMFModel().getRootElement() != null ) {
			return this.nodeConfig.getModelChildren( getMFModel(), getEditPartChildrenBuilderContext() );
		} else {
			return ImmutableList.of();
		}
	}

	/**
	 * Returns null outside an MF graph editor, and getModelChildren passes that null to the
	 * config.
	 */
	private IModelChildrenBuilderContext getEditPartChildrenBuilderContext() {
		EditPartViewer viewer = getViewer();
		if ( viewer instanceof MFScrollingGraphicalViewer ) {
			final MFGraphEditor graphEditor = ( ( MFScrollingGraphicalViewer ) viewer ).getGraphEditor();
			if ( graphEditor != null ) {
				return graphEditor.getEditPartChildrenBuilderContext();
			}
		}
		return null;
	}

	/**
	 * Method getModelSourceConnections. Get all outgoing connections.
	 *
	 * @return List
	 * @see org.eclipse.gef.GraphicalEditPart#getModelSourceConnections()
	 */
	@Override
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	protected final List getModelSourceConnections() {
		// Like getModelChildren, a model without a root element gives no connections at all.
		if ( getMFModel() != null && getMFModel().getRootElement() != null ) {
			final List nodeConns = this.nodeConfig.getModelSourceConnections( getMFModel() );
			final List conns = Lists.newArrayList();
			if ( ( nodeConns != null ) && ( !nodeConns.isEmpty() ) ) {
				for ( Object conn : nodeConns ) {
					// Only a connection whose DOM element has a 'to' id that getElementById cannot
					// resolve is dropped. For example, to="n7" with no element n7 is skipped,
					// while connections without a DOM element or without 'to', and objects that
					// are not IMFElement, are all kept.
					if ( conn instanceof IMFElement ) {
						MFElement mfElement = ( MFElement ) conn;
						final Element elem = mfElement.getDOMElement();
						if ( elem != null ) {
							// Recuperiamo l'attributo 'to' (che è il target della connessione)
							Attribute toAttr = elem.attribute( "to" );

							if ( toAttr != null ) {
								String to = toAttr.getValue();

								if ( ( mfElement.getElementById( to ) == null ) ) {
									continue;
								}
							}
						}
					}
					conns.add( conn );
				}
			}
			// Fake connections follow the model connections; the base hook returns null, so by
			// default nothing is appended.
			Collection< AbstractFakeConnection > fakeConnections = getFakeConnections( getMFModel(),
					getViewer(), true );
			if ( fakeConnections != null ) {
				conns.addAll( fakeConnections );
			}
			return conns;
		} else {
			return ImmutableList.of();
		}
	}

	/**
	 * Method getModelTargetConnections. Get all incoming connections.
	 *
	 * @return List
	 * @see org.eclipse.gef.GraphicalEditPart#getModelTargetConnections()
	 */
	@Override
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	protected final List getModelTargetConnections() {
		if ( getMFModel() != null && getMFModel().getRootElement() != null ) {
			// Unlike the source side, incoming connections are passed through without checking
			// their endpoint ids.
			final List< ? > nodeConns = this.nodeConfig.getModelTargetConnections( getMFModel() );
			final List conns = Lists.newArrayList();
			if ( ( nodeConns != null ) && ( !nodeConns.isEmpty() ) ) {
				conns.addAll( nodeConns );
			}
			Collection< AbstractFakeConnection > fakeConnections = getFakeConnections( getMFModel(),
					getViewer(), false );
			if ( fakeConnections != null ) {
				conns.addAll( fakeConnections );
			}
			return conns;
		} else {
			return ImmutableList.of();
		}
	}

	/**
	 * Returns a list of fake connections. Subclasses override this method to provide their own.
	 *
	 * @param model
	 * @param viewer
	 * @param ougoingFlag
	 * @return fake connections, or null
	 */
	public Collection< AbstractFakeConnection > getFakeConnections( IMFElement model, EditPartViewer viewer,
			boolean ougoingFlag ) {
		// Null means no fake connections. ougoingFlag is true when called for source connections
		// and false for target connections.
		return null;
	}

	/**
	 * Returns the owner of the fake connection associated to the given model. Subclasses override this method to provide
	 * their own.
	 *
	 * @param model
	 * @param ougoingFlag
	 * @return owner, or null
	 */
	public IMFElement getFakeConnectionOwner( IMFElement model, boolean ougoingFlag ) {
		// A non-null owner makes getModelXY place this part relative to the owner's part instead
		// of using its own coordinates; getModelXY calls this with false.
		return null;
	}

	/**
	 * Method getDragTracker. Create marquee drag tracker if root or edit part drag tracker
	 *
	 * @param request Request
	 * @return DragTracker
	 */
	@Override
	public final DragTracker getDragTracker( Request request ) {
		// On the background, a right-button press (button 3) gives a DeselectAllTracker, so
		// right-clicking clears the selection; any other press starts a marquee selection.
		if ( isRoot() ) {
			if ( ( request instanceof SelectionRequest )
					&& ( ( ( SelectionRequest ) request ).getLastButtonPressed() == 3 ) ) {
				return new DeselectAllTracker( this );
			}
			return new MFMarqueeDragTracker();
		}

		// Insert-space requests bring their own tracker; all other requests on a node drag it with
		// DragEditPartsTracker2.
		if ( request instanceof InsertSpaceRequest ) {
			return ( ( InsertSpaceRequest ) request ).createDragTracker( this );
		}

		return new DragEditPartsTracker2( this );
	}

	/**
	 * Method getConnectionAnchor.
	 * 
	 * @return Object
	 */
	private final Object getConnectionAnchor() {
		// The figure may adapt to one ConnectionAnchor used for both ends, or to an array of
		// anchors; a figure that is not IAdaptable gives no anchor.
		if ( getFigure() instanceof IAdaptable ) {
			return ( ( IAdaptable ) getFigure() ).getAdapter( ConnectionAnchor.class );
		} else {
			return null;
		}
	}

	/**
	 * Method getSourceConnectionAnchor.
	 * 
	 * @return ConnectionAnchor
	 */
	private final ConnectionAnchor getSourceConnectionAnchor() {
		Object object = getConnectionAnchor();
		// A single anchor is returned as is. From an array, index 0 is the source anchor; any
		// other non-null type gives null.
		if ( ( object != null ) && ( ( object instanceof ConnectionAnchor ) == false ) ) {
			if ( object instanceof ConnectionAnchor[] ) {
				return ( ( ConnectionAnchor[] ) object )[ 0 ];
			} else {
				return null;
			}
		} else {
			return ( ConnectionAnchor ) object;
		}
	}

	/**
	 * Method getTargetConnectionAnchor.
	 * 
	 * @return ConnectionAnchor
	 */
	private final ConnectionAnchor getTargetConnectionAnchor() {
		Object object = getConnectionAnchor();
		// From an anchor array, index 1 is the target anchor, so an array must hold at least two
		// entries or this throws ArrayIndexOutOfBoundsException.
		if ( ( object != null ) && ( ( object instanceof ConnectionAnchor ) == false ) ) {
			if ( object instanceof ConnectionAnchor[] ) {
				return ( ( ConnectionAnchor[] ) object )[ 1 ];
			} else {
				return null;
			}
		} else {
			return ( ConnectionAnchor ) object;
		}
	}

	/**
	 * Method getSourceConnectionAnchor.
	 * 
	 * @param connection ConnectionEditPart
	 * @return ConnectionAnchor
	 */
	@Override
	public final ConnectionAnchor getSourceConnectionAnchor( ConnectionEditPart connection ) {
		// This overload and the three that follow ignore their argument, so every connection and
		// every creation request on this node uses the same anchor for a given end.
		return getSourceConnectionAnchor();
	}

	/**
	 * Method getTargetConnectionAnchor.
	 * 
	 * @param connection ConnectionEditPart
	 * @return ConnectionAnchor
	 */
	@Override
	public final ConnectionAnchor getTargetConnectionAnchor( ConnectionEditPart connection ) {
		return getTargetConnectionAnchor();
	}

	/**
	 * Method getSourceConnectionAnchor.
	 * 
	 * @param request Request
	 * @return ConnectionAnchor
	 */
	@Override
	public final ConnectionAnchor getSourceConnectionAnchor( Request request ) {
		return getSourceConnectionAnchor();
	}

	/**
	 * Method getTargetConnectionAnchor.
	 * 
	 * @param request Request
	 * @return ConnectionAnchor
	 */
	@Override
	public final ConnectionAnchor getTargetConnectionAnchor( Request request ) {
		return getTargetConnectionAnchor();
	}

	/**
	 * Method performRequest.
	 * 
	 * @param request Request
	 * @see org.eclipse.gef.editparts.AbstractEditPart#performRequest(Request)
	 */
	@Override
	public final void performRequest( Request request ) {
		// A new DirectEditRequest has this type, which is how the REQ_OPEN branch below falls
		// through into this branch.
		if ( request.getType() == RequestConstants.REQ_DIRECT_EDIT ) {
			final Object model = getModel();
			if ( this.directEditManager != null && model instanceof IMFElement ) {
				// Setting the system property disableGraphDirectEdit to "true" turns direct
				// editing off for all graph nodes.
				if ( "true".equals( System.getProperty( "disableGraphDirectEdit" ) ) ) {
					return;
				}
				// Nodes whose parent is the scalable freeform root part never open a direct
				// editor.
				if ( getParent() instanceof MFScalableFreeformRootEditPart ) {
					return;
				}
				final IMFElement mfElement = ( IMFElement ) model;
				// The editor opens only for editable projects. show() is queued with asyncExec to
				// run after the current UI event, and any Throwable it throws is logged rather
				// than passed up to the display loop.
				boolean isEditableProject = MFMultiEditor.isEditableProject( mfElement.getRootElement() );
				if ( isEditableProject ) {
					Display.getDefault().asyncExec( new Runnable() {

						@Override
						public void run() {
							try {
								DefaultGraphicalNodeEditPart.this.directEditManager.show();
							} catch ( Throwable e ) {
								Logs.logError( e, MFUIPlugin.getDefault().getBundle() );
							}
						}
					} );
				}
			}
		} else if ( request.getType() == RequestConstants.REQ_OPEN ) {
			// The double-click handler gets the first chance. If it returns true the click is
			// consumed; otherwise the method calls itself with a DirectEditRequest and takes the
			// direct-edit branch.
			IMFDoubleClickHandler handler = this.nodeConfig.getDoubleClickHandler();
			if ( ( handler != null )
					&& ( handler.handleDoubleClick( this, new IMFDoubleClickHandler.DefaultGraphNodeRequest( request,
							this ) ) ) ) {
				return;
			}
			performRequest( new DirectEditRequest() );
		}
	}

	/**
	 * Method getModelXY. Return model x,y point
	 *
	 * @return Point or null
	 */
	private final Point getModelXY() {
		// With a fake-connection owner, the position is the owner part's position plus the owner's
		// x and y attribute values, and this recurses if the owner has an owner of its own. For
		// example, an owner at (100, 40) with attributes 10 and 5 gives (110, 45).
		final IMFElement model = getMFModel();
		final IMFElement fakeConnectionOwner = ( model != null ? getFakeConnectionOwner( model, false ) : null );
		if ( fakeConnectionOwner != null ) {
			Point newPoint = null;
			// An owner with no registered part, or with a part of another type, gives null, and
			// the figure is not repositioned.
			EditPart parent = ( EditPart ) getViewer().getEditPartRegistry().get( fakeConnectionOwner );
			if ( parent instanceof DefaultGraphicalNodeEditPart ) {
				final DefaultGraphicalNodeEditPart parentGraphicalNodeEditPart = ( DefaultGraphicalNodeEditPart ) parent;
				final Point parentPoint = parentGraphicalNodeEditPart.getModelXY();
				if ( parentPoint != null ) {
					// translate works on this copy, so the point returned by the owner is left
					// unchanged.
					newPoint = parentPoint.getCopy();
				}
			}
			if ( newPoint == null ) {
				return null;
			}
			final String xQName = getNodeConfig().getXQName();
			final String yQName = getNodeConfig().getYQName();
			// If either attribute name is blank, no offset is added and the node sits exactly at
			// its owner's point. Each value is cut to an int by intValue().
			if ( !StringUtils.isBlank( xQName ) && !StringUtils.isBlank( yQName ) ) {
				final int deltaX = fakeConnectionOwner.numberValueOf( '@' + xQName ).intValue();
				final int deltaY = fakeConnectionOwner.numberValueOf( '@' + yQName ).intValue();
				newPoint.translate( deltaX, deltaY );
			}
			return newPoint;
		} else {
			// Without an owner, the coordinates come from the config's GraphModelInfo, and null
			// there means the node is not placed.
			IMFGraphNodeConfig.GraphModelInfo graphModelInfo = this.nodeConfig.getGraphModelInfo( model );
			if ( graphModelInfo != null ) {
				return new Point( graphModelInfo.x, graphModelInfo.y );
			} else {
				return null;
			}
		}
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#refreshVisuals()
	 */
	@Override
	public final void refreshVisuals() {
		// Until the figure has been added to a parent figure there is nothing to lay out, so
		// refreshing stops here.
		if ( getFigure().getParent() == null ) {
			return;
		}

		final IMFElement model = getMFModel();

		( ( IMFFigure ) getFigure() ).update( model, getViewer() );

		if ( isRoot() ) {
			// The router is set only when the connection layer has none, so one set earlier is
			// kept; createConnectionRouter can be overridden to supply a different one.
			ConnectionLayer connLayer = ( ConnectionLayer ) getLayer( "Connection Layer" );
			if ( connLayer.getConnectionRouter() == null ) {
				connLayer.setConnectionRouter( createConnectionRouter() );
			}
		} else {
			final Point point = getModelXY();
			if ( point != null ) {
				final GraphicalEditPart parentGraphicalEditPart = ( GraphicalEditPart ) getParent();
				// A width and height of -1 ask draw2d's XY layout to use the figure's preferred
				// size, so (110, 45) becomes Rectangle(110, 45, -1, -1).
				final Rectangle rect = new Rectangle( point.x, point.y, -1, -1 );
				// The same Rectangle object goes to the viewer first and then to the parent, so
				// any change updateConstraint makes to it is what the layout receives.
				getViewer().updateConstraint( rect, this, parentGraphicalEditPart );
				parentGraphicalEditPart.setLayoutConstraint( this, getFigure(), rect );
			}
			// After this node moves, the parts of its outgoing fake connections are refreshed too.
			refreshNoMFVisuals();
		}
	}

	/** Refreshes the edit parts of the outgoing fake connections. */
	private final void refreshNoMFVisuals() {
		final Collection< AbstractFakeConnection > fakeConnections = getFakeConnections( getMFModel(), getViewer(),
				true );
		if ( fakeConnections != null ) {
			for ( AbstractFakeConnection conn : fakeConnections ) {
				// Parts are looked up by their connection model in the viewer registry, and
				// connections with no part yet are skipped.
				EditPart noMFEditPart = ( EditPart ) getViewer().getEditPartRegistry().get( conn );
				if ( noMFEditPart != null ) {
					noMFEditPart.refresh();
				}
			}

		}
	}

	/**
	 * Called only for the root part, and only when its connection layer has no router yet.
	 */
	protected ConnectionRouter createConnectionRouter() {
		return new MFBendpointConnectionRouter();
	}

	/**
	 * Method activate.
	 * 
	 * @see org.eclipse.gef.EditPart#activate()
	 */
	@Override
	public final void activate() {
		// Repeated activation does nothing, so super.activate() runs at most once per active
		// period.
		if ( isActive() ) {
			return;
		}

		super.activate();
	}

	/**
	 * Method deactivate.
	 * 
	 * @see org.eclipse.gef.EditPart#deactivate()
	 */
	@Override
	public final void deactivate() {
		// The guard ensures the figure is disposed only once, after super.deactivate() has run.
		if ( !isActive() ) {
			return;
		}

		super.deactivate();
		if ( getFigure() != null ) {
			( ( IMFFigure ) getFigure() ).dispose();
		}
	}

	@Override
	public final Object getAdapter( Class type ) {
		// A snap helper is returned only when the viewer's grid-enabled property is Boolean.TRUE;
		// otherwise the request goes to the superclass.
		if ( ( type == SnapToHelper.class ) && ( getViewer() != null )
				&& ( Boolean.TRUE.equals( getViewer().getProperty( SnapToGrid.PROPERTY_GRID_ENABLED ) ) ) ) {
			return createSnapToHelper( getViewer(), this );
		}
		return super.getAdapter( type );
	}

	/**
	 * CompoundSnapToHelper asks its strategies in order: guides when rulers are visible, then
	 * geometry when snapping is on, then the grid, which is always included. For example, visible
	 * rulers with geometry snapping off give [SnapToGuides, SnapToGrid].
	 */
	private static final SnapToHelper createSnapToHelper( EditPartViewer viewer, GraphicalEditPart container ) {
		List< SnapToHelper > snapStrategies = new ArrayList< SnapToHelper >();
		Boolean val = ( Boolean ) viewer.getProperty( "ruler$visibility" );
		if ( ( val != null ) && ( val.booleanValue() ) ) {
			snapStrategies.add( new SnapToGuides( container ) );
		}
		val = ( Boolean ) viewer.getProperty( SnapToGeometry.PROPERTY_SNAP_ENABLED );
		if ( ( val != null ) && ( val.booleanValue() ) ) {
			snapStrategies.add( new MFSnapToGeometry( container ) );
		}
		snapStrategies.add( new SnapToGrid( container ) );

		// This copies the list into an array in the same order, which the compound helper's
		// constructor needs.
		SnapToHelper[] ss = new SnapToHelper[ snapStrategies.size() ];
		for ( int i = 0; i < snapStrategies.size(); i++ ) {
			ss[ i ] = snapStrategies.get( i );
		}
		return ( new CompoundSnapToHelper( ss ) );
	}

	@Override
	public final IBorderFigureEditPolicy getBorderFigureEditPolicy() {
		// Returns the first installed policy, in iterator order, that implements
		// IBorderFigureEditPolicy, or null if none does.
		for ( AbstractEditPart.EditPolicyIterator i = getEditPolicyIterator(); i.hasNext(); ) {
			EditPolicy editPolicy = i.next();
			if ( editPolicy instanceof IBorderFigureEditPolicy ) {
				return ( IBorderFigureEditPolicy ) editPolicy;
			}
		}

		return null;
	}

	/**
	 * Extends geometry snapping so that a dragged part can also line up with parts at the other
	 * end of connections, not only with siblings in the container.
	 */
	private static final class MFSnapToGeometry extends SnapToGeometry {

		public MFSnapToGeometry( GraphicalEditPart container ) {
			super( container );
			// GEF 3.2 snaps within its fixed threshold; it has no setThreshold for one just above
			// the grid spacing.
		}

		@Override
		protected List generateSnapPartsList( List exclusions ) {
			List< GraphicalEditPart > children = Lists.newArrayList();
			for ( Object obj : container.getChildren() ) {
				GraphicalEditPart child = ( GraphicalEditPart ) obj;
				addSnapPart( child, children, exclusions );
				for ( Object conn : child.getSourceConnections() ) {
					ConnectionEditPart connectionEditPart = ( ConnectionEditPart ) conn;
					GraphicalEditPart tgxEditPart = ( GraphicalEditPart ) connectionEditPart.getTarget();
					addSnapPart( tgxEditPart, children, exclusions );
					// These checks only log an error when a connection's end does not point back
					// to the child that listed it; the part is still added.
					if ( connectionEditPart.getSource() != child ) {
						Logs.logError( "Invalid source part", MFUIPlugin.getDefault().getBundle() );
					}
				}
				for ( Object conn : child.getTargetConnections() ) {
					ConnectionEditPart connectionEditPart = ( ConnectionEditPart ) conn;
					GraphicalEditPart srcEditPart = ( GraphicalEditPart ) connectionEditPart.getSource();
					addSnapPart( srcEditPart, children, exclusions );
					if ( connectionEditPart.getTarget() != child ) {
						Logs.logError( "Invalid target part", MFUIPlugin.getDefault().getBundle() );
					}
				}
			}
			return children;
		}

		/**
		 * Skips null parts, parts whose figure is missing or hidden, parts in the exclusion list
		 * (the parts being dragged) and parts already collected, so each part appears at most
		 * once.
		 */
		private static void addSnapPart( GraphicalEditPart child, List< GraphicalEditPart > children, List< ? > exclusions ) {
			if ( child == null ) {
				return;
			}
			if ( ( child.getFigure() == null ) || ( !child.getFigure().isVisible() ) ) {
				return;
			}
			if ( exclusions != null ) {
				if ( exclusions.contains( child ) ) {
					return;
				}
			}

			if ( children.contains( child ) ) {
				return;
			}
			children.add( child );
		}
	}

	/**
	 * Listens to one part's child events and keeps the viewer's bookmark layers in step with the
	 * children being added and removed.
	 */
	public static final class ListenerForBookmarkLayer extends EditPartListener.Stub {

		private final GraphicalEditPartWithBookmark fEditPart;

		/**
		 * Constructor
		 *
		 * @param graphicalEditPart
		 */
		public ListenerForBookmarkLayer( GraphicalEditPartWithBookmark graphicalEditPart ) {
			this.fEditPart = graphicalEditPart;
			// Rejects a null part at construction, so later calls on fEditPart can rely on it.
			Assert.isNotNull( this.fEditPart );
		}

		private final MFScrollingGraphicalViewer getViewer() {
			return ( MFScrollingGraphicalViewer ) this.fEditPart.getViewer();
		}

		/**
		 * @return bookmark layers of the viewer, or null
		 */
		private final List< AbstractMFBookmarkLayer > getBookmarkLayers() {
			MFScrollingGraphicalViewer viewer = getViewer();
			if ( viewer != null ) {
				return viewer.getBookmarkLayers();
			} else {
				return null;
			}
		}

		/**
		 * Method getMFGenericBookmarkLayer.
		 * 
		 * @param layerId String
		 * @return AbstractMFBookmarkLayer
		 */
		private final AbstractMFBookmarkLayer getMFGenericBookmarkLayer( String layerId ) {
			MFScrollingGraphicalViewer viewer = getViewer();
			if ( viewer != null ) {
				return viewer.getMFGenericBookmarkLayer( layerId );
			} else {
				return null;
			}
		}

		/**
		 * Works in three phases: choose layers, register the manager, then add figures, so each
		 * layer knows the manager before it receives figures. Figures whose layer id has no layer,
		 * or whose layer already has this manager bookmarked, are dropped. For example, figures
		 * for layers A, B and B with A already bookmarked leave the two B figures, and B is
		 * registered once.
		 */
		public void performAddBookmarkFigures( GraphicalEditPart child ) {
			final AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager = AbstractMFBookmarkLayer
					.getBookmarkFigureManager( child );
			if ( bookmarkFigureManager == null ) {
				return;
			}

			final List< AbstractMFBookmarkLayer.AbstractMFBookmarkFigure > bookmarkFigures = bookmarkFigureManager
					.createMFBookmarkFigures( child, getViewer() );

			if ( ( bookmarkFigures == null ) || ( bookmarkFigures.isEmpty() ) ) {
				return;
			}

			/* layer in which we will add the figure. */
			Set< AbstractMFBookmarkLayer > layers = Sets.newHashSet();
			final List< AbstractMFBookmarkLayer.AbstractMFBookmarkFigure > bookmarkFiguresToAdd = Lists.newArrayList();

			/* we first need to get the layers in which we will add the figure. */
			for ( AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure : bookmarkFigures ) {
				AbstractMFBookmarkLayer layer = getMFGenericBookmarkLayer( bookmarkFigure.layerId );
				if ( layer != null ) {
					if ( layer.isBookmarked( bookmarkFigureManager ) ) {
						continue;
					}
					layers.add( layer );
					bookmarkFiguresToAdd.add( bookmarkFigure );
				}
			}

			/* then we register before adding bookmarkfigures in each layer. */
			for ( AbstractMFBookmarkLayer layer : layers ) {
				layer.register( bookmarkFigureManager, true );
			}

			/* finally we add the bookmarkfigures. */
			for ( AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure : bookmarkFiguresToAdd ) {
				AbstractMFBookmarkLayer layer = getMFGenericBookmarkLayer( bookmarkFigure.layerId );
				layer.addBookmarkFigure( bookmarkFigure );
			}
		}

		/**
		 * Method childAdded.
		 * 
		 * @param child EditPart
		 * @param index int
		 * @see org.eclipse.gef.EditPartListener.Stub#childAdded(EditPart, int)
		 */
		@Override
		public void childAdded( EditPart child, int index ) {
			// A child with no bookmark figure manager is ignored. Figures are added when the
			// manager places them automatically, or when the debug location manager reports
			// bookmarks for the child.
			final AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager = AbstractMFBookmarkLayer
					.getBookmarkFigureManager( child );
			if ( bookmarkFigureManager == null ) {
				return;
			}
			boolean test = bookmarkFigureManager.hasAutomaticPlacing();
			if ( !test ) {
				test = ListenerForBookmarkLayer.hasBookmarks( child );
			}
			if ( test ) {
				// The child is cast to GraphicalEditPart here, so a child with a manager must be
				// graphical.
				performAddBookmarkFigures( ( GraphicalEditPart ) child );
			}
		}

		public void removeUselessBookmarkFigures( EditPart child ) {
			// Figures stay while the child still has bookmarks; otherwise they are removed from
			// every layer.
			if ( ListenerForBookmarkLayer.hasBookmarks( child ) ) {
				return;
			}
			doRemoveChild( child );
		}

		/**
		 * Method removingChild.
		 * 
		 * @param child EditPart
		 * @param index int
		 * @see org.eclipse.gef.EditPartListener.Stub#removingChild(EditPart, int)
		 */
		@Override
		public void removingChild( EditPart child, int index ) {
			// Removal is unconditional here, so a child leaving the diagram takes all its bookmark
			// figures with it.
			doRemoveChild( child );
		}

		/**
		 * Method doRemoveChild.
		 * 
		 * @param child EditPart
		 */
		private void doRemoveChild( EditPart child ) {
			final AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager = AbstractMFBookmarkLayer
					.getBookmarkFigureManager( child );
			if ( bookmarkFigureManager == null ) {
				return;
			}

			// Every bookmark layer of the viewer is asked to drop this manager's figures,
			// whichever layers it was registered with.
			for ( AbstractMFBookmarkLayer layer : getBookmarkLayers() ) {
				layer.removeBookmarkFiguresFor( bookmarkFigureManager );
			}
		}

		/**
		 * Returns false for a null child, a missing viewer, or a debug location manager that is
		 * absent or not available for the editor. Any Throwable, including a failed cast of the
		 * viewer, is logged and also gives false.
		 */
		private static boolean hasBookmarks( EditPart child ) {
			if ( child == null ) {
				return false;
			}

			try {
				MFScrollingGraphicalViewer scrollingGraphicalViewer = ( MFScrollingGraphicalViewer ) child.getViewer();
				if ( scrollingGraphicalViewer == null ) {
					return false;
				}

				final MFGraphEditor graphEditor = scrollingGraphicalViewer.getGraphEditor();
				final IMFDebugLocationManager debugLocationManager = graphEditor.getMultiEditor()
						.getDebugLocationManager();
				if ( debugLocationManager == null || !debugLocationManager.isAvailableFor( graphEditor ) ) {
					return false;
				}

				return debugLocationManager.hasBookmarks( child );
			} catch ( Throwable exception ) {
				Logs.logError( exception, MFUIPlugin.getDefault().getBundle() );
				return false;
			}
		}
	}
}
