/*
 * Builds one dom4j XML document from the OutEntity and OutRelationship nodes of the unit
 * descriptor and returns it in an XMLDocumentBean. The constructor reads the descriptor once and
 * collects a HibernateService for each non-blank database id those nodes map to. inTransaction
 * uses that set to make sure each of those databases has a DB transaction stored in the operation
 * context. execute exports every entity first and every relationship second, choosing for each
 * node a Selector-based path for volatile data or a Hibernate query path otherwise. Any failure
 * becomes an error result on the bean instead of an exception.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.QueryHelper;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Business implementation of the operation
 */
public class XMLOutUnitService extends AbstractDBService implements RTXOperationUnitService,RTXTransactionAware {

    /**
     * OutEntity descriptor nodes in document order, which is the order their elements appear under
     * the root.
     */
    private List entities;
    private List relationships;
    /**
     * When true, fixed lowercase tag names are used (root, entity, instance, attribute,
     * relationship, "<type>-oid", blob-name) and useNames no longer changes entity tags.
     */
    private boolean oldDocStyle;
    /**
     * Hibernate services for the databases named by the configured nodes. The constructor fills
     * it, and inTransaction reads it to prepare transactions.
     */
    private Set hbServices;

    public XMLOutUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        Element unit = DescriptorHelper.getChild(descr, "XMLOutUnit", true, this);
        entities = unit.selectNodes("OutEntity");
        relationships = unit.selectNodes("OutRelationship");
        // Only the exact string "true" turns old style on, so a missing or differently cased
        // attribute means new style.
        oldDocStyle = "true".equals(unit.valueOf("@oldDocStyle"));
        hbServices = new HashSet();
        ModelService ms = getManager().getModelService();
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
        	// Nodes whose entity id maps to a blank database id add no service, so they get no
        	// transaction from inTransaction.
        	String db = ms.getDatabaseId(((Element)iter.next()).attributeValue("entity"));
        	if (!StringUtils.isBlank(db)) {
        		hbServices.add(HibernateService.get(db, this));
        	}
        }
        for (Iterator iter = relationships.iterator(); iter.hasNext();) {
        	// Relationships are resolved through their rel attribute, and their databases are
        	// added to the same set as the entities' databases.
        	String db = ms.getDatabaseId(((Element)iter.next()).attributeValue("rel"));
        	if (!StringUtils.isBlank(db)) {
        		hbServices.add(HibernateService.get(db, this));
        	}
        }
    }

    /**
     * For each collected service, an existing transaction from an external caller is kept, and
     * only a missing one is created and stored in the operation context. A stored transaction
     * session later makes the persistent exports treat their session as transaction-owned and skip
     * their own commit and close.
     */
    public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
        for (Iterator iter = hbServices.iterator(); iter.hasNext();) {
			HibernateService hbService = (HibernateService) iter.next();
	        // Retrieve the DB transaction when it's set in external calls.
	        DBTransaction tr = locateDBTransaction(hbService, operationContext);
	        if (tr == null) {
	        	createAndStoreDBTransaction(hbService, operationContext);
	        }
		}
    }

	/**
	 * Entities are exported before relationships, and each node is dispatched on its duration
	 * attribute. Both catch blocks route to fail, so callers always receive the bean and must
	 * check its result code.
	 */
	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        XMLDocumentBean bean = new XMLDocumentBean();
        try {
            Document doc = XMLUtils.newDocument();
            // The root tag only changes case with the document style: "root" for old style, "Root"
            // otherwise.
            Element root = doc.addElement(oldDocStyle?"root":"Root"); //$NON-NLS-1$ //$NON-NLS-2$
            for (Iterator iter = entities.iterator(); iter.hasNext();) {
                Element entity = (Element) iter.next();
                // Only the exact value "volatile" selects the in-memory path, and any other or
                // missing duration is exported through Hibernate.
                if ("volatile".equals(entity.valueOf("@duration"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    exportVolatileEntity(root, entity, operationContext, sessionContext);
                } else {
                    exportPersistentEntity(root, entity, operationContext, sessionContext);
                }
            }

            for (Iterator iter = relationships.iterator(); iter.hasNext();) {
                Element rel = (Element) iter.next();
                if ("volatile".equals(rel.valueOf("@duration"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    exportVolatileRelationship(root, rel, operationContext, sessionContext);
                } else {
                    exportPersistentRelationship(root, rel, operationContext, sessionContext);
                }
            }

            // The document is attached only after every node exported without error, so an error
            // result carries no document from this method.
            bean.setXmlDocument(doc);
            bean.setResultCode("success"); //$NON-NLS-1$

            // Serializing the whole document is costly, so it happens only when debug logging is
            // on.
            if (getLog().isDebugEnabled()) {
                logDebug(new StringBuffer("Output document: ").append(SystemUtils.LINE_SEPARATOR).append(XMLUtils.toString(doc)).toString()); //$NON-NLS-1$
            }
        } catch (RTXException e) {
            fail("An exception occurred exporting elements", e, bean); //$NON-NLS-1$
        } catch (Throwable e) {
            fail("An exception occurred exporting elements", e, bean); //$NON-NLS-1$
        }

        return bean;
    }

    /**
     * Reads entity rows through a DataProvider built from the required Query child and writes one
     * instance element per row. A missing or non-numeric MaxResults becomes -1 through
     * NumberUtils.toInt, for example "abc" gives -1.
     */
    protected void exportPersistentEntity(Element root, Element outEntity, Map operationContext, Map sessionContext)  throws RTXException {
        DataProvider dataProvider = new DataProvider(DescriptorHelper.getChild(outEntity, "Query", true, this), this); //$NON-NLS-1$
        int maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(outEntity, "MaxResults", true, this), -1);
        boolean useNames = "true".equals(outEntity.valueOf("@useNames")); //$NON-NLS-1$ //$NON-NLS-2$
        // Returning here happens before any element is added, so an entity skipped by its empty
        // policy leaves no tag at all, unlike the volatile path.
        if (dataProvider.isEmptyPolicyApplicable(operationContext, sessionContext)) {
            return;
        }
        Session hbSession = null;
        boolean inTransaction = false;
        try {
            try {
                ModelService ms = getManager().getModelService();
                HibernateService hbService = dataProvider.getHibernateService();
                // A session bound to a stored transaction is reused and marked inTransaction.
                // Otherwise a session is opened here, and the true flags passed below make this
                // method flush, commit and close it itself.
                hbSession = locateTransactionSession(hbService, operationContext);
                if (hbSession != null) {
                    inTransaction = true;
                } else {
                    hbSession = openSession(hbService, operationContext, sessionContext);
                }
                // Tag choice: old style gives "entity", useNames gives the entity class's short
                // name (for example a class com.acme.Customer gives "Customer"), and otherwise
                // "Entity".
                String tagName = oldDocStyle?"entity":useNames?ClassUtils.getShortClassName(ms.getEntityClass(dataProvider.getEntityId())):"Entity"; //$NON-NLS-1$
                Element entity = root.addElement(tagName);
                entity.addAttribute("id", dataProvider.getEntityId()); //$NON-NLS-1$
                entity.addAttribute("xmlOutEntityName", outEntity.attributeValue("name", "")); //$NON-NLS-1$ //$NON-NLS-2$
                List data = new ArrayList();
                // Each row is a Map written by createEntityInstance with the provider's outputs.
                // The rows are also kept so logOIDs can record what was exported.
                for (Iterator iter = dataProvider.iterate(hbSession, maxResults, operationContext, sessionContext); iter.hasNext();) {
                	Map rowBean = (Map) iter.next();
                    createEntityInstance(entity, rowBean, dataProvider.getOutputs(), useNames, operationContext);
                    data.add(rowBean);
                }
                logOIDs(new StringBuffer("ENTITY=").append(dataProvider.getEntityId()).toString(), data, dataProvider.getEntityId(), operationContext, this); //$NON-NLS-1$
                // The flush sits in the inner try so it runs only after a complete read.
                // commitAndClose sits in the finally, so an owned session is released even when
                // reading fails.
                flushAndClear(hbSession, !inTransaction);
            } finally {
                commitAndClose(hbSession, !inTransaction);
            }
        } catch (Throwable e) {
            // Every failure is logged with the entity id and rethrown as RTXException, which
            // execute turns into the error result.
            logError(new StringBuffer("Unable to extract entity '").append(dataProvider.getEntityId()).append("'").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
            throw new RTXException(e);
        }
    }

    /**
     * Exports a volatile entity by evaluating a Selector in memory, without any Hibernate session.
     * The optional QueryOutput elements become the outputs, so createEntityInstance takes its
     * Element branch here.
     */
    protected void exportVolatileEntity(Element root, Element outEntity, Map operationContext, Map sessionContext)
            throws RTXException {
        String entityId = DescriptorHelper.getAttribute(outEntity, "entity", true, this); //$NON-NLS-1$
        int maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(outEntity, "MaxResults", true, this), -1);
        Selector selector = new Selector(outEntity.element("Selector"), entityId, this); //$NON-NLS-1$
        List queryOutputs = DescriptorHelper.getChildren(outEntity, "QueryOutput", false, this); //$NON-NLS-1$
        boolean useNames = "true".equals(outEntity.valueOf("@useNames")); //$NON-NLS-1$ //$NON-NLS-2$
        ModelService ms = getManager().getModelService();
        String tagName = oldDocStyle?"entity":useNames?ClassUtils.getShortClassName(ms.getEntityClass(entityId)):"Entity"; //$NON-NLS-1$
        // The entity element is added before the empty-policy check, so a skipped volatile entity
        // still appears as an empty element carrying its id and xmlOutEntityName.
        Element entity = root.addElement(tagName);
        entity.addAttribute("id", entityId); //$NON-NLS-1$
        entity.addAttribute("xmlOutEntityName", outEntity.attributeValue("name", "")); //$NON-NLS-1$ //$NON-NLS-2$
        if (selector.isEmptyPolicyApplicable(operationContext, sessionContext)) {
            return;
        }
        try {
        	// maxResults is passed through to the selector with the same -1 default as the
        	// persistent path.
        	List data = selector.evaluate(operationContext, sessionContext, maxResults, this);
            for (Iterator iter = data.iterator(); iter.hasNext();) {
                Object rowBean = iter.next();
                createEntityInstance(entity, rowBean, queryOutputs, useNames, operationContext);
            }
            logOIDs(new StringBuffer("ENTITY=").append(entityId).toString(), data, entityId, operationContext, this); //$NON-NLS-1$

        } catch (Throwable e) {
            logError(new StringBuffer("Unable to extract entity '").append(entityId).append("'").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
            throw new RTXException(e);
        }
    }

    /**
     * Runs the relationship's HQL query and writes one instance per result row, mapping row values
     * to QueryOutput nodes by position. The service is looked up under the database id plus
     * ".hibernate", for example "main" gives "main.hibernate".
     */
    protected void exportPersistentRelationship(Element root, Element outRel, Map operationContext, Map sessionContext) throws RTXException {
        String relId = DescriptorHelper.getAttribute(outRel, "rel", true, this); //$NON-NLS-1$
        String dbId = getManager().getModelService().getDatabaseId(relId);
        RTXManager manager = getManager();
        String serviceKey = new StringBuffer().append(dbId).append(".hibernate").toString(); //$NON-NLS-1$
        HibernateService hbService = (HibernateService) manager.getService(serviceKey, HibernateService.class);
        Element queryElem = DescriptorHelper.getChild(outRel, "Query", true, this); //$NON-NLS-1$
        List queryOutputs = DescriptorHelper.getChildren(outRel, "QueryOutput", false, this); //$NON-NLS-1$
        Session hbSession = null;
        boolean inTransaction = false;
        try {
            try {
                // Session ownership follows the same rule as exportPersistentEntity: a transaction
                // session is reused and left open, and an own session is committed and closed
                // here.
                hbSession = locateTransactionSession(hbService, operationContext);
                if (hbSession != null) {
                    inTransaction = true;
                } else {
                    hbSession = openSession(hbService, operationContext, sessionContext);
                }
                Query query = QueryHelper.expandHQLQuery(queryElem, null, hbSession, operationContext, sessionContext, this);
                // When the query expansion yields no query, the relationship element is still
                // written, but with no instances.
                List queryResult = Collections.EMPTY_LIST;
                if (query != null) {
                    queryResult = query.list();
                }
                ModelService ms = getManager().getModelService();
                String tagName = oldDocStyle?"relationship":"Relationship"; //$NON-NLS-1$
                Element relationship = root.addElement(tagName);
                relationship.addAttribute("id", relId); //$NON-NLS-1$
                relationship.addAttribute("name", ms.getRoleFieldName(relId)); //$NON-NLS-1$
                for (Iterator iter = queryResult.iterator(); iter.hasNext();) {
                    Element instance = relationship.addElement(oldDocStyle?"instance":"Instance"); //$NON-NLS-1$ //$NON-NLS-2$
                    // Row values are read as strings, and value i belongs to QueryOutput i, so the
                    // order of QueryOutput nodes must match the query's select order.
                    String[] values = BeanHelper.asStringArray(iter.next());
                    boolean allValid = true;
                    for (int i = 0; i < queryOutputs.size(); i++) {
                        Element queryOutput = (Element) queryOutputs.get(i);
                        String id = queryOutput.valueOf("@attribute"); //$NON-NLS-1$
                        String type = queryOutput.valueOf("@type"); //$NON-NLS-1$
                        // Old style tags are the type plus "-oid", so "source" gives "source-oid".
                        // New style capitalizes the type, so "source" gives "Source".
                        String tagName1 = oldDocStyle?new StringBuffer().append(type).append("-oid").toString():StringUtils.capitalize(type); //$NON-NLS-1$
                        if (!StringUtils.isBlank(values[i])) {
                            Element oidElem = instance.addElement(tagName1);
                            oidElem.addAttribute("id", id); //$NON-NLS-1$
                            oidElem.addAttribute("name", queryOutput.valueOf("@name")); //$NON-NLS-1$ //$NON-NLS-2$
                            oidElem.addText(values[i]);
                        } else {
                            allValid = false;
                        }
                    }
                    // An instance with any blank value is removed whole. For example, outputs
                    // [source, target] with row ["12", ""] produce no instance, although the
                    // "Source" child was already added.
                    if (!allValid) {
                        relationship.remove(instance);
                    }
                }
                flushAndClear(hbSession, !inTransaction);
            } finally {
                commitAndClose(hbSession, !inTransaction);
            }
        } catch (Throwable e) {
            logError(new StringBuffer("Unable to extract entity '").append(relId).append("'").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
            throw new RTXException(e);
        }
    }

    /**
     * Exports a volatile relationship by taking each object selected from SourceEntity and listing
     * the objects connected to it through relId. The selector is evaluated with -1 because no
     * MaxResults is read for this path.
     */
    protected void exportVolatileRelationship(Element root, Element outRel, Map operationContext, Map sessionContext)
            throws RTXException {
        String relId = DescriptorHelper.getAttribute(outRel, "rel", true, this); //$NON-NLS-1$
        String entityId = DescriptorHelper.getChildValue(outRel, "SourceEntity", true, this); //$NON-NLS-1$
        List queryOutputs = DescriptorHelper.getChildren(outRel, "QueryOutput", false, this); //$NON-NLS-1$
        ModelService ms = getManager().getModelService();
        String tagName = oldDocStyle?"relationship":"Relationship"; //$NON-NLS-1$
        // As with volatile entities, the relationship element exists even when the empty policy
        // applies below.
        Element relationship = root.addElement(tagName);
        relationship.addAttribute("id", relId); //$NON-NLS-1$
        relationship.addAttribute("name", ms.getRoleFieldName(relId)); //$NON-NLS-1$
        Selector selector = new Selector(outRel.element("Selector"), entityId, this); //$NON-NLS-1$
        if (selector.isEmptyPolicyApplicable(operationContext, sessionContext)) {
            return;
        }

        try {
        	List data = selector.evaluate(operationContext, sessionContext, -1, this);
            for (Iterator iter = data.iterator(); iter.hasNext();) {
                Object source = iter.next();
                // A VirtualEntityTable is built for each source object, and getConnectedObjects
                // yields its targets. Each target becomes one instance.
                VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, this);
                Set relObjects = table.getConnectedObjects(source, relId);
                for (Iterator it = relObjects.iterator(); it.hasNext();) {
                    Object target = it.next();
                    Element instance = relationship.addElement(oldDocStyle?"instance":"Instance"); //$NON-NLS-1$ //$NON-NLS-2$
                    for (Iterator sit = queryOutputs.iterator(); sit.hasNext();) {
                        Element queryOutput = (Element) sit.next();
                        String id = queryOutput.valueOf("@attribute"); //$NON-NLS-1$
                        String name = queryOutput.valueOf("@name"); //$NON-NLS-1$
                        String type = queryOutput.valueOf("@type"); //$NON-NLS-1$
                        String tagName1 = oldDocStyle?new StringBuffer().append(type).append("-oid").toString():StringUtils.capitalize(type); //$NON-NLS-1$
                        Element oidElem = instance.addElement(tagName1);
                        oidElem.addAttribute("id", id); //$NON-NLS-1$
                        oidElem.addAttribute("name", name); //$NON-NLS-1$
                        // A QueryOutput of type "source" reads its property from the source
                        // object, and any other type reads it from the target. Values are not
                        // checked for blanks here, so every instance is kept.
                        if ("source".equals(type)) { //$NON-NLS-1$
                            oidElem.addText(BeanHelper.asString(BeanHelper.getBeanProperty(source, name, this)));
                        } else {
                            oidElem.addText(BeanHelper.asString(BeanHelper.getBeanProperty(target, name, this)));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // The error message names the source entity id, not the relationship id.
            logError(new StringBuffer("Unable to extract entity '").append(entityId).append("'").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
            throw new RTXException(e);
        }
    }

    /**
     * Adds one instance element for a row and one child per output, in output order. An output is
     * either a DataProvider.Output from the persistent path or a QueryOutput element from the
     * volatile path, and either way it supplies an attribute id and a property name.
     */
    protected void createEntityInstance(Element entity, Object bean, List queryOutputs, boolean useNames, Map operationContext) throws RTXException {
        ModelService ms = getManager().getModelService();
        Element instance = entity.addElement(oldDocStyle?"instance":"Instance"); //$NON-NLS-1$ //$NON-NLS-2$

        for (int i = 0; i < queryOutputs.size(); i ++) {
            Object obj = queryOutputs.get(i);
            String attr = null;
            String name = null;
            if (obj instanceof DataProvider.Output) {
                attr = ((DataProvider.Output)obj).id;
                name = ((DataProvider.Output)obj).name;
            } else {
                attr = ((Element)obj).attributeValue("id"); //$NON-NLS-1$
                name = ((Element)obj).attributeValue("name"); //$NON-NLS-1$
            }

            // Tag choice: old style gives "attribute", useNames gives the output's name, and
            // otherwise "Attribute".
            String attrTagName = (oldDocStyle)?"attribute":useNames?name:"Attribute"; //$NON-NLS-1$ //$NON-NLS-2$
            Element attribute = instance.addElement(attrTagName);
            attribute.addAttribute("id", attr); //$NON-NLS-1$

            // For blob attributes, the property is read by the model's fieldName rather than the
            // output name. In new style with useNames, the tag is also renamed to that fieldName.
            if ("blob".equals(ms.getAttributeProperty(attr, "type"))) { //$NON-NLS-1$ //$NON-NLS-2$
                name = ms.getAttributeProperty(attr, "fieldName"); //$NON-NLS-1$
                if (!oldDocStyle && useNames) {
                    attribute.setName(name);
                }
                RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(BeanHelper.getBeanProperty(bean, name, this), getManager());
                String blobRefAttr = oldDocStyle?"blob-name":"blob"; //$NON-NLS-1$ //$NON-NLS-2$
                if (blobData != null) {
                    // The operation context is handed to the BLOB before it is rendered or
                    // encoded. The reference goes into a blob or blob-name attribute, and the
                    // content becomes Base64 text.
                    blobData.setTransaction(operationContext);
                    attribute.addAttribute(blobRefAttr, blobData.toString());
                    String base64 = BLOBHelper.toBase64(blobData);
                    if (base64 != null) {
                        attribute.addText(base64);
                    }
                }

            } else {
                String value = BeanHelper.asString(BeanHelper.getBeanProperty(bean, name, this));
                // A null value leaves the attribute element present but empty, so every output
                // always yields a child.
                if (value != null) {
                    attribute.addText(value);
                }
            }
        }
    }

    /**
     * Logs the error and marks the bean as failed. The message is prefixed with the unit id, for
     * example an id of "export1" gives "[export1] An exception occurred exporting elements".
     */
    private void fail(String msg, Throwable t, XMLDocumentBean resultBean) {
        logError(msg, t);
        resultBean.setErrorMessage(new StringBuffer("[").append(getId()).append("] ").append(msg).toString()); //$NON-NLS-1$ //$NON-NLS-2$
        resultBean.setException(t);
        resultBean.setResultCode("error"); //$NON-NLS-1$
    }
    
    /**
     * All descriptor lists and the service set are dropped, so the unit cannot run execute or
     * inTransaction after dispose.
     */
    public void dispose() {
    	hbServices = null;
    	relationships = null;
    	entities = null;
    }

}
