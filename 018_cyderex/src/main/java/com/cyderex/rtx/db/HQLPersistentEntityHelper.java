/*
 * Each public method turns its lists of key rows into loaded objects with load, then hands them to
 * the matching PersistentEntityHelper method. connect and disconnect load the source and target
 * keys separately, each for its own entity.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * The {@link PersistentEntityHelper} for operations that get the key values of the objects
 * (rows of key attribute values, in key attribute order) instead of the objects: the objects
 * are loaded by key, at most "max in cardinality" keys per round.
 */
public class HQLPersistentEntityHelper extends PersistentEntityHelper {

	private int maxInCardinality = -1;

	public HQLPersistentEntityHelper(RTXService service) {
		super(service);
	}

	/** @param maxInCardinality the most keys per round; -1 for no limit */
	public void setMaxInCardinality(int maxInCardinality) {
		this.maxInCardinality = maxInCardinality;
	}

	private List load(String entityId, List keyRows, Session session) throws RTXException {
		List result = new ArrayList();
		// Example: 2500 key rows with maxInCardinality 1000 load in rounds of 1000, 1000 and 500;
		// with -1 there is one round of 2500; an empty list runs no round and gives an empty
		// result.
		int step = maxInCardinality > 0 ? maxInCardinality : Math.max(keyRows.size(), 1);
		for (int i = 0; i < keyRows.size(); i += step) {
			// Each round works on a subList view of the caller's list, and results are appended in
			// round order.
			result.addAll(loadByKeys(entityId, keyRows.subList(i, Math.min(keyRows.size(), i + step)), session));
		}
		return result;
	}

	public void deleteObjects(String entityId, List keyValues, Session session, Map context) throws RTXException {
		List objects = load(entityId, keyValues, session);
		super.deleteObjects(entityId, objects, session, context);
	}

	public void modifyObjects(String entityId, List keyValues, PersistentProperty[] properties, Map context,
			Session session) throws RTXException {
		super.modifyObjects(entityId, load(entityId, keyValues, session), properties, context, session);
	}

	public void connect(PersistentProperty.RoleProperty role, List sourceKeys, List targetKeys, Session session)
			throws RTXException {
		super.connect(role, load(role.sourceEntityId, sourceKeys, session), load(role.targetEntityId, targetKeys, session),
				session);
	}

	public void disconnect(PersistentProperty.RoleProperty role, List sourceKeys, List targetKeys, Session session)
			throws RTXException {
		super.disconnect(role, load(role.sourceEntityId, sourceKeys, session),
				load(role.targetEntityId, targetKeys, session), session);
	}
}
