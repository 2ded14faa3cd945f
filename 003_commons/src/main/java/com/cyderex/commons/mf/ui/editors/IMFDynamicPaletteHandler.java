/*
 * Supplies palette contents built at run time: category keys, each with a label and groups of tool
 * entries, plus extra categories that depend on the graph editor and build their entry on demand.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

public interface IMFDynamicPaletteHandler {
	List<String> getCategoryKeys();

	String getCategoryLabel(String categoryKey);
	
	List<ToolEntryGroup> getCategoryToolEntryGroups(String categoryKey);

	List<DynamicExtraCategoryInfo> getExtraCategories(MFGraphEditor graphEditor);

	public final class ToolEntryGroup {
		public final List<ToolEntry> entries;

		/**
		 * A null or empty array gives the empty list; otherwise the entries are copied, so later
		 * changes to the array do not show.
		 */
		public ToolEntryGroup(ToolEntry... entries) {
			if ((entries != null) && (entries.length > 0)) {
				List<ToolEntry> temp = Lists.newArrayList();
				for (ToolEntry te : entries) {
					temp.add(te);
				}
				this.entries = Collections.unmodifiableList(temp);
			} else {
				this.entries = Collections.emptyList();
			}
		}

		/**
		 * Unlike the array form, this wraps the given list without copying, so later changes made
		 * by the caller show through.
		 */
		public ToolEntryGroup(List<ToolEntry> entries) {
			if ((entries != null) && (!entries.isEmpty())) {
				this.entries = Collections.unmodifiableList(entries);
			} else {
				this.entries = Collections.emptyList();
			}
		}
	}

	public static abstract class DynamicExtraCategoryInfo {
		public final String name;

		public DynamicExtraCategoryInfo(String name) {
			this.name = name;
		}

		public abstract ToolEntry createEntry();
	}

	public interface IValidatingCreationFactory extends CreationFactory {
		boolean validate(ISpecialInputElementType type);
	}
}
