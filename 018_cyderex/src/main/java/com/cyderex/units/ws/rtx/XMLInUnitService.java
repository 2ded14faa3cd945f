/*
 * Imports an XML document taken from the operation's data map into the entity model. Each
 * configured InEntity turns matching instance elements into beans, which are stored through a
 * Hibernate session or kept in a virtual entity table. Each InRelationship then links objects that
 * are found either by the keys gathered during the entity pass or by attribute values in the
 * document. Entities are imported before relationships because execute builds a map from entity id
 * to OID key to key values, and relationship import resolves Source and Target OIDs through that
 * map. Sessions joined from a surrounding transaction and sessions opened locally are told apart
 * by a flag that is passed to every flush, commit, rollback and close call.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xml.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Configured once from the descriptor's XMLInUnit child; the InEntity and InRelationship elements
 * parsed here are reused by every execute call until dispose clears them.
 */
public class XMLInUnitService extends AbstractDBService implements RTXOperationUnitService, RTXTransactionAware {

	private List                 entities;

	private List                 relationships;

	private boolean              oldDocStyle;

	/**
	 * Field initialisers run after super(...) and before the constructor body; the constructor
	 * declares a local ms that shadows this field.
	 */
	private ModelService         ms      = getManager().getModelService();

	/**
	 * Used by updateObject for file-stored BLOBs: allocating, writing, resolving and deleting
	 * files.
	 */
	private RTXBLOBService       blobService = getManager().getBLOBService();

	public XMLInUnitService(String id, RTXManager manager, Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		Element importer = DescriptorHelper.getChild(descriptor, "XMLInUnit", true, this);
		entities = importer.selectNodes("InEntity");
		relationships = importer.selectNodes("InRelationship");
		// Only the exact string "true" enables the old style; a missing attribute yields an empty
		// string and leaves it off.
		oldDocStyle = "true".equals(importer.valueOf("@oldDocStyle"));
		// Collects the HibernateService of every database used by an entity or relationship, so
		// inTransaction can prepare their transactions before execute runs; a blank database id
		// adds nothing.
		hbServices = new HashSet();
		ModelService ms = getManager().getModelService();
		for (Iterator it = entities.iterator(); it.hasNext();) {
			Element importee = (Element) it.next();
			String db = ms.getDatabaseId(importee.attributeValue("entity"));
			if (!StringUtils.isBlank(db)) {
				hbServices.add(getManager().getService(db + ".hibernate", HibernateService.class));
			}
		}
		for (Iterator it = relationships.iterator(); it.hasNext();) {
			Element importee = (Element) it.next();
			String db = ms.getDatabaseId(importee.attributeValue("rel"));
			if (!StringUtils.isBlank(db)) {
				hbServices.add(getManager().getService(db + ".hibernate", HibernateService.class));
			}
		}
	}

	/**
	 * A set, so entities that share a database add one entry as far as the returned service
	 * objects are equal.
	 */
	private Set hbServices;

	@Override
	public void inTransaction(Map db, Map cxt) throws RTXException {
		for (Iterator it = hbServices.iterator(); it.hasNext();) {
			HibernateService hbService = (HibernateService) it.next();
			DBTransaction tr = locateDBTransaction(hbService, db);
			// An existing transaction is reused, so a second call creates no new one.
			if (tr == null) {
				createAndStoreDBTransaction(hbService, db);
			}
		}
	}

