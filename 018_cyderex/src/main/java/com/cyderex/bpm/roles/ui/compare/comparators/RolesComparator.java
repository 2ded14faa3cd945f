package com.cyderex.bpm.roles.ui.compare.comparators;

import com.cyderex.bpm.roles.model.IRoles;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;

/**
 * 
 * The roles comparator.
 */
public final class RolesComparator extends MFStaticComparator {

	/**
	 * Create an instance of {@link RolesComparator}.
	 * 
	 * @param compareManager
	 */
	public RolesComparator(IMFCompareManager compareManager) {
		// Compares the IRoles root container with MFStaticComparator, as registered for IRoles in
		// the factory.
		super(IRoles.class, compareManager);
	}
}
