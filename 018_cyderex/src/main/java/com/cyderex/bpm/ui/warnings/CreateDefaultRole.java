/*
 * Gives each selected lane or pool a new role in the project's Roles.rl file and returns commands
 * that store that role's UUID in the attribute named by the attributeName parameter. The file is
 * created through the roles wizard when it does not exist. The role takes the element's name
 * attribute and is saved to disk while the commands are being built, so it exists even if the
 * commands are never executed.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.RolesResourceCache;
import com.cyderex.bpm.core.RolesResourceCache.RolesCachedResource;
import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.core.roles.RolesPersister;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.ui.wizards.NewRolesWizard;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.Command;

public class CreateDefaultRole extends MFCommandProblemFix<IBPMElement> {
	
	
	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();

		String attributeName = getParam("attributeName");
		
		// Each element is handled on its own, so a failure is logged and skips only that element.
		for (IBPMElement e : getElements()) {
			try {
				String roleUUID = createDefaultRole(e);
				// A null UUID, returned when the roles file cannot be parsed, produces no command.
				if(StringUtils.isNotBlank(roleUUID)) {
					result.add(new SetAttributeCommand(e, attributeName, roleUUID, e.getModelId(), null));
				}
			} catch (Throwable exc) {
				WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
			}
		}
		return result.toArray(new Command[result.size()]);
	}

	private static final String createDefaultRole(IBPMElement e) throws Throwable {
		// Elements other than lanes and pools fail this assertion, and the caller's catch logs the
		// failure.
		Assert.isTrue(e instanceof ILane || e instanceof IPool, "Invalid element");

		IFile rolesFile = MFPlugin.getDefault().getFile(e.getRootElement()).getProject().getFile("Roles.rl");
		
		if(!rolesFile.exists()) {
			new NewRolesWizard().createNewFile(rolesFile);
		}

		RolesCachedResource cachedResource = RolesResourceCache.INSTANCE.getCachedResourceByFile(rolesFile);
		
		// At this point the roles file cannot be parsed
		if(cachedResource == null) {
			return null;
		}
		
		RolesRoot root = cachedResource.getModel();
		
		// A fresh UUID is computed on every call, so running the fix twice on one element adds two
		// roles.
		Role role = root.createRole(BPMHelper.computeUUID());
		root.addRole(role);
		
		role.setName(e.valueOf("@name"));
		
		RolesPersister.saveRoles(root, rolesFile, null);
		
		return role.getUUID();
	}
}
