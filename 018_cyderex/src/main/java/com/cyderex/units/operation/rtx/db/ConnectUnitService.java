package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.db.PersistentProperty;

import java.util.List;

import org.dom4j.Element;
import org.hibernate.Session;

/**
 * RTXService delegato agli aspetti operativi dell'operazione di connect di
 * tutte le istanze estratte da un dataprovider sulle istanze estratte da un
 * altro dataprovider.
 */
public class ConnectUnitService extends AbstractConnectUnitService {

	/**
	 * Costruisce un'istanza del servizio.
	 * 
	 * @param id
	 *            l'identificativo dell'istanza del servizio.
	 * @param mgr
	 *            l'istanza di {@link RTXManager}.
	 * @param descr
	 *            l'elemento DOM di descrizione prodotto in fase di
	 *            compilazione.
	 * @throws RTXException
	 */
	public ConnectUnitService(String id, RTXManager mgr, Element descr) throws RTXException {		
		// The base constructor does all descriptor validation. Because doDisconnect is empty here,
		// execute only adds links and never removes existing ones, even when a DisconnectTarget is
		// configured.
		super(id, mgr, descr);
	}

	/**
	 * Implementazione di {@link AbstractConnectUnitService#doDisconnect(com.cyderex.rtx.db.PersistentProperty.RoleProperty, List, List, Session)}:
	 * la connect non effettua alcuna disconnessione.
	 */
	protected void doDisconnect(PersistentProperty.RoleProperty roleProperty, List sourceObjects, 
			List targetObjects, Session hbSession) throws Throwable {
	}
}
