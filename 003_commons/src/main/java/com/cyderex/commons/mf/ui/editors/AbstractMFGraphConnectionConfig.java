/*
 * Base for connection configs that keeps the bendpoints attribute name and resizable flag given at
 * construction, and answers null for every reconnect command, handler and edit policy, so
 * subclasses override only the hooks they support.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

public abstract class AbstractMFGraphConnectionConfig implements IMFGraphConnectionConfig {

  /**
   * Qualified name of the attribute that holds the connection's bendpoints, stored exactly as
   * passed, null included.
   */
  private String bendpointsQName;
  private boolean resizable;

  public AbstractMFGraphConnectionConfig(String bendpointsQName, boolean resizable) {
    this.bendpointsQName = bendpointsQName;
    this.resizable = resizable;
  }

  @Override
  public final String getBendpointsQName() {
    return bendpointsQName;
  }

  @Override
  public final boolean isResizable() {
    return resizable;
  }

  @Override
  public Command getReconnectSourceCommand(ReconnectRequest request) {
    return null;
  }

  @Override
  public Command getReconnectTargetCommand(ReconnectRequest request) {
    return null;
  }

  @Override
  public IMFDirectEditHandler getDirectEditHandler() {
    return null;
  }

  @Override
  public MFLayoutEditPolicy createLayoutEditPolicy() {
    return null;
  }

  @Override
  public EditPolicy createGraphicalNodeEditPolicy() {
    return null;
  }

  @Override
  public IMFDoubleClickHandler getDoubleClickHandler() {
    return null;
  }

}
