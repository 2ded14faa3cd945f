package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;

/**
 * Marker interface for connections that can be branched.
 */
public interface BranchableConnection extends Connection {}