	@Override
	public Object execute(Map db, Map cxt) throws RTXException {
		ExtendedOperationUnitBean result = new ExtendedOperationUnitBean();
		try {
			Document doc = (Document) BeanHelper.asObject(db.get(getId() + ".input"));
			// A missing input document is not an error: the unit succeeds with no keys in the
			// result.
			if (doc == null) {
				result.setResultCode("success");
				return result;
			}
			Element root = doc.getRootElement();
			if (root == null) {
				throw new RTXException("Missing document root element");
			}
			// Checked first so the whole document is serialised only when debug logging is on.
			if (getLog().isDebugEnabled()) {
				logDebug("Input document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString(doc));
			}

			// Entity id → (OID key → list of key maps); the local name shadows the descriptor
			// list, which is reached through this.entities below.
			Map entities = new HashMap();

			logDebug("Importing entities");
			for (Iterator it = this.entities.iterator(); it.hasNext();) {
				Element in = (Element) it.next();
				Map keyMap = null;
				// Any @duration other than "volatile", including none, means a persistent import
				// through Hibernate.
				if ("volatile".equals(in.valueOf("@duration"))) {
					keyMap = importVolatileEntity(root, in, db, cxt);
				} else {
					keyMap = importPersistentEntity(root, in, db, cxt);
				}
				fillKeys(result, keyMap);
				// Each non-empty key map is registered under every id returned by
				// getAncestorEntityIdsAndSelf, so a relationship whose Source or Target names an
				// ancestor still finds objects imported for the sub-entity. Example: if that call
				// returns [Party, Customer], the same OID keys land under both ids, and a later
				// entity sharing Party merges its keys into Party's map.
				if (!keyMap.isEmpty()) {
					String entId = in.valueOf("@entity");
					List genList = ms.getAncestorEntityIdsAndSelf(entId);
					for (Iterator git = genList.iterator(); git.hasNext();) {
						Object key = git.next();
						Map currentKeyMap = (Map) entities.get(key);
						if (currentKeyMap != null) {
							currentKeyMap.putAll(keyMap);
						} else {
							// A copy, so a later putAll into one id's map leaves the maps stored
							// under the other ids unchanged.
							entities.put(key, new HashMap(keyMap));
						}
					}
				}
			}

			logDebug("Importing relationships");
			// Relationships run only after all entities, since they resolve Source and Target OIDs
			// through the entities map.
			for (Iterator it = this.relationships.iterator(); it.hasNext();) {
				Element in = (Element) it.next();
				if ("volatile".equals(in.valueOf("@duration"))) {
					importVolatileRelationship(root, in, db, cxt, entities);
				} else {
					importPersistentRelationship(root, in, db, cxt, entities);
				}
			}

			result.setResultCode("success");
		} catch (Throwable t) {
			fail("An exception occurred importing elements", t, result);
		}
		return result;

	}

	/**
	 * Flattens the key maps of every instance into one array per key attribute, stored in the
	 * result as attribute id + "Array". Example: {k1 → [{code=A}], k2 → [{code=B}, {code=C}]}
	 * yields codeArray holding A, B and C, with duplicates kept and in HashMap iteration order of
	 * the OID keys, not document order.
	 */
	private void fillKeys(ExtendedOperationUnitBean result, Map keyMap) {
		MultiMap valuesByKeys = new MultiValueMap();
		for (Iterator instances = keyMap.values().iterator(); instances.hasNext();) {
			List objectKeysList = (List) instances.next();
			for (Iterator it = objectKeysList.iterator(); it.hasNext();) {
				Map objectKeys = (Map) it.next();
				valuesByKeys.putAll(objectKeys);
			}
		}
		for (Iterator attrs = valuesByKeys.keySet().iterator(); attrs.hasNext();) {
			String attrId = (String) attrs.next();
			Collection attrValues = (Collection) valuesByKeys.get(attrId);
			Object[] array = attrValues.toArray();
			result.put(attrId + "Array", array);
		}
	}

	protected Map importPersistentEntity(Element root, Element importer, Map db, Map cxt) throws RTXException {
		Map result = new HashMap();
		// useNames selects elements by the entity's short class name and fields by field name
		// instead of by @id; old-style documents never use names.
		boolean doUseNames = "true".equals(importer.valueOf("@useNames")) && !oldDocStyle;
		// Pipe-separated attribute ids, e.g. "code|type" gives {code, type}; a missing or empty
		// value gives null or an empty array, which turns off matching against stored objects.
		String[] keyFields = StringUtils.split(DescriptorHelper.getChildValue(importer, "KeyAttributes", false, this),
				"|");
		String entity = importer.valueOf("@entity");
		Class importeeClass = ms.getEntityClass(entity);
		// Example: entity "crm.customer" gives "*[@id = 'crm.customer']/Instance" without names,
		// or the short class name followed by "/Instance" with names.
		String xpath = doUseNames ? ClassUtils.getShortClassName(importeeClass) : "*[@id = '" + entity + "']";
		xpath += (oldDocStyle ? "/instance" : "/Instance");
		List nodes = root.selectNodes(xpath);
		logDebug("Found " + nodes.size() + " instance(s) using xpath:" + xpath);
		// Returning before any service lookup means no session is opened for an entity that is
		// absent from the document.
		if (nodes.isEmpty()) {
			return new HashMap();
		}
		String importPolicy = importer.valueOf("@updatePolicy");
		String dbId = getManager().getModelService().getDatabaseId(entity);
		HibernateService hbService = null;
		Session hbSession = null;
		// A session found in the surrounding DBTransaction (see inTransaction) is shared;
		// !sharedSession tells flushAndClear, commit, rollback and close whether this method
		// opened it.
		boolean sharedSession = false;
		Set lobPersisters = new HashSet();
		try {
			hbService = (HibernateService) getManager().getService(dbId + ".hibernate", HibernateService.class);
			hbSession = locateTransactionSession(hbService, db);
			sharedSession = hbSession != null;
			if (hbSession == null) {
				hbSession = openSession(hbService, db, cxt);
			}
			List storedImportees = new ArrayList();
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				Element node = (Element) it.next();
				String key = getOIDKey(importer, node);
				if (!ArrayUtils.isEmpty(keyFields)) {
					Map values = getValues(importer, keyFields, node);
					// A key that matches several stored objects updates all of them and lists all
					// of their key maps under one OID key.
					List requestedImportees = getObjects(hbSession, entity, values);
					if (!requestedImportees.isEmpty()) {
						storedImportees.addAll(requestedImportees);
						List objectKeysList = new ArrayList();
						for (Iterator importees = requestedImportees.iterator(); importees.hasNext();) {
							Object importee = importees.next();
							// "overwrite" makes fields absent from the element become null; any
							// other policy except "noAction" changes only the fields present in
							// the element.
							if (!"noAction".equals(importPolicy)) {
								updateObject(importee, node, importer, "overwrite".equals(importPolicy), true, db,
										hbService, lobPersisters);
								hbSession.update(importee);
								hbSession.flush();
							}
							Map objectKeys = getKeys(importer, importee);
							objectKeysList.add(objectKeys);
						}
						result.put(key, objectKeysList);
						// Skips creation, so a matched instance is not inserted a second time.
						continue;
					}
				}
				// No match, or no KeyAttributes: a new bean gets every Field, and absent ones are
				// set to null.
				Object importee = BeanHelper.newInstance(importeeClass, this);
				storedImportees.add(importee);
				updateObject(importee, node, importer, true, false, db, hbService, lobPersisters);
				// Saved before getKeys reads the key fields, so values assigned during save can
				// appear in the returned key map.
				hbSession.save(importee);
				List objectKeysList = new ArrayList();
				Map objectKeys = getKeys(importer, importee);
				objectKeysList.add(objectKeys);
				result.put(key, objectKeysList);
				hbSession.flush();
			}
			// LOB persisters finish their work only after all instances are saved and flushed,
			// using the same session; their streams are closed in finally whatever the outcome.
			for (Iterator it = lobPersisters.iterator(); it.hasNext();) {
				RTXLobPersister lobPersister = (RTXLobPersister) it.next();
				lobPersister.postUpdateField(hbSession, this);
			}
			logOIDs("ENTITY=" + entity, storedImportees, entity, db, this);
			flushAndClear(hbSession, !sharedSession);
			commit(hbSession, !sharedSession);
		} catch (Throwable t) {
			// Any failure, including one from a LOB persister, is rolled back according to the
			// ownership flag and rethrown with the entity id; execute turns it into an error
			// result.
			rollback(hbSession, !sharedSession);
			throw new RTXException("An exception occurred processing data for '" + entity + "'", t);
		} finally {
			close(hbSession, !sharedSession);
			for (Iterator it = lobPersisters.iterator(); it.hasNext();) {
				((RTXLobPersister) it.next()).closeStreams();
			}
		}
		return result;
	}

