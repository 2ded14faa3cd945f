package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.BendpointConnectionRouter;

/**
 * Router of the MF diagram connections that have no Manhattan layout: straight segments through
 * the connection's bendpoints, as its routing constraint lists them.
 */
class MFBendpointConnectionRouter extends BendpointConnectionRouter {
}
