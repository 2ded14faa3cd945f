/*
 * Subclass of AbstractConnectUnitService that passes its construction arguments straight to the
 * base class and supplies its own doConnect over a role property, source and target lists, and a
 * Hibernate session.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.db.PersistentProperty;

import java.util.List;

import org.dom4j.Element;
import org.hibernate.Session;

public class DisconnectUnitService extends AbstractConnectUnitService {
	/**
	 * @param id
	 * @param mgr
	 * @param descr
	 * @throws RTXException
	 */
	public DisconnectUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
	}

	/**
	 * @see AbstractConnectUnitService#doConnect(PersistentProperty.RoleProperty,
	 *      List, List, Session)
	 */
	protected void doConnect(PersistentProperty.RoleProperty rp, List sourceList, List targetList,
			Session hbSession) throws Throwable {

	}

}
