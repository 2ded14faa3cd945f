package com.cyderex.commons.dom4j.transform;

import org.dom4j.CDATA;

/**
 * A {@link CDATA} that intercepts all updates and replays them through a
 * {@link ChangeManager}.
 */
final class ManagedCDATA
		extends ManagedCharacterData<CDATA>
		implements CDATA {
	/**
	 * Initializes the managed CDATA with the given CDATA
	 * and change manager.
	 */
	ManagedCDATA(final CDATA cdata, final ChangeManager manager) {
		// Adds no behaviour of its own. Text updates come from ManagedCharacterData.
		super(cdata, manager);
	}
}
