package com.cyderex.commons.startup.internal.server;

/**
 * Marker interface
 */
public interface IRequestCode {

}
