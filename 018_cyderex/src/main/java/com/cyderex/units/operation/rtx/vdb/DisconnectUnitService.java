package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Disconnect unit service, based on {@link AbstractConnectUnitService}.
 * It overrides the connection step so that no connection is created.
 */
public class DisconnectUnitService extends AbstractConnectUnitService {

  /**
   * Everything comes from AbstractConnectUnitService, except doConnect, which is empty, so no
   * connection is created.
   */
  public DisconnectUnitService(String id, RTXManager mgr, Element descr)
      throws RTXException {
    super(id, mgr, descr);
  }

  /**
   * Creates no connection.
   */
  protected void doConnect(List sourceObjects, List targetObjects, Map sessionContext) throws RTXException {
  }
}
