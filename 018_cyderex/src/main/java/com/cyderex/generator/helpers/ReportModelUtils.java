/*
 * Resolves data-model ids in a report document to generated class names, field names and attribute
 * types. On the first lookup, a ModelCache reads the DataModel section once. It maps entity ids to
 * class names, attribute and relationship-role ids to field names, and attribute ids to their type
 * attribute. Later changes to the document are not seen, and unknown ids fall back to themselves
 * as names and to "integer" as their type.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.lang.ClassHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public final class ReportModelUtils {
	private Document doc;
	private ModelCache modelCache;

	public ReportModelUtils(Document doc) {
		this.doc = doc;
	}

	/**
	 * Example: "E.A(x)" loses one trailing ')', splits on '.' and '(' into E, A and x, and each
	 * token is replaced by its cached name or kept as is, giving nameOfE_nameOfA_x.
	 */
	public String toValidFieldName(String expr) {
		if (expr.endsWith(")")) {
			expr = expr.substring(0, expr.length() - 1);
		}
		List<String> tokens = new ArrayList<String>();
		for (String token : StringUtils.split(expr, ".(")) {
			tokens.add(getModelCache().getName(token));
		}
		return StringUtils.join(tokens, '_');
	}

	public String toValidClassName(String str) {
		return ClassHelper.toValidClassName(str);
	}
	
	/**
	 * Ritorna il nome di una classe di entità data il suo IdGo.
	 * 
	 * @param id
	 *            identificativo
	 * @return il nome della classe
	 */
	public String toValidEntityClassName(String id) {
		return getModelCache().getName(id);
	}
	
	/**
	 * Ritorna il tipo di dato dell'attributo dato il suo IdGo.
	 * 
	 * @param id
	 *            identificativo
	 * @return il tipo di dato
	 */

	public String getType(String id) {
		return getModelCache().getType(id);		
	}
	
	/**
	 * Built lazily on the first lookup and reused for the lifetime of this object.
	 */
	private ModelCache getModelCache() {
		if (modelCache == null) {
			modelCache = new ModelCache(doc);
		}
		return modelCache;
	}
	
	private static final class ModelCache {
		private Map<String, String> nameMap = new HashMap<String, String>();
		private Map<String, String> typeMap = new HashMap<String, String>();
		
		/**
		 * Reads only direct children of DataModel, so relationships nested inside packages are
		 * never indexed.
		 */
		public ModelCache(Document doc) {
			for (Iterator<?> i = doc.selectNodes("/WebProject/DataModel/*")
					.iterator(); i.hasNext();) {
				Element elem = (Element) i.next();
				if (elem.getName().equals("Entity")) {
					processEntity(elem);
				} else if (elem.getName().equals("Package")) {
					processPackage(elem);
				} else if (elem.getName().equals("Relationship")) {
					processRelationship(elem);
				}
			}
		}

		/**
		 * Descends only into Entity and Package children, at any depth.
		 */
		private void processPackage(Element pkg) {
			for (Iterator<?> i = pkg.elementIterator(); i.hasNext();) {
				Element elem = (Element) i.next();
				if (elem.getName().equals("Entity")) {
					processEntity(elem);
				} else if (elem.getName().equals("Package")) {
					processPackage(elem);
				}
			}
		}

		private void processEntity(Element entity) {
			addName(entity);
			// Only direct Attribute children of the entity are indexed for names and types.
			for (Iterator<?> i = entity.elementIterator("Attribute"); i
					.hasNext();) {
				Element elem = (Element) i.next();
				addName(elem);
				addType(elem);
			}
		}

		private void processRelationship(Element elem) {
			Element role1 = elem.element("RelationshipRole1");
			if (role1 != null) {
				addName(role1);
			}
			Element role2 = elem.element("RelationshipRole2");
			if (role2 != null) {
				addName(role2);
			}
		}

		private void addName(Element elem) {
			// A missing id is stored under the empty key, and a missing name falls back to the id;
			// a later element with the same id overwrites the earlier entry.
			String id = elem.attributeValue("id", "");
			String label = elem.attributeValue("name", id);
			if (elem.getName().equals("Entity")) {
				nameMap.put(id, ClassHelper.toValidClassName(label));
			} else {
				nameMap.put(id, ClassHelper.toValidFieldName(label));
			}
		}
		
		private void addType(Element elem) {
			String id = elem.attributeValue("id", "");
			String type = elem.attributeValue("type", "");
			typeMap.put(id, type);
		}

		public String getName(String id) {
			String name = nameMap.get(id);
			if (name == null) {
				name = id;
			}
			return name;
		}

		public String getType(String id) {
			String type = typeMap.get(id);
			if(type != null) {
			  return type;	
			} else { 
			  // Fake for now 
			  return "integer";
			}
		}
	}
}
