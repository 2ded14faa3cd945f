/*
 * Adapts the generic source-reconnect command to this model: connectors are links (IGenericLink),
 * and a link whose source moves has its code and codeRef attributes set to null.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectSourceCommand;
import com.cyderex.ide.model.IGenericLink;

import org.eclipse.gef.requests.ReconnectRequest;

public abstract class AbstractWebMLReconnectSourceCommand extends AbstractReconnectSourceCommand {

    public AbstractWebMLReconnectSourceCommand(ReconnectRequest request) {
        super(request, "webml");
    }
    
    protected final boolean isConnector(IMFElement imfElement) {
        return (imfElement instanceof IGenericLink);
    }
    
    protected final void updateNewConnector(IMFElement connector) {
        ((MFElement) connector).setAttribute("code", null);
        ((MFElement) connector).setAttribute("codeRef", null);
    }
}
