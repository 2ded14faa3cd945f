/*
 * Maps each business-object model type to the comparator class that compares it, and hands this
 * table, together with the compare manager, to AbstractComparatorFactory.
 */
package com.cyderex.bpm.bo.ui.compare.comparators;

import com.cyderex.bpm.bo.model.IAnalystNote;
import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IDocumentation;
import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractComparatorFactory;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;

import java.util.HashMap;
import java.util.Map;

public class BPMBOComparatorFactory extends AbstractComparatorFactory {

	/**
	 * Static and shared by every factory instance, this map is filled once in the static block
	 * with seven entries. Properties use the generic MFIdComparator, while case values use its
	 * subclass that also exposes a value descriptor.
	 */
	static final Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> COMPARATORS_BY_TYPES = new HashMap<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>>();
	static {
		COMPARATORS_BY_TYPES.put(IBO.class, BOComparator.class);
		COMPARATORS_BY_TYPES.put(IProperty.class, MFIdComparator.class);
		COMPARATORS_BY_TYPES.put(ICaseValue.class, CaseValueComparator.class);
		COMPARATORS_BY_TYPES.put(IAnalystNote.class, AnalystNoteComparator.class);
		COMPARATORS_BY_TYPES.put(IDocumentation.class, DocumentationComparator.class);
		COMPARATORS_BY_TYPES.put(IAnalystNotes.class, AnalystNotesComparator.class);
		COMPARATORS_BY_TYPES.put(IProjectDocumentation.class, ProjectDocumentationComparator.class);
	}

	public BPMBOComparatorFactory(IMFCompareManager compareManager) {
		// Every instance receives the same map, so an entry added here affects all factories.
		super(compareManager, COMPARATORS_BY_TYPES);
	}

}
