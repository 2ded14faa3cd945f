/*
 * Tells the base factory which comparator class handles each roles model interface. A single
 * static map, filled once with seven entries when the class loads, is handed to every factory
 * instance. All instances therefore share it, and any change to the map affects each of them.
 */
package com.cyderex.bpm.roles.ui.compare.comparators;

import com.cyderex.bpm.roles.model.IAnalystNote;
import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.bpm.roles.model.IDocumentation;
import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IProjectDocumentation;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.roles.model.IRoles;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractComparatorFactory;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.comparators.NameDynamicComparatorName;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link IMFComparatorFactory} implementation for BPMRoles compare.
 */
public class BPMRolesComparatorFactory extends AbstractComparatorFactory {

	/**
	 * Keys are model interfaces and values are comparator classes, not instances. The map is
	 * passed to AbstractComparatorFactory, which decides how it is looked up and used.
	 */
	static final Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> COMPARATORS_BY_TYPES = new HashMap<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>>();
	static {
		COMPARATORS_BY_TYPES.put(IRoles.class, RolesComparator.class);
		// The role and participant entries reuse generic comparators from the shared compare
		// library. All the other entries use the thin roles-specific subclasses in this package.
		COMPARATORS_BY_TYPES.put(IRole.class, MFIdComparator.class);
		COMPARATORS_BY_TYPES.put(IParticipant.class,
				NameDynamicComparatorName.class);
		COMPARATORS_BY_TYPES.put(IAnalystNote.class,
				AnalystNoteComparator.class);
		COMPARATORS_BY_TYPES.put(IDocumentation.class,
				DocumentationComparator.class);
		COMPARATORS_BY_TYPES.put(IAnalystNotes.class,
				AnalystNotesComparator.class);
		COMPARATORS_BY_TYPES.put(IProjectDocumentation.class,
				ProjectDocumentationComparator.class);
	}

	/**
	 * Create an instance of {@link BPMRolesComparatorFactory}.
	 * 
	 * @param compareManager
	 */
	public BPMRolesComparatorFactory(IMFCompareManager compareManager) {
		super(compareManager, COMPARATORS_BY_TYPES);
	}
}
