/*
 * Empty base class for server responses; subclasses supply the IServerResponse methods.
 */
package com.cyderex.commons.startup.internal.server;

public abstract class AbstractServerResponse implements IServerResponse {

}
