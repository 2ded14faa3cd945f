/*
 * Treats a roles UUID as valid when the roles lookup finds at least one match.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.roles.RolesHelper;

public final class FixInvalidRolesRefs extends AbstractFixInvalidUUIDs {

	@Override
	protected boolean checkUUID(String uuid) {
		return !RolesHelper.findRoles(uuid).isEmpty();
	}

}
