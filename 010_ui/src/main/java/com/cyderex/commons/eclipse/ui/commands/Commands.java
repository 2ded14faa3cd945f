package com.cyderex.commons.eclipse.ui.commands;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandImageService;
import org.eclipse.ui.commands.ICommandService;

public final class Commands {

	/**
	 * Private constructor to prevent instantiation.
	 */
	private Commands() {
	}

	/**
	 * Gets the workbench command service.
	 * 
	 * @return the workbench command service
	 */
	public static ICommandService getCommandService() {
		// This assumes the workbench adapts to ICommandService.
		return PlatformUI.getWorkbench().getAdapter(ICommandService.class);
	}

	/**
	 * Gets a command by its id from the workbench.
	 * 
	 * @param cmdId the command id.
	 * @return the command
	 */
	public static Command getCommand(String cmdId) {
		// The command service hands back a command object even for an unknown id. An undefined
		// command only shows up later as NotDefinedException.
		return getCommandService().getCommand(cmdId);
	}


	/**
	 * Gets the name of a command by its id.
	 *
	 * @param cmdId the command id.
	 * @return the name, or an empty string if the command is not defined
	 */
	public static String getName(String cmdId) {
		try {
			// Throws NotDefinedException when no definition exists for the id, which is mapped to
			// an empty name.
			return getCommand(cmdId).getName();
		}
		catch (NotDefinedException e) {
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Gets the image descriptor of the command by its id. 
	 * 
	 * @param cmdId the command id
	 * @return the image descriptor, or null if none
	 */
	public static ImageDescriptor getImageDescriptor(String cmdId) {
		ICommandImageService cmdImageService = PlatformUI.getWorkbench().getAdapter(ICommandImageService.class);
		// Returns null when no image is registered for the id.
		return cmdImageService.getImageDescriptor(cmdId);
	}
}
