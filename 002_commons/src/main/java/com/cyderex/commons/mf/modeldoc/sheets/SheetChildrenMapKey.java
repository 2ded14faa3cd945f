/*
 * Defines the keys that group a sheet's children, together with factories for tag-based and
 * per-parent keys. Equality, hashing and ordering use only the value string, so keys of different
 * subclasses or labels with the same value are interchangeable in maps and lists. The ITopLevelKey
 * marker separates keys that may get their own summary card from SubElementsKey.
 */
package com.cyderex.commons.mf.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import org.apache.commons.lang.StringUtils;

public abstract class SheetChildrenMapKey implements Comparable<SheetChildrenMapKey> {
	
	public final String value, label; 
	
	private String modelDocSheetId;
	public final void setModelDocSheetId(String modelDocSheetId) { this.modelDocSheetId = modelDocSheetId; }
	
	public SheetChildrenMapKey(String value, String label) { 
		// A null value or label becomes "", so equals, hashCode and compareTo never meet null.
		this.value = StringUtils.defaultString(value); 
		this.label = StringUtils.defaultString(label); 
	}
	
	@Override
	public int hashCode() { return value.hashCode(); }
	
	@Override
	public boolean equals(Object obj) { return obj instanceof SheetChildrenMapKey && ((SheetChildrenMapKey) obj).value.equals(value); }
	
	@Override
	public int compareTo(SheetChildrenMapKey o) { return this.value.compareTo(o.value); }
	
	@Override
	public String toString() {
		// The sheet id prefix is shown only when it is set. For example, id "s1" and a TagKey for
		// "ns:item" give "s1.TagKey[ns:item]".
		return (StringUtils.isEmpty(modelDocSheetId) ? "" : modelDocSheetId + ".") + this.getClass().getSimpleName() + "[" + value + "]"; 
	}
	
	public static interface ITopLevelKey { }
	
	public static final class TagKey extends SheetChildrenMapKey implements ITopLevelKey {
		
		private TagKey(String tag, String label) {
			super(tag, label);
		}
		
	}
	
	public static final class SubElementsKey extends SheetChildrenMapKey {
		
		public final String parentOwnerId;
		public final IMFElement parent;
		
		private SubElementsKey(IMFElement parent, String label, IModelDocContext modelDocContext) {
			// The value wraps the parent's identifier in "@ Children of ... @" markers, which sets
			// these keys apart from tag values that share the same identifier text.
			super("@ Children of " + modelDocContext.getIdentifier(parent) + " @", label);
			this.parentOwnerId = parent.valueOf("@id");
			this.parent = parent;
		}
	}
	
	public static class CustomKey extends SheetChildrenMapKey implements ITopLevelKey {
		
		public CustomKey(String value) { super(value, value); }
		public CustomKey(String value, String label) { super(value, label); }
		
	}
	
	public static final class HiddenTitleKey extends SheetChildrenMapKey implements ITopLevelKey {
		
		public HiddenTitleKey(String value) { super(value, value); }		
	}
	
	public static final SubElementsKey createSubElementsKey(IMFElement parent, IModelDocContext modelDocContext) {
		String identifier = modelDocContext.getIdentifier(parent);
		// The label is the identifier after its last colon, or the whole identifier when there is
		// no colon or nothing follows it.
		String label = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(identifier, ":"), identifier);
		return new SubElementsKey(parent, "Children of '" + label + "'", modelDocContext);
	}
	
	public static final TagKey createTagKey(String tag) {
		// "ns:Item " gives the label "Item" and keeps the value "ns:Item " untrimmed. A tag
		// without a colon gives the whole tag, trimmed.
		String label = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(tag, ":"), tag).trim();
		return new TagKey(tag, label);
	}

}
