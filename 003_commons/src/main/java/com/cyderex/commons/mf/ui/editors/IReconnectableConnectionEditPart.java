/*
 * Connection edit part that builds its own commands to reconnect either its source end or its
 * target end from a ReconnectRequest.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

public interface IReconnectableConnectionEditPart extends ConnectionEditPart {

  public Command getReconnectSourceCommand(ReconnectRequest request);

  public Command getReconnectTargetCommand(ReconnectRequest request);

}
