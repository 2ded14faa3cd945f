/*
 * Creates entity records in a database from request parameters held in a context map. Binary
 * attachments are stored either in the database through LOB persisters or as files through the
 * BLOB service. The constructor reads the descriptor's Field and Association elements once and
 * gathers every context key they read into parameters. execute then joins an open Hibernate
 * session or opens its own, and builds objects with createObject, either once or once per row
 * through bulkCreateObjects. createObject fills the blobOutput map and blobPersisterSet that
 * execute owns; execute runs each persister's postUpdateField before flushing and closes their
 * streams in finally.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.units.operation.rtx.beans.DescriptorBeans;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

public class CreateUnitService extends AbstractDBService implements
		RTXOperationUnitService, RTXTransactionAware {
	private HibernateService hbService;
	private Class entityClass;
	/**
	 * Every context key this unit reads, so bulk mode can split each of them per row; blob fields
	 * add a companion key ending in "_name".
	 */
	protected Set parameters;
	private List fields;
	private List associations;
	private boolean bulk;
	private String entityId;
	private List keyAttributeIds;
	private boolean skipBlankRecords;

	public CreateUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		ModelService model = mgr.getModelService();
		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		hbService = HibernateService.get(getManager().getModelService()
				.getDatabaseId(entityId), this);
		// Only the exact text "true" enables bulk insert or blank skipping; an absent element
		// yields an empty string and leaves the flag false.
		bulk = "true".equals(descr.valueOf("BulkInsert"));
		skipBlankRecords = "true".equals(descr.valueOf("SkipBlankRecords"));

		entityClass = model.getEntityClass(entityId);
		keyAttributeIds = model.getKeyAttributeIds(entityId);
		parameters = new HashSet();
		fields = new ArrayList();
		for (Iterator it = descr.selectNodes("Field").iterator(); it.hasNext();) {
			DescriptorBeans.AttributeDescr fd = new DescriptorBeans.AttributeDescr(
					(Element) it.next(), model);
			fields.add(fd);
			parameters.add(fd.parameter);
			if (fd.blob) {
				parameters.add(new StringBuffer(String.valueOf(fd.parameter))
						.append("_name").toString());
			}
		}
		associations = new ArrayList();
		for (Iterator it = descr.selectNodes("Association").iterator(); it
				.hasNext();) {
			DescriptorBeans.RelationshipDescr ad = new DescriptorBeans.RelationshipDescr(
					(Element) it.next(), model);
			associations.add(ad);
			// Association query inputs are registered as parameters too, so in bulk mode each row
			// looks up its own associated object.
			for (Iterator it2 = ad.queryInputs.iterator(); it2.hasNext();) {
				DescriptorBeans.QueryInput qi = (DescriptorBeans.QueryInput) it2
						.next();
				parameters.add(qi.parameter);
			}
		}
	}

	/**
	 * Each transaction is created only when none is found in the context, so units sharing one
	 * context join the same database and file transactions.
	 */
	public void inTransaction(Map context, Map settings) throws RTXException {
		DBTransaction dbt = locateDBTransaction(hbService, context);
		if (dbt == null) {
			createAndStoreDBTransaction(hbService, context);
		}

		FileTransaction ft = BLOBHelper.locateFileTransaction(context);
		if (ft == null) {
			BLOBHelper.createAndStoreFileTransaction(context, this
					.getManager());
		}
	}

	public Object execute(Map context, Map settings) throws RTXException {
		// txExisted is true when the session came from an enclosing transaction; the flag handed
		// to flush, commit, rollback and close is true only when this call opened the session
		// itself.
		boolean txExisted = false;
		org.hibernate.Session s = null;
		Set blobPersisterSet = new HashSet();
		try {
			try {
				s = locateTransactionSession(hbService, context);
				if (s != null)
					txExisted = true;
				else {
					s = openSession(hbService, context, settings);
				}

				// A MultiValueMap appends on put instead of replacing, so each created object adds
				// one value per attribute key; these are turned into arrays below.
				Map blobOutput = new MultiValueMap();
				List entities = new ArrayList();
				if (bulk) {
					entities.addAll(bulkCreateObjects(s, context, blobOutput,
							blobPersisterSet));
				} else {
					Object e = createObject(s, context, blobOutput,
							blobPersisterSet);
					if (e != null) {
						entities.add(e);
					}
				}
				logOIDs("", entities, entityId, context, this);

				// LOB persisters collected while objects were built are completed only after every
				// object has been saved, and before the final flush.
				for (Iterator it = blobPersisterSet.iterator(); it.hasNext();) {
					RTXLobPersister lobper = (RTXLobPersister) it.next();
					lobper.postUpdateField(s, this);
				}
				flushAndClear(s, !txExisted);

				ExtendedOperationUnitBean out = new ExtendedOperationUnitBean();

				// Each field's raw input is echoed back as "<attrId>Array", expanded so a single
				// value is repeated once per created entity.
				for (Iterator it2 = fields.iterator(); it2.hasNext();) {

					DescriptorBeans.AttributeDescr fd = (DescriptorBeans.AttributeDescr) it2
							.next();
					out.put(new StringBuffer()
							.append(fd.attrId).append("Array")
							.toString(), computeOutputValue(context
							.get(fd.parameter), entities.size()));
				}
				for (Iterator it2 = blobOutput.keySet().iterator(); it2
						.hasNext();) {
					String attrId = (String) it2.next();
					out.put(new StringBuffer()
							.append(attrId).append("Array").toString(), ((Collection) blobOutput
							.get(attrId)).toArray());
				}
				commit(s, !txExisted);
				return out;
			} catch (Throwable t) {
				rollback(s, !txExisted);
				logError("Could not execute service", t);
				return new ExtendedOperationUnitBean(false);
			}
		} finally {
			close(s, !txExisted);
			// Persister streams are closed on both the success and failure paths.
			for (Iterator it = blobPersisterSet.iterator(); it.hasNext();) {
				RTXLobPersister lobper = (RTXLobPersister) it.next();
				lobper.closeStreams();
			}
		}
	}

	/**
	 * Expands a single input value into an array holding one copy per created
	 * object; multi-valued inputs are returned unchanged.
	 */
	private static Object computeOutputValue(Object object, int count) {
		if (object == null) {
			return object;
		}
		if (count == 1) {
			return object;
		}

		// With count 3, an input of {"a"} becomes {"a","a","a"}, {"a","b"} is returned unchanged,
		// and an empty array gives null.
		if (object.getClass().isArray()) {
			if (((Object[]) object).length == 0) {
				return null;
			}
			if (((Object[]) object).length > 1) {
				return object;
			}
			object = ((Object[]) object)[0];
		}
		Object[] outputs = new Object[count];
		for (int i = 0; i < outputs.length; i++) {
			outputs[i] = object;
		}
		return outputs;
	}

	/**
	 * The row count is the length of the array inputs longer than one, which must all agree.
	 * Single-element arrays and plain values count as one row, and empty arrays are ignored. With
	 * lengths 1, 3 and a plain value, lines is 3; a further length 2 throws. With no parameters,
	 * or only empty arrays, no object is created.
	 */
	protected List bulkCreateObjects(Session s, Map context, Map blobOutput,
			Set blobPersisterSet) throws RTXException {
		int lines = 0;
		for (Iterator it = parameters.iterator(); it.hasNext();) {
			String pp = (String) it.next();
			Object val = context.get(pp);
			if (val != null && val.getClass().isArray()) {
				int ll = Array.getLength(val);
				if (ll == 1) {
					lines = Math.max(lines, 1);
				} else if (ll == 0 || lines > 1) {
					if (ll != 0 && ll != lines) {
						throw new RTXException("Lengths of input arrays differ");
					}
				} else {
					lines = ll;
				}
			} else {
				if (lines == 0) {
					lines = 1;
				}
			}
		}

		List entities = new ArrayList();

		// Each row gets a fresh map: longer arrays give their i-th element, single-element arrays
		// repeat element 0, empty arrays leave the key absent, and plain values are copied as they
		// are.
		for (int i = 0; i < lines; i++) {
			Map ctx = new HashMap();
			for (Iterator it = parameters.iterator(); it.hasNext();) {
				String pp = (String) it.next();
				Object val = context.get(pp);
				if (val != null && val.getClass().isArray()) {
					int ll = Array.getLength(val);
					if (ll > 1) {
						ctx.put(pp, Array.get(val, i));
					} else if (ll == 1) {
						ctx.put(pp, Array.get(val, 0));
					}
				} else {
					ctx.put(pp, val);
				}
			}
			Object obj = createObject(s, ctx, blobOutput, blobPersisterSet);
			if (obj != null)
				entities.add(obj);
		}
		return entities;
	}

	/**
	 * Builds one entity from the context, sets its fields and associations, saves it, and records
	 * the blob and key values in blobOutput. Returns null when skipBlankRecords is set and no
	 * notBlank field received a non-empty value.
	 */
	protected Object createObject(Session s, Map context, Map blobOutput,
			Set blobPersisterSet) throws RTXException {
		ModelService model = this.getManager().getModelService();

		FileTransaction ft = BLOBHelper.locateFileTransaction(context);
		RTXBLOBService blobService = getManager().getBLOBService();
		Object obj = BeanHelper.newInstance(entityClass, this);
		// Fields without notBlank never clear this flag, so a record filled only through them
		// still counts as blank.
		boolean emptyLine = true;
		for (Iterator it = fields.iterator(); it.hasNext();) {
			DescriptorBeans.AttributeDescr fd = (DescriptorBeans.AttributeDescr) it
					.next();
			Object val = BeanHelper.asObject(context.get(fd.parameter));
			// A null input skips the field entirely, leaving the bean's default value in place.
			if (val == null) {
				continue;
			}
			String fieldName;
			if (fd.blob) {
				RTXBLOBData d = BLOBHelper.getRTXBLOBData(val, getManager());
				if (BLOBHelper.isEmpty(d)) {
					continue;
				}

				d.setTransaction(context);

				String locType = model.getAttributeProperty(fd.attrId,
						"storageType");
				fieldName = model.getBLOBRefFieldName(fd.attrId);
				String name = StringUtils.defaultIfEmpty(BLOBHelper
						.getBLOBName(context.get(new StringBuffer().append(
								fd.parameter).append("_name").toString())), d
						.getName());

				// "database" storage hands the bytes to a persister and stores the name in the
				// reference field. Any other storage type writes a new file and stores its
				// relative path instead.
				if ("database".equals(locType)) {
					RTXLobPersister blobPersister = hbService
							.createBlobPersister();

					blobPersister.updateField(obj, model
							.getBLOBBinaryFieldName(fd.attrId), d, this);
					blobPersisterSet.add(blobPersister);
					BeanHelper.setBeanProperty(obj, fieldName, name, this);
				} else {
					File file = blobService.getNewFile(name, fd.attrId);
					// With a file transaction and the "overwrite" update policy, the target file
					// is backed up before writing, and the written path is then registered with
					// the transaction.
					if (ft != null
							&& "overwrite".equals(model.getAttributeProperty(
									fd.attrId, "updatePolicy"))) {
						ft.backupFile(file);
					}
					blobService.writeBLOB(d, file);
					String absPath = blobService.getRelativePath(file);
					BeanHelper.setBeanProperty(obj, fieldName, absPath, this);
					if (ft != null) {
						ft.addAddedFile(absPath);
					}
				}
				if(fd.notBlank){
					emptyLine = false;
				}
			} else if (fd.type.equals("text") && fd.clob) {
				RTXLobPersister clobPersister = hbService.createClobPersister();

				clobPersister
						.updateField(obj, model.getCLOBFieldName(fd.attrId),
								val, this);
				blobPersisterSet.add(clobPersister);
				if(!BeanHelper.isNullOrEmptyString(val) && fd.notBlank){
					emptyLine = false;
				}
			} else {
				String sval = BeanHelper.asString(val);
				// Password values are encrypted with the attribute's configured algorithm before
				// conversion; a blank name, or a lookup that yields null, leaves the plain value.
				if (fd.type.equals("password")) {
					String algoName = model.getAttributeProperty(fd.attrId,
							"cryptAlgorithm");
					if (!StringUtils.isBlank(algoName)) {
						CryptAlgorithm algo = CryptHelper
								.getCryptAlgorithm(algoName);
						if (algo != null) {
							sval = algo.encrypt(sval);
						}
					}
				}
				// The string is converted to the field's Java class with ConvertUtils before being
				// set on the bean.
				Object dval = ConvertUtils.convert(sval, fd.javaClass);
				BeanHelper.setBeanProperty(obj, fd.name, dval, this);
				if(!BeanHelper.isNullOrEmptyString(dval) && fd.notBlank){
					emptyLine = false;
				}				
			}
		}
		if(emptyLine && skipBlankRecords){
			return null;
		}
		

		Set relations = new HashSet();
		for (Iterator it = associations.iterator(); it.hasNext();) {
			DescriptorBeans.RelationshipDescr ad = (DescriptorBeans.RelationshipDescr) it
					.next();

			Map params = new HashMap();
			boolean ok = true;

			// Every query input must resolve to a non-null string. The first missing one skips
			// this association, and the object is saved without it.
			for (Iterator it2 = ad.queryInputs.iterator(); it2.hasNext();) {
				DescriptorBeans.QueryInput qi = (DescriptorBeans.QueryInput) it2
						.next();
				String str = BeanHelper.asString(context.get(qi.parameter));
				if (str == null) {
					ok = false;
					break;
				}
				Object paramValue = ConvertUtils.convert(str, qi.javaClass);
				params.put(qi.id, paramValue);
				this.logDebug(new StringBuffer("Setting parameter ").append(
						qi.id).append("=").append(paramValue).toString());
			}
			if (ok) {
				Query hquery = s.createQuery(ad.queryString);
				for (Iterator it2 = params.entrySet().iterator(); it2.hasNext();) {
					Map.Entry el = (Map.Entry) it2.next();
					hquery.setParameter((String) el.getKey(), el.getValue());
				}
				// uniqueResult gives null when nothing matches, and Hibernate throws if several
				// rows match.
				Object assocObj = hquery.uniqueResult();
				if (this.getLog().isDebugEnabled()) {
					this.logDebug(new StringBuffer(
							"Retrieved object: ").append(assocObj).toString());
				}
				if (assocObj != null) {
					if (ad.isDirect) {
						// For a one-to-one link, whatever object already points at the target has
						// that reference cleared and updated, so the target ends up linked only to
						// the new object.
						if (ad.isOneToOne) {
							String bName = ad.inverseName;
							Object bro = BeanHelper.getBeanProperty(assocObj, bName,
									this);
							if (bro != null) {
								BeanHelper.setBeanProperty(bro, ad.name, null, this);
								s.update(bro);
							}
						}
						BeanHelper.setBeanProperty(obj, ad.name, assocObj, this);
					} else {
						// For the inverse side, the associated object must reference the new one,
						// so the pair is kept and applied after the save.
						relations.add(new Pair(assocObj, ad.inverseName));
					}
				}
			}
		}
		
		
		// The new object is saved and flushed before the deferred inverse links are set to point
		// at it.
		s.save(obj);
		s.flush();
		if (!relations.isEmpty()) {
			for (Iterator it = relations.iterator(); it.hasNext();) {
				Pair entry = (Pair) it.next();
				BeanHelper
						.setBeanProperty(entry.first, (String) entry.second,
								obj, this);
				s.update(entry.first);
			}
			s.flush();
		}
		// Clearing detaches every loaded object, so later changes to obj are not tracked by this
		// session.
		s.clear();
		BeanHelper.updateBLOBData(entityId, obj, this);

		for (Iterator it2 = fields.iterator(); it2.hasNext();) {
			DescriptorBeans.AttributeDescr fd = (DescriptorBeans.AttributeDescr) it2
					.next();
			// blobOutput collects the stored blob reference of each blob field and the value of
			// each key attribute; execute turns these into "<attrId>Array" outputs.
			if (fd.blob) {
				blobOutput.put(fd.attrId, BeanHelper.getBeanProperty(obj,
						fd.name, this));
			}
		}
		for (int i = 0; i < keyAttributeIds.size(); i++) {
			String attrId = (String) keyAttributeIds.get(i);
			String fname = model.getAttributeFieldName(attrId);
			blobOutput.put(attrId, BeanHelper.getBeanProperty(obj, fname, this));
		}
		return obj;
	}

	/**
	 * Holds nothing that needs releasing; sessions and streams are closed within each execute
	 * call.
	 */
	public void dispose() {

	}

}
