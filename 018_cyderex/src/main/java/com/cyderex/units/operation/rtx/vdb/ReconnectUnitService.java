package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/**
 * Reconnect unit service. It uses the behaviour of
 * {@link AbstractConnectUnitService} unchanged.
 */
public class ReconnectUnitService extends AbstractConnectUnitService {

  /**
   * Adds nothing to AbstractConnectUnitService; the descriptor is handed to its constructor
   * unchanged.
   */
  public ReconnectUnitService(String id, RTXManager mgr, Element descr)
      throws RTXException {
    super(id, mgr, descr);
  }
}
