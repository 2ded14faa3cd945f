/*
 * Builds the GEF edit parts for BPM diagrams by customizing the generic node and connection edit
 * parts of the base factory. Node parts route their connections with the BPM Manhattan router and
 * get a BPM insert-space policy. Connection parts use Manhattan bendpoints and have no mouse-over
 * highlight. Both kinds send fake-connection lookups back to this factory, which draws them from
 * one shared BPMFakeConnectionManager. Measurement and comment connections get dedicated edit
 * parts whose figures also resolve the comment XPath through the factory.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.editpolicies.BPMInsertSpaceEditPolicy;
import com.cyderex.bpm.ui.figures.BPMCommentConnectionFigure;
import com.cyderex.bpm.ui.figures.BPMMeasurementConnectionFigure;
import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.editors.CommentConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.editors.ManhattanConstraint;
import com.cyderex.commons.mf.ui.editpolicies.DefaultConnectionEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.InsertSpaceEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.ManhattanBendpointEditPolicy;
import com.cyderex.commons.mf.ui.figures.AbstractFakeConnectionFigure;
import com.cyderex.commons.mf.ui.figures.CommentConnectionFigure;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;

public class BPMGraphEditorEditPartFactory extends MFGraphEditorEditPartFactory {
	/**
	 * One manager per factory, shared through getFakeConnections by every node and connection edit
	 * part this factory creates.
	 */
	private final BPMFakeConnectionManager connectionManager = new BPMFakeConnectionManager();
	
	/**
	 * The configuration maps are passed unchanged to the base factory.
	 */
	public BPMGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map nodeConfigs, Map connConfigs) {
		super(rootPublicTypes, nodeConfigs, connConfigs);
	}

	protected DefaultGraphicalNodeEditPart createGraphicalNodeEditPart(boolean canBeRoot, IMFGraphNodeConfig nodeConfig) {
		return new DefaultGraphicalNodeEditPart(canBeRoot, nodeConfig) {
			// Each call creates a new router, so node edit parts do not share routers or their
			// tracked message flows.
			protected ConnectionRouter createConnectionRouter() {
				return new BPMManhattanConnectionRouter();
			}
			
            @Override
            protected void createEditPolicies() {
                // The base policies are installed first, so the BPM insert-space policy replaces
                // whatever the base registered under the same key.
                super.createEditPolicies();
                installEditPolicy(InsertSpaceEditPolicy.KEY, new BPMInsertSpaceEditPolicy());
            }
			
			// Inner node and connection parts forward fake-connection queries to the enclosing
			// factory, so an override in a factory subclass applies to all of them.
			public IMFElement getFakeConnectionOwner(IMFElement model, boolean ougoingFlag) {
				return BPMGraphEditorEditPartFactory.this.getFakeConnectionOwner(model, ougoingFlag);
			}
			
			public Collection<AbstractFakeConnection> getFakeConnections(IMFElement model, EditPartViewer viewer, boolean ougoingFlag) {
				return BPMGraphEditorEditPartFactory.this.getFakeConnections(model, viewer, ougoingFlag);
			}
		};
	}

    protected DefaultGraphicalConnectionEditPart createGraphicalConnectionEditPart(IMFGraphConnectionConfig connConfig) {
        return new DefaultGraphicalConnectionEditPart(connConfig) {
        	protected ConnectionEditPolicy createConnectionEditPolicy() {
        		return new DefaultConnectionEditPolicy() {
        			// Turns off highlighting of connections when the mouse passes over them.
        			public boolean enableHighlightOnMouseOver() {
        				return false;
        			}
        		};
        	}
        	
            // Bendpoints are edited as Manhattan constraints, which matches the parsing in
            // refreshBendpoints.
            protected SelectionHandlesEditPolicy createBendpointEditPolicy(String bendpointsQName) {
                return new ManhattanBendpointEditPolicy(bendpointsQName);
            }
            
            // Parses the stored bendpoint string into a Manhattan constraint. A string that fails
            // to parse leaves the figure's current routing constraint in place instead of clearing
            // it.
            protected void refreshBendpoints(String value) {
                ManhattanConstraint newConstraint = null;
                try {
                    newConstraint = ManhattanConstraint.createManhattanConstraint(value);
                } catch (MFException e) {
                    return;
                }
                getConnectionFigure().setRoutingConstraint(newConstraint);
            }

			public Collection<AbstractFakeConnection> getFakeConnections(IMFElement model, EditPartViewer viewer, boolean ougoingFlag) {
				return BPMGraphEditorEditPartFactory.this.getFakeConnections(model, viewer, ougoingFlag);
			}
        };
    }

    protected Collection<AbstractFakeConnection> getFakeConnections(IMFElement model, EditPartViewer viewer, boolean ougoingFlag) {
        return connectionManager.getConnections(model, ougoingFlag);
    }
    
    protected IMFElement getFakeConnectionOwner(IMFElement model, boolean ougoingFlag) {
        // Exactly one owner is expected; the lookup is a static call on BPMFakeConnectionManager,
        // not on this factory's instance.
        Collection<? extends IMFElement> fakeConnectionOwners = BPMFakeConnectionManager.getFakeConnectionOwners(model, ougoingFlag);
        
        if(fakeConnectionOwners != null && !fakeConnectionOwners.isEmpty()) {
            // A null or empty result returns null silently. Two or more owners are printed, logged
            // as a warning and also yield null; for example, three owners give the message 'Found
            // 3 fake connection owners instead one'.
            int size = fakeConnectionOwners.size();
            if(size == 1) {
                return fakeConnectionOwners.iterator().next();
            }
            
            Exception exc = new Exception("Found "+size+" fake connection owners instead one");
            exc.printStackTrace();
            WRUIStartupPlugin.logException(exc,
                exc.getLocalizedMessage(), "com.cyderex.bpm.ui", IStatus.WARNING);
        }
        return null;
    }

	protected GraphicalEditPart createGraphicalEditPartForModel(Object model) {
    	// Measurement connections are checked before comment connections; every other model gets
    	// null from this method.
    	if (model instanceof MeasurementConnection) {
    		return new MeasurementConnectionEditPart((MeasurementConnection) model) {
    			
    			protected AbstractFakeConnectionFigure createConnectionFigure() {
    				return new BPMMeasurementConnectionFigure() {
    					// Both special figures take their comment XPath from getCommentXPath, so
    					// overriding that method changes both.
    					public String getCommentXPath(IMFRootElement root) {
    						return BPMGraphEditorEditPartFactory.this.getCommentXPath(root);
    					}
    				};
    			}
    		};
    	}
    	
        if (model instanceof CommentConnectionFigure.CommentConnection) {
            return new CommentConnectionEditPart((CommentConnectionFigure.CommentConnection) model) {
                
                protected AbstractFakeConnectionFigure createConnectionFigure() {
                    return new BPMCommentConnectionFigure() {
                        public String getCommentXPath(IMFRootElement root) {
                            return BPMGraphEditorEditPartFactory.this.getCommentXPath(root);
                        }
                    };
                }
            };
        }
        
        return null;
    }
    
    /**
     * Delegates to the shared BPMCommentProvider instance for the XPath of graphical comments in
     * the given root.
     */
    protected String getCommentXPath(IMFRootElement root) {
        return BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
    }
}
