/*
 * Rebuilds full-text indices from the database, one per Index element of the descriptor.
 * buildIndices picks the elements to rebuild from the request parameter. buildIndex then reads
 * every instance of the element's entity through a plain Hibernate session and turns each instance
 * into one Lucene document. The model service supplies the entity's class name, key attributes,
 * field names and database.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Builds Lucene full-text indices of entity instances (service "_luceneIndexer"):
 *
 * <pre>
 * &lt;LuceneIndexer directory="WEB-INF/index"&gt;
 *   &lt;Index id="products" entity="ent1" attributes="att1 att2"/&gt;
 * &lt;/LuceneIndexer&gt;
 * </pre>
 *
 * Each index is rebuilt from scratch in &lt;directory&gt;/&lt;index id&gt; (a relative directory
 * is under the work directory): one document per instance, with the entity id ("_entity") and
 * the key attributes stored as exact terms, and the listed attributes (default: all) stored and
 * analysed as text, each field named by its attribute id. The request parameter "index" names
 * the indices to build; without it all are built.
 */
public class LuceneIndexerService extends AbstractService {

	public LuceneIndexerService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	public void buildIndices(Map params) throws RTXException {
		// The parameter may be a String[], used as given, or any single value, taken by its string
		// form; null params or no value select all indices.
		Object selected = params == null ? null : params.get("index");
		String[] names = selected instanceof String[] ? (String[]) selected
				: selected == null ? null : new String[] { selected.toString() };
		for (Iterator it = getDescriptor().elements("Index").iterator(); it.hasNext();) {
			Element index = (Element) it.next();
			// ArrayUtils.isEmpty is true for null and for an empty array, so both cases build
			// every index.
			if (ArrayUtils.isEmpty(names) || ArrayUtils.contains(names, index.attributeValue("id"))) {
				buildIndex(index);
			}
		}
	}

	private void buildIndex(Element index) throws RTXException {
		ModelService ms = getManager().getModelService();
		String entityId = index.attributeValue("entity");
		// A missing attributes value becomes an empty array and falls back to all attributes of
		// the entity.
		String[] attributes = StringUtils.split(StringUtils.defaultString(index.attributeValue("attributes")));
		List attributeIds = attributes.length > 0 ? java.util.Arrays.asList(attributes) : ms.getAttributeIds(entityId);
		List keyIds = ms.getKeyAttributeIds(entityId);
		// For example, directory "idx" with index id "products" gives <work
		// directory>/idx/products.
		File dir = new File(StringUtils.defaultIfEmpty(getDescriptor().attributeValue("directory"), "WEB-INF/index"));
		if (!dir.isAbsolute()) {
			dir = new File(getManager().getWorkDirectory(), dir.getPath());
		}
		dir = new File(dir, index.attributeValue("id"));
		logDebug("Building the Lucene index " + dir);
		HibernateService hb = HibernateService.get(ms.getDatabaseId(entityId), this);
		// Opened straight from the factory, outside any context transaction, and closed in the
		// finally block.
		Session session = hb.getSessionFactory().openSession();
		IndexWriter writer = null;
		try {
			dir.mkdirs();
			IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
			// CREATE discards any existing index in the directory, which is how each build starts
			// from scratch.
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			writer = new IndexWriter(FSDirectory.open(dir.toPath()), config);
			// One HQL query runs over the entity's class, and every row becomes one document.
			for (Iterator rows = session.createQuery("from " + ms.getEntityClassName(entityId)).iterate(); rows.hasNext();) {
				Object bean = rows.next();
				Document doc = new Document();
				doc.add(new StringField("_entity", entityId, Field.Store.YES));
				for (Iterator k = keyIds.iterator(); k.hasNext();) {
					String keyId = (String) k.next();
					Object v = PropertyUtils.getProperty(bean, ms.getAttributeFieldName(keyId));
					// A null value adds no field, so a document may lack some attribute fields.
					if (v != null) {
						doc.add(new StringField(keyId, v.toString(), Field.Store.YES));
					}
				}
				for (Iterator a = attributeIds.iterator(); a.hasNext();) {
					String attId = (String) a.next();
					// Keys were already added as exact terms, so they are not indexed again as
					// text.
					if (keyIds.contains(attId)) {
						continue;
					}
					Object v = PropertyUtils.getProperty(bean, ms.getAttributeFieldName(attId));
					if (v != null) {
						doc.add(new TextField(attId, v.toString(), Field.Store.YES));
					}
				}
				writer.addDocument(doc);
			}
			// Committed once, after all rows are added.
			writer.commit();
		} catch (Exception e) {
			throw new RTXException("Unable to build the Lucene index " + index.attributeValue("id"), e);
		} finally {
			if (writer != null) {
				try {
					// A failure while closing is dropped, so it cannot replace an exception
					// already being thrown.
					writer.close();
				} catch (IOException e) {
				}
			}
			session.close();
		}
	}
}