	/**
	 * Volatile counterpart that keeps beans in a VirtualEntityTable bound to cxt, with no session,
	 * transaction or LOB persister; matching, update policy and the returned OID key map follow
	 * importPersistentEntity.
	 */
	protected Map importVolatileEntity(Element root, Element importer, Map db, Map cxt) throws RTXException {
		Map result = new HashMap();
		boolean doUseNames = "true".equals(importer.valueOf("@useNames")) && !oldDocStyle;
		// Read from a DeleteAllBefore child element, not an attribute; when its text is "true",
		// every stored virtual instance of the entity is deleted through VirtualEntityHelper
		// before the instances are processed.
		boolean doDeleteAllBefore = "true".equals(importer.valueOf("DeleteAllBefore"));
		String[] keyFields = StringUtils.split(DescriptorHelper.getChildValue(importer, "KeyAttributes", false, this),
				"|");
		String entity = importer.valueOf("@entity");
		String importPolicy = importer.valueOf("@updatePolicy");
		Class importeeClass = ms.getEntityClass(entity);
		String xpath = doUseNames ? ClassUtils.getShortClassName(importeeClass) : "*[@id = '" + entity + "']";
		xpath += (oldDocStyle ? "/instance" : "/Instance");
		List nodes = root.selectNodes(xpath);
		logDebug("Found " + nodes.size() + " instance(s) using xpath:" + xpath);
		VirtualEntityTable vt = new VirtualEntityTable(entity, cxt, this);
		if (doDeleteAllBefore) {
			VirtualEntityHelper veh = new VirtualEntityHelper(this);
			veh.deleteAll(entity, cxt);
		}
		List storedImportees = new ArrayList();
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Element node = (Element) it.next();
			String key = getOIDKey(importer, node);
			if (!ArrayUtils.isEmpty(keyFields)) {
				Map values = getValues(importer, keyFields, node);
				List requestedImportees = getObjects(vt, values);
				if (!requestedImportees.isEmpty()) {
					storedImportees.addAll(requestedImportees);
					List objectKeysList = new ArrayList();
					for (Iterator importees = requestedImportees.iterator(); importees.hasNext();) {
						Object importee = importees.next();
						if (!"noAction".equals(importPolicy)) {
							// Precondition: attributes of volatile entities must not be
							// database-stored BLOBs or CLOBs, since those branches of updateObject
							// use the null service and set passed here.
							updateObject(importee, node, importer, "overwrite".equals(importPolicy), true, db, null, null);
						}
						Map objectKeys = getKeys(importer, importee);
						objectKeysList.add(objectKeys);
						// Put inside the loop, but it stores the same list each time, so the entry
						// ends up holding all matches.
						result.put(key, objectKeysList);
					}
					continue;
				}
			}
			Object importee = BeanHelper.newInstance(importeeClass, this);
			storedImportees.add(importee);
			updateObject(importee, node, importer, true, false, db, null, null);
			// Only new beans are passed to save; matched beans are changed through updateObject
			// without a save call.
			vt.save(importee);
			List objectKeysList = new ArrayList();
			Map objectKeys = getKeys(importer, importee);
			objectKeysList.add(objectKeys);
			result.put(key, objectKeysList);
		}
		logOIDs("ENTITY=" + entity, storedImportees, entity, db, this);
		return result;
	}

	/**
	 * Copies each Field of the descriptor from the instance element onto the bean. With
	 * preserveNulls, a missing element is still processed with a null element; without it the
	 * property keeps its value. keepOldValues skips key fields. Example: an update under any
	 * policy other than "overwrite" with no price element leaves price untouched, whereas
	 * "overwrite" sets it to null.
	 */
	private void updateObject(Object importee, Element node, Element importer, boolean preserveNulls,
			boolean keepOldValues, Map db, HibernateService hbService, Set lobPersisters) throws RTXException {
		// May be null; file changes are then made without a backup or any registration with a
		// transaction.
		FileTransaction ft = BLOBHelper.locateFileTransaction(db);
		boolean doUseNames = "true".equals(importer.valueOf("@useNames")) && !oldDocStyle;
		boolean isVolatileEntity = "volatile".equals(importer.valueOf("@duration"));
		// volatileApplication is an entity-level duration taken from the model, separate from the
		// descriptor's @duration; it is passed on when a virtual BLOB file is registered.
		boolean isApplicationEntity = "volatileApplication".equals(ms.getEntityProperty(importer.valueOf("@entity"),
				"duration"));
		List fields = importer.selectNodes("Field");
		for (Iterator iit = fields.iterator(); iit.hasNext();) {
			Element field = (Element) iit.next();
			if ("true".equals(field.valueOf("@key")) && keepOldValues) {
				continue;
			}
			String attribute = field.valueOf("@attribute");
			// The text of the Field element is the bean property name; @attribute is the model
			// attribute id.
			String fieldName = field.valueOf(".");
			String type = field.valueOf("@type");
			String xpath = doUseNames ? fieldName : "*[@id = '" + attribute + "']";
			Element attributeElement = (Element) node.selectSingleNode(xpath);
			// With preserveNulls, a missing element carries on as null, which clears plain and
			// CLOB values and leads into the null-BLOB handling below.
			if (attributeElement == null && !preserveNulls) {
				continue;
			}
			if ("blob".equalsIgnoreCase(type)) {
				String storageType = ms.getAttributeProperty(attribute, "storageType");
				RTXBLOBData patt = getBLOBData(attributeElement);
				String fieldRef = ms.getBLOBRefFieldName(attribute);

				if (patt != null) {
					patt.setTransaction(db);
				}

				// Database storage: the binary goes through a Hibernate BLOB persister that
				// finishes after the entity loop, and the reference field gets the BLOB name, or
				// null when the element held no BLOB.
				if ("database".equals(storageType)) {
					RTXLobPersister lobPersister = hbService.createBlobPersister();
					lobPersister.updateField(importee, ms.getBLOBBinaryFieldName(attribute), patt, this);
					lobPersisters.add(lobPersister);
					String name = patt != null ? patt.getName() : null;
					BeanHelper.setBeanProperty(importee, fieldRef, name, this);
				} else {
					if (patt != null) {
						// Each import writes to a newly allocated file; for persistent entities
						// inside a file transaction whose attribute updatePolicy is "overwrite",
						// backupFile is called on that file before writing.
						File file = blobService.getNewFile(patt.getName(), attribute);
						if (!isVolatileEntity) {
							if (ft != null && "overwrite".equals(ms.getAttributeProperty(attribute, "updatePolicy"))) {
								ft.backupFile(file);
							}
						}
						blobService.writeBLOB(patt, file);
						// The reference property stores the path relative to the BLOB store, not
						// the absolute file path.
						String blobName = blobService.getRelativePath(file);
						BeanHelper.setBeanProperty(importee, fieldRef, blobName, this);
						// Volatile beans also register the file as virtual and hold the reloaded
						// BLOB data in the field property itself.
						if (isVolatileEntity) {
							BLOBHelper.registerVirtualFile(db, file, isApplicationEntity);
							patt = BLOBHelper.getRTXBLOBData(blobName, getManager());
							BeanHelper.setBeanProperty(importee, fieldName, patt, this);
						}
						if (!isVolatileEntity && ft != null) {
							ft.addAddedFile(blobName);
						}
					} else if ("delete".equals(ms.getAttributeProperty(attribute, "deletePolicy"))) {
						String blobName = BeanHelper.asString(BeanHelper.getBeanProperty(importee, fieldRef, this));
						if (!isVolatileEntity && ft != null) {
							ft.addFileToRemove(blobName);
						} else {
							File f = blobService.getFile(blobName);
							if (f != null && f.exists()) {
								f.delete();
							}
						}
						BeanHelper.setBeanProperty(importee, fieldName, null, this);
					}
				}
			} else if (type.equals("text") && "true".equals(ms.getAttributeProperty(attribute, "clob"))) {
				String value = attributeElement != null ? attributeElement.getText() : null;
				RTXLobPersister lobPersister = hbService.createClobPersister();
				lobPersister.updateField(importee, ms.getCLOBFieldName(attribute), value, this);
				lobPersisters.add(lobPersister);
			} else {
				String value = attributeElement != null ? attributeElement.getText() : null;
				// Example: a type mapped to Integer with text "42" sets 42; an element that is
				// present but empty passes "" to ConvertUtils and is not treated as absent.
				Class fieldClass = BeanHelper.getJavaClass(type);
				Object realValue = value != null ? ConvertUtils.convert(value, fieldClass) : null;
				BeanHelper.setBeanProperty(importee, fieldName, realValue, this);
			}
		}
	}

	/**
	 * Links stored objects for one persistent relationship. Every child of the matching
	 * Relationship element is one link, whose source and target objects are found through OID keys
	 * from the entity pass or through attribute values; the role field is then set on each source
	 * object.
	 */
	protected void importPersistentRelationship(Element root, Element importer, Map db, Map cxt, Map entities)
			throws RTXException {
		String rel = importer.valueOf("@rel");
		String xpath = (oldDocStyle ? "relationship" : "Relationship") + "[@id = '" + rel + "']/*";
		List nodes = root.selectNodes(xpath);
		logDebug("Found " + nodes.size() + " instance(s) using xpath:" + xpath);
		if (nodes.isEmpty()) {
			return;
		}
		String src = DescriptorHelper.getChildValue(importer, "Source", false, this);
		String tgt = DescriptorHelper.getChildValue(importer, "Target", false, this);

		String dbId = getManager().getModelService().getDatabaseId(rel);
		// When direct is not "true", the inverse role is written: source and target lists are
		// swapped below, and the field is set on objects of the Target entity.
		boolean directRelation = "true".equals(DescriptorHelper.getAttribute(importer, "direct", true, this));

		String roleId = directRelation ? rel : ms.getInverseRoleId(rel);
		String inverseRoleId = ms.getInverseRoleId(roleId);
		String fieldName = ms.getRoleFieldName(roleId);
		String inverseFieldName = ms.getRoleFieldName(inverseRoleId);
		// isOneToOne needs maxCard "1" on both roles; maxManyOneRole is true whenever the written
		// role's maxCard is anything but 1, including null.
		boolean isOneToOne = "1".equals(ms.getRoleProperty(roleId, "maxCard"))
				&& "1".equals(ms.getRoleProperty(inverseRoleId, "maxCard"));
		boolean maxManyOneRole = !"1".equalsIgnoreCase(ms.getRoleProperty(roleId, "maxCard"));
		// Null when the entity added no keys in this run, which leads to attribute-based lookup.
		Map importSrcKeys = (Map) entities.get(src);
		Map importTgtKeys = (Map) entities.get(tgt);
		HibernateService hbService = null;
		Session hbSession = null;
		boolean sharedSession = false;
		try {
			hbService = (HibernateService) getManager().getService(dbId + ".hibernate", HibernateService.class);
			hbSession = locateTransactionSession(hbService, db);
			sharedSession = hbSession != null;
			if (hbSession == null) {
				hbSession = openSession(hbService, db, cxt);
			}
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				Element instance = (Element) it.next();
				String srcOIDKey = getOIDKey(instance, true);
				String tgtOIDKey = getOIDKey(instance, false);
				List srcs = new ArrayList();
				List tgts = new ArrayList();
				// OID lookup is used when both a key map and an OID are present; an OID with no
				// entry in the map yields no objects, and attribute values are not tried instead.
				if (importSrcKeys != null && !StringUtils.isBlank(srcOIDKey)) {
					List keyList = (List) importSrcKeys.get(srcOIDKey);
					if (keyList != null) {
						for (int idx = 0, size = keyList.size(); idx < size; idx++) {
							Map keyMap = (Map) keyList.get(idx);
							srcs.addAll(getObjects(hbSession, src, keyMap));
						}
					}
				} else {
					Map keyMap = getValues(instance, true);
					srcs.addAll(getObjects(hbSession, src, keyMap));
				}
				if (importTgtKeys != null && !StringUtils.isBlank(tgtOIDKey)) {
					List keyList = (List) importTgtKeys.get(tgtOIDKey);
					if (keyList != null) {
						for (int idx = 0, size = keyList.size(); idx < size; idx++) {
							Map keyMap = (Map) keyList.get(idx);
							tgts.addAll(getObjects(hbSession, tgt, keyMap));
						}
					}
				} else {
					Map keyMap = getValues(instance, false);
					tgts.addAll(getObjects(hbSession, tgt, keyMap));
				}

				// A link with no match on either side is skipped, logged only at debug level, and
				// does not fail the import.
				if (!srcs.isEmpty() && !tgts.isEmpty()) {
					if (!directRelation) {
						List temp = srcs;
						srcs = tgts;
						tgts = temp;
					}

					for (Iterator srcit = srcs.iterator(); srcit.hasNext();) {
						Object sourceObj = srcit.next();
						// Many-valued role: targets are added to the existing Set; a property that
						// is not a Set, such as null, is left as it is.
						if (maxManyOneRole) {
							Object o = BeanHelper.getBeanProperty(sourceObj, fieldName, this);
							if (o instanceof Set) {
								((Set) o).addAll(tgts);
							}
						} else {
							// Single-valued role: only the first target is used, even if several
							// matched.
							Object targetObj = tgts.get(0);
							// For a direct one-to-one, whichever object currently holds the target
							// through the inverse field has its own link cleared first, so the
							// target is referenced by one source only.
							if (isOneToOne && directRelation) {
								Object brotherObj = BeanHelper.getBeanProperty(targetObj, inverseFieldName, this);
								if (brotherObj != null) {
									BeanHelper.setBeanProperty(brotherObj, fieldName, null, this);
									hbSession.update(brotherObj);
								}
							}

							BeanHelper.setBeanProperty(sourceObj, fieldName, targetObj, this);
						}
						hbSession.update(sourceObj);
					}
					// Flushed after each link; the flag tells flushAndClear whether the session is
					// owned here.
					flushAndClear(hbSession, !sharedSession);
				} else if (getLog().isDebugEnabled()) {
					logDebug("No objects found to connect for '" + rel + "'" + "\n" + XMLUtils.toString(instance));
				}
			}
			// One commit covers every link of this relationship, and any failure goes to rollback
			// with the same ownership flag.
			commit(hbSession, !sharedSession);
		} catch (Throwable t) {
			rollback(hbSession, !sharedSession);
			throw new RTXException("An exception occurred processing data for '" + rel + "'", t);
		} finally {
			close(hbSession, !sharedSession);
		}
	}

	/**
	 * Volatile counterpart: objects are looked up in the virtual tables of Source and Target and
	 * joined through the source table for every source and target pair, with no cardinality,
	 * direction swap or inverse handling. Example: two sources and three targets produce six
	 * connect calls.
	 */
	protected void importVolatileRelationship(Element root, Element importer, Map db, Map cxt, Map entities)
			throws RTXException {
		String rel = importer.valueOf("@rel");
		String xpath = (oldDocStyle ? "relationship" : "Relationship") + "[@id = '" + rel + "']/*";
		List nodes = root.selectNodes(xpath);
		logDebug("Found " + nodes.size() + " instance(s) using xpath:" + xpath);
		if (nodes.isEmpty()) {
			return;
		}
		String src = DescriptorHelper.getChildValue(importer, "Source", false, this);
		String tgt = DescriptorHelper.getChildValue(importer, "Target", false, this);
		Map importSrcKeys = (Map) entities.get(src);
		Map importTgtKeys = (Map) entities.get(tgt);

		// Built once per relationship and reused for every link.
		VirtualEntityTable srcvt = new VirtualEntityTable(src, cxt, this);
		VirtualEntityTable tgtvt = new VirtualEntityTable(tgt, cxt, this);
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Element instance = (Element) it.next();
			String srcOIDKey = getOIDKey(instance, true);
			String tgtOIDKey = getOIDKey(instance, false);
			List srcs = new ArrayList();
			List tgts = new ArrayList();
			if (importSrcKeys != null && !StringUtils.isBlank(srcOIDKey)) {
				List keyList = (List) importSrcKeys.get(srcOIDKey);
				if (keyList != null) {
					for (int idx = 0, size = keyList.size(); idx < size; idx++) {
						Map keyMap = (Map) keyList.get(idx);
						srcs.addAll(getObjects(srcvt, keyMap));
					}
				}
			} else {
				Map keyMap = getValues(instance, true);
				srcs.addAll(getObjects(srcvt, keyMap));
			}
			if (importTgtKeys != null && !StringUtils.isBlank(tgtOIDKey)) {
				List keyList = (List) importTgtKeys.get(tgtOIDKey);
				if (keyList != null) {
					for (int idx = 0, size = keyList.size(); idx < size; idx++) {
						Map keyMap = (Map) keyList.get(idx);
						tgts.addAll(getObjects(tgtvt, keyMap));
					}
				}
			} else {
				Map keyMap = getValues(instance, false);
				tgts.addAll(getObjects(tgtvt, keyMap));
			}

			if (!srcs.isEmpty() && !tgts.isEmpty()) {
				for (Iterator srcit = srcs.iterator(); srcit.hasNext();) {
					Object sourceObj = srcit.next();
					for (Iterator tgtit = tgts.iterator(); tgtit.hasNext();) {
						Object targetObj = tgtit.next();
						srcvt.connect(sourceObj, targetObj, rel);
					}
				}
			} else if (getLog().isDebugEnabled()) {
				logDebug("No objects found to connect for '" + rel + "'" + "\n" + XMLUtils.toString(instance));
			}
		}
	}

	/**
	 * Finds stored objects whose mapped fields equal every key value. Example: keys {code=A,
	 * type=B} build "from <Class> _t where (_t.<codeField> = :code and _t.<typeField> = :type)",
	 * and each value is converted from its string form to the attribute's Java type. Attribute ids
	 * serve as named parameters, so they must be valid HQL identifiers. Empty or null keys return
	 * the shared immutable ListUtils.EMPTY_LIST without a query, so callers must not add to the
	 * result.
	 */
	private List getObjects(Session hbSession, String entity, Map keys) throws RTXException {
		if (keys == null || keys.isEmpty()) {
			return ListUtils.EMPTY_LIST;
		}
		StringBuffer hql = new StringBuffer("from ");
		String alias = "_t";
		String entityClassName = ClassUtils.getShortClassName(ms.getEntityClass(entity));
		hql.append(entityClassName + " " + alias + " where (");
		for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
			String attribute = (String) it.next();
			hql.append(alias + "." + ms.getAttributeFieldName(attribute) + " = :" + attribute);
			if (it.hasNext()) {
				hql.append(" and ");
			}
		}
		hql.append(')');
		Query q = hbSession.createQuery(hql.toString());
		for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
			String attribute = (String) it.next();
			Class fieldClass = BeanHelper.getJavaClass(ms.getAttributeProperty(attribute, "type"));
			Object realValue = ConvertUtils.convert(keys.get(attribute).toString(), fieldClass);
			q.setParameter(attribute, realValue);
		}
		List list = q.list();
		return list != null && !list.isEmpty() ? list : ListUtils.EMPTY_LIST;
	}

	/**
	 * Same match over a virtual table: attribute ids become field names, and values are converted
	 * to the attribute type, with null kept as null.
	 */
	private List getObjects(VirtualEntityTable vt, Map keys) throws RTXException {
		if (keys == null || keys.isEmpty()) {
			return ListUtils.EMPTY_LIST;
		}
		Map byName = new HashMap();
		for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
			String id = (String) it.next();
			Object value = keys.get(id);
			Class fieldClass = BeanHelper.getJavaClass(ms.getAttributeProperty(id, "type"));
			value = value != null ? ConvertUtils.convert(value.toString(), fieldClass) : null;
			byName.put(ms.getAttributeFieldName(id), value);
		}
		List list = vt.findByFields(byName);
		return !list.isEmpty() ? list : ListUtils.EMPTY_LIST;
	}

	/**
	 * Reads the KeyAttributes values of one instance element, keyed by attribute id; a missing
	 * element gives the empty string from XPath string conversion rather than null, so getObjects
	 * still adds a condition for it.
	 */
	private Map getValues(Element importer, String[] keyFields, Element node) throws RTXException {
		boolean doUseNames = "true".equals(importer.valueOf("@useNames")) && !oldDocStyle;
		Map keys = new HashMap();
		for (int i = 0; i < keyFields.length; i++) {
			String id = keyFields[i];
			String fieldName = ms.getAttributeFieldName(id);
			String xpath = doUseNames ? fieldName : "*[@id = '" + id + "']";
			String value = node.valueOf(xpath);
			keys.put(id, value);
		}
		return keys;
	}

	/**
	 * Key map of a bean after import: attribute id → property value for every Field with
	 * key="true". It relies on the Field key flags, not on KeyAttributes, so the two lists can
	 * differ, and relationships later pass these maps to getObjects.
	 */
	private Map getKeys(Element importer, Object importee) throws RTXException {
		Map keys = new HashMap();
		List fields = importer.selectNodes("Field");
		for (Iterator fit = fields.iterator(); fit.hasNext();) {
			Element field = (Element) fit.next();
			if ("true".equals(field.valueOf("@key"))) {
				String key = field.valueOf("@attribute");
				String fieldName = field.valueOf(".");
				Object value = BeanHelper.getBeanProperty(importee, fieldName, this);
				keys.put(key, value);
			}
		}
		return keys;
	}

	/**
	 * Builds the string a relationship uses to refer to this instance: the non-blank key values,
	 * sorted case-insensitively and joined with "|". Example: "b" and "A" give "A|b". Instances
	 * with equal key values get the same OID key, and the later entry replaces the earlier one in
	 * the result; with no key values, the node's hashCode string is used instead.
	 */
	private String getOIDKey(Element importer, Element node) {
		boolean doUseNames = "true".equals(importer.valueOf("@useNames")) && !oldDocStyle;
		List importeeKeys = new ArrayList();
		List fields = importer.selectNodes("Field");
		for (Iterator fit = fields.iterator(); fit.hasNext();) {
			Element field = (Element) fit.next();
			if (!"true".equals(field.valueOf("@key"))) {
				continue;
			}
			String id = field.valueOf("@attribute");
			String xpath = doUseNames ? field.valueOf(".") : "*[@id = '" + id + "']";
			String value = node.valueOf(xpath);
			if (!StringUtils.isBlank(value)) {
				importeeKeys.add(value);
			}
		}
		Collections.sort(importeeKeys, String.CASE_INSENSITIVE_ORDER);
		if (importeeKeys.isEmpty()) {
			importeeKeys.add(Integer.toString(node.hashCode()));
		}
		return StringUtils.join(importeeKeys, "|");
	}

	/**
	 * Relationship side of the same scheme: the texts of all Source (or Target) children, sorted
	 * and joined the same way, so "b" and "A" again give "A|b"; no children gives an empty string,
	 * which callers treat as absent.
	 */
	private String getOIDKey(Element relRoot, boolean src) {
		String basexpath = oldDocStyle ? src ? "source-oid" : "target-oid" : src ? "Source" : "Target";
		List oidKey = new ArrayList();
		for (Iterator it = relRoot.selectNodes(basexpath).iterator(); it.hasNext();) {
			Element oid = (Element) it.next();
			String id = oid.valueOf(".");
			oidKey.add(id);
		}
		Collections.sort(oidKey, String.CASE_INSENSITIVE_ORDER);
		return StringUtils.join(oidKey, "|");
	}

	private Map getValues(Element relRoot, boolean src) throws RTXException {
		Map keys = new HashMap();
		String basexpath = oldDocStyle ? src ? "source-attribute" : "target-attribute"
				: src ? "SourceAttribute" : "TargetAttribute";
		for (Iterator it = relRoot.selectNodes(basexpath).iterator(); it.hasNext();) {
			Element oid = (Element) it.next();
			String id = oid.valueOf("@id");
			if (StringUtils.isBlank(id)) {
				throw new RTXException("Attribute 'id' is mandatory for " + oid.getName());
			}
			String value = oid.getText();
			keys.put(id, value);
		}
		return keys;
	}

	/**
	 * Null when the element is absent or has no blob reference. An element with no text refers to
	 * an existing BLOB by that name; otherwise its text is decoded by BLOBHelper.getBytes into an
	 * in-memory BLOB named from the reference.
	 */
	private RTXBLOBData getBLOBData(Element instance) throws RTXException {
		if (instance == null) {
			return null;
		}
		String blobRef = instance.valueOf("@" + (oldDocStyle ? "blob-name" : "blob"));
		if (StringUtils.isBlank(blobRef)) {
			return null;
		} else {
			if (StringUtils.isBlank(instance.getText())) {
				return BLOBHelper.getRTXBLOBData(blobRef, getManager());
			} else {
				return new ByteArrayBLOBData(BLOBHelper.getBLOBName(blobRef), BLOBHelper.getBytes(instance.getText()));
			}
		}
	}

	/**
	 * Records the failure in the result rather than throwing; the message is prefixed with the
	 * unit id in brackets.
	 */
	private void fail(String msg, Throwable t, ExtendedOperationUnitBean result) {
		logError(msg, t);
		result.setErrorMessage("[" + getId() + "] " + msg);
		result.setException(t);
		result.setResultCode("error");
	}

	@Override
	public void dispose() {
		hbServices = null;
		this.relationships = null;
		this.entities = null;
	}

}
