/*
 * Supplies the entity helper that rollback uses for its deletions. It inherits everything from
 * PersistentEntityHelper except that seven named relation roles are reported as non-cascading, so
 * deletions made through it do not cascade along those roles.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.PersistentEntityHelper;

class RollbackEntityHelper extends PersistentEntityHelper {
	final RollbackHandler rollbackHandler;
	
	/**
     * Class constructor
     * 
	 * @param rollbackHandler
	 * @param service
	 * @throws RTXException 
	 */
    RollbackEntityHelper(RollbackHandler rollbackHandler,RTXService service) throws RTXException {
        super(service);
		this.rollbackHandler = rollbackHandler;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.db.PersistentEntityHelper#isCascadeDeleteRole(java.lang.String)
	 */
	public boolean isCascadeDeleteRole(String roleId) {
    	// Disable the cascading of this roles when deleting entities
        if ("parameterInstance2ParameterType".equals(roleId)
        		|| "parameterInstance2ActivityInstance".equals(roleId)
        		|| "parameterInstance2ProcessInstance".equals(roleId)
                || "processInstance2Process".equals(roleId)
                || "activityInstance2ActivityType".equals(roleId)
                || "activityInstance2Group".equals(roleId)
                || "activityInstance2User".equals(roleId))
            return false;
        // Every other role keeps the cascade decision of the parent helper.
        return super.isCascadeDeleteRole(roleId);
	}
}
