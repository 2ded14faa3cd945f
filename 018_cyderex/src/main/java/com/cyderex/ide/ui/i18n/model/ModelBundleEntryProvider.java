/*
 * Gathers the resource-bundle key/message pairs needed by a model element and everything below it
 * in a tree supplied by an ITreeContentProvider. Each element is turned into entries by a strategy
 * chosen from its public type, or, for I18NObjectInfo nodes, by the node itself. The results are
 * cached per element in elemEntries for the life of this object. When a strategy returns an entry
 * with an id, the pair is also recorded against the element with that id. If that element is
 * reached later in the same walk, the cached set is used instead of its own strategy.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IUnitType;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.eclipse.jface.viewers.ITreeContentProvider;

public final class ModelBundleEntryProvider {

    /**
     * A message beginning with this prefix names another bundle key to use instead of literal
     * text, as built by SubTypeEntryProvider.
     */
    public static final String ENTRY_REF_PREFIX = "$$ENTRY_REF$$";
	/**
	 * The lookup uses the exact class returned by getPublicType, with no search of supertypes.
	 * Types without a mapping produce an empty entry set.
	 */
	private static final Map<Class, IElementEntryProvider> ELEMENT_ENTRY_PROVIDERS = new HashMap<Class, IElementEntryProvider>();
	static {
		ELEMENT_ENTRY_PROVIDERS.put(ISiteView.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IArea.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IAttribute.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ICell.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IContentUnit.class, ContentUnitEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IEntity.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ISubType.class, SubTypeEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutAttribute.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutField.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutLink.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILayoutUnit.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ILink.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IOperationUnit.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IPage.class, NameEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(ISubPage.class, LabelEntryProvider.INSTANCE);
		ELEMENT_ENTRY_PROVIDERS.put(IVRule.class, ValidationRuleEntryProvider.INSTANCE);
	}
	
	// Keys are either IWebMLElement or I18NObjectInfo instances.
    private Map<Object, Set<Pair<String, String>>> elemEntries;
	
	/**
	 * Defines which children are walked, so elements this provider hides contribute no entries.
	 */
	private ITreeContentProvider modelProvider;

	public ModelBundleEntryProvider(IWebProject webProject, ITreeContentProvider modelProvider) {
		this.modelProvider = modelProvider;
        this.elemEntries = new HashMap<Object, Set<Pair<String,String>>>();
	}

	/**
	 * Walks the subtree depth-first from elem and merges every entry into one set. Pairs that
	 * repeat across elements appear once, and callers get a read-only view.
	 */
	public final Set<Pair<String, String>> getEntries(Object elem, IWebProject project) {
		Set<Pair<String, String>> allEntries = new HashSet<Pair<String,String>>();
		internalGetEntries(elem, allEntries, project);
		return Collections.unmodifiableSet(allEntries);
	}
	
	/**
	 * A preorder walk: the current object's entries are resolved and added before its children are
	 * visited, which lets a parent's id-bearing entries seed a child's cache first.
	 */
	private final void internalGetEntries(Object object, Set<Pair<String, String>> allEntries, IWebProject project) {
		Set<Pair<String, String>> entries = elemEntries.get(object);
		if (entries==null){
			if (object instanceof IWebMLElement){
				IWebMLElement elem = (IWebMLElement)object;
				// On a cache miss the strategy runs once and its result is stored, so a later call
				// for the same element reuses it.
				IElementEntryProvider elemEntryProvider = ELEMENT_ENTRY_PROVIDERS.get(elem.getPublicType());
				if (elemEntryProvider!=null){
					entries = getEntriesFromProvider(elem, elemEntryProvider);
				}
				else{
					entries = new HashSet<Pair<String,String>>();
				}
				if (entries!=null){
					elemEntries.put(elem, entries);
				}
			}
			else if (object instanceof I18NObjectInfo){
				I18NObjectInfo objInfo = (I18NObjectInfo)object;
				entries = objInfo.getEntries();
				elemEntries.put(object, entries);
			}
		}
		if (entries!=null){
			allEntries.addAll(entries);
		}
		// Children are always visited, even when the current object produced no entries.
		for (Object child : modelProvider.getChildren(object)) {
			internalGetEntries(child, allEntries, project);
		}
	}
	
	/**
	 * Converts each BundleEntry to a key/message pair. Entries with a non-empty id are also added
	 * to the cache set of the element with that id, creating the set if needed.
	 */
	private Set<Pair<String, String>> getEntriesFromProvider(IWebMLElement elem, IElementEntryProvider elemEntryProvider) {
		Set<BundleEntry> entries = elemEntryProvider.getEntries(elem);
		Set<Pair<String, String>> set = new HashSet<Pair<String,String>>();
		for (BundleEntry entry : entries) {
			Pair<String, String> pair = entry.toPair();
			set.add(pair);
			if (!StringUtils.defaultString(entry.id).equals("")){
				IWebMLElement subElem = (IWebMLElement) elem.getElementById(entry.id);
				if (subElem!=null){
					Set<Pair<String, String>> subElemEntries = elemEntries.get(subElem);
					if (subElemEntries==null){
						subElemEntries = new HashSet<Pair<String,String>>();
						elemEntries.put(subElem, subElemEntries);
					}
					subElemEntries.add(pair);
				}
			}
		}
		return set;
	}

	private static final class NameEntryProvider implements IElementEntryProvider {

		public static final NameEntryProvider INSTANCE = new NameEntryProvider();

		public Set<BundleEntry> getEntries(IWebMLElement obj) {
			Set<BundleEntry> entries = new HashSet<ModelBundleEntryProvider.BundleEntry>(1);
			entries.add(new BundleEntry(obj.valueOf("@name"),"",null));
			return entries;
		}
		
	}

	private static final class LabelEntryProvider implements IElementEntryProvider {

		public static final LabelEntryProvider INSTANCE = new LabelEntryProvider();

		public Set<BundleEntry> getEntries(IWebMLElement obj) {
			Set<BundleEntry> entries = new HashSet<ModelBundleEntryProvider.BundleEntry>(1);
			String label = obj.valueOf("@label");
			if (!label.equals("")){
				entries.add(new BundleEntry(label,"",null));
			}
			else if (StringUtils.containsAny(obj.valueOf("@attribute"), ".(")){
				entries.add(new BundleEntry(DataModelHelper.getAttributeLabel(obj.valueOf("@attribute"),obj.getWebProject()),"",null));
			}
			return entries;
		}
		
	}

    /**
     * For example, name "zip" and type "string" give three entries: ("zip", ""), ("ZipValidation",
     * prefix + "StringValidation") and ("error.fld.zip", prefix + "error.fld.String").
     */
    private static final class SubTypeEntryProvider implements IElementEntryProvider {

		public static final SubTypeEntryProvider INSTANCE = new SubTypeEntryProvider();

		public Set<BundleEntry> getEntries(IWebMLElement obj) {
			Set<BundleEntry> entries = new HashSet<BundleEntry>(1);
			entries.add(new BundleEntry(obj.valueOf("@name"),"",null));
			String refEntry = ENTRY_REF_PREFIX + StringUtils.capitalize(obj.valueOf("@type")) + "Validation";
			entries.add(new BundleEntry(StringUtils.capitalize(obj.valueOf("@name")) + "Validation", refEntry,null));
			refEntry = ENTRY_REF_PREFIX + "error.fld." + StringUtils.capitalize(obj.valueOf("@type")); 
			entries.add(new BundleEntry("error.fld." + obj.valueOf("@name"), refEntry,null));
			return entries;
		}
		
	}
    
	/**
	 * Always yields the unit's name entry, plus any entries returned by the i18n labels script of
	 * the unit's type.
	 */
	private static final class ContentUnitEntryProvider implements IElementEntryProvider{
		public static final ContentUnitEntryProvider INSTANCE = new ContentUnitEntryProvider();


		public Set<BundleEntry> getEntries(IWebMLElement obj) {
			Set<BundleEntry> entries = new HashSet<BundleEntry>();
			entries.add(new BundleEntry(obj.valueOf("@name"),"",null));
			IUnitType unitType = UnitHelper.getUnitType(obj);
			if (unitType!=null){
	    		String scriptText = unitType.getI18NLabelsScript();
				if (scriptText!=null && !StringUtils.isWhitespace(scriptText)) {
					try {
						// The script runs with the unit's DOM element bound as "unit". It should
						// return a collection of maps, each with "key", "message" and optionally
						// "id".
						Class script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER, null).getScriptClass();
						Binding binding = new Binding();
						binding.setVariable("unit", ((MFElement)obj).getDOMElement());
						Script scriptObject = InvokerHelper.createScript(script, binding);
						Object result = scriptObject.run();
						if (result instanceof Collection<?>) {
							Iterator i = ((Collection<?>)result).iterator();
							while (i.hasNext()) {
								Object m = i.next();
								if (m instanceof Map<?, ?>) {
									// ObjectUtils.toString turns a missing value into "", so maps
									// without a key are skipped. A missing id becomes "" and is
									// not looked up later.
									String key = ObjectUtils.toString(((Map<?, ?>)m).get("key"));
									if (!key.equals("")){
										String defaultMsg = ObjectUtils.toString(((Map<?, ?>)m).get("message"));
										String id = ObjectUtils.toString(((Map<?, ?>)m).get("id"));
										entries.add(new BundleEntry(key,defaultMsg,id));
									}
								}
							}
						}
					} 
					catch (Throwable t) {
					}
				}
			}
			return entries;
		} 
	}
    
    
	private static final class ValidationRuleEntryProvider implements IElementEntryProvider {

		public static final ValidationRuleEntryProvider INSTANCE = new ValidationRuleEntryProvider();

		public Set<BundleEntry> getEntries(IWebMLElement obj) {
			Set<BundleEntry> entries = new HashSet<ModelBundleEntryProvider.BundleEntry>(1);
			if (!StringUtils.isBlank(obj.valueOf("@errorMessage"))){
				entries.add(new BundleEntry(
					obj.valueOf("@name"), 
					obj.valueOf("@errorMessage"),
					obj.valueOf("@id")));
			}
			return entries;
		}
		
	}

    private static interface IElementEntryProvider {
        
        Set<BundleEntry> getEntries(IWebMLElement obj);
        
    }

    /**
     * A key, a default message and an optional id of a model element that owns the entry.
     */
    private static final class BundleEntry {
		
		public final String key;
		public final String message;
		public final String id;

		public BundleEntry(String key, String message, String id) {
			this.key = key;
			this.message = message;
			this.id = id;
		}

		public Pair<String, String> toPair() {
			return new Pair<String, String>(key, message);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BundleEntry){
				BundleEntry e2 = (BundleEntry) obj;
				if (ObjectUtils.equals(key, e2.key) &&
					ObjectUtils.equals(message, e2.message)){
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hashCode(key) ^ ObjectUtils.hashCode(message);
		}
	}
	
}
