/*
 * Replays a saved deployment configuration onto its web project as one undoable change. The
 * constructor builds two operation lists at once. For the project, and for each database and SMTP
 * server the configuration names, attributes are copied, existing properties are deleted, and the
 * configuration's properties are re-created under freshly reserved ids. The running profile's
 * "current" attribute is also switched. execute and redo run the redo list in order, and undo runs
 * the undo list; each then ends the operation session.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.operations.DatabaseClipboardHandler;
import com.cyderex.ide.core.operations.SMTPServerClipboardHandler;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Load Deployment configuration command.
 */
public final class LoadDeploymentConfigurationCommand extends AbstractDeploymentConfigurationCommand {

	/**
	 * Built once in the constructor and run front to back by execute and redo, so a redo replays
	 * exactly the same operations as the first execute.
	 */
	private List<IMFOperation> redoOperations;

	/**
	 * Run front to back by undo in the order it was built, not reversed. Each entry therefore
	 * restores a value or element on its own, without depending on earlier undo steps.
	 */
	private List<IMFOperation> undoOperations;

	/**
	 * Class constructor.
	 * 
	 * @param configuration
	 *            the deployment configuration
	 */
	public LoadDeploymentConfigurationCommand(IDeploymentConfiguration configuration) {
		super(configuration);
		setLabel("Load Deployment Configuration");
		redoOperations = new ArrayList<IMFOperation>();
		undoOperations = new ArrayList<IMFOperation>();
		// The project's own attributes are handled first, using the attribute set that
		// WebProjectClipboardHandler defines for deployment configurations.
		redoOperations.addAll(getCopyOperations(configuration, configuration.getWebProject(),
		    WebProjectClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
		undoOperations.addAll(getUndoOperations(configuration, configuration.getWebProject(),
		    WebProjectClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
		IRunningProfiles runningProfiles = configuration.getWebProject().getRunningProfiles();
		// A project without running profiles gets no profile switch, and neither list gets an
		// entry for it.
		if (runningProfiles != null) {
			// Read at construction, so undo restores the value the project had when the command
			// was created, not when it was executed.
			String currentRunningProfile = runningProfiles.valueOf("@current");
			redoOperations.add(new SetAttributeMFOperation(runningProfiles, "current", configuration
			    .valueOf("@currentRunningProfile"), configuration.getWebProject()));
			undoOperations.add(new SetAttributeMFOperation(runningProfiles, "current",
			    currentRunningProfile, configuration.getWebProject()));
		}
		// Shared by the database, SMTP server and project property loops. getFirstFreeId is handed
		// every id taken so far in this command, because none of the new properties exist in the
		// model yet and it could otherwise return the same id twice.
		Set<String> reservedIds = new HashSet<String>();
		IWebProject webProject = configuration.getWebProject();
		for (IDatabaseConfiguration dbConf : configuration.getDatabaseConfigurationList()) {
			// The "database" attribute holds the target's id. If it resolves to nothing, or to an
			// element that is not a database, the whole entry is skipped.
			IMFElement refElem = dbConf.getElementById(dbConf.valueOf("@database"));
			if (refElem instanceof IDatabase) {
				redoOperations.addAll(getCopyOperations(dbConf, refElem,
				    DatabaseClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
				undoOperations.addAll(getUndoOperations(dbConf, refElem,
				    DatabaseClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
				// All current database properties are deleted on redo and put back on undo, so the
				// configuration's properties replace them instead of merging with them.
				for (IProperty prop : ((IDatabase) refElem).getPropertyList()) {
					redoOperations.add(new DeleteMFOperation(prop, webProject));
					undoOperations.add(new AddChildMFOperation(prop, refElem, null, webProject));
				}
				for (IProperty prop : dbConf.getPropertyList()) {
					// A new element is created rather than moving the configuration's own
					// property; only its name and value are carried over.
					IProperty newProp = (IProperty) createElement(IProperty.class, "webml");
					Pair<String, Integer> propIdPair = webProject.getIdProvider().getFirstFreeId(
					    refElem.valueOf("@id"), IProperty.class, reservedIds, true);
					reservedIds.add(propIdPair.first);
					// The add comes before the attribute sets, so those sets act on an element
					// already in the tree. Undo then needs a single delete.
					redoOperations.add(new AddChildMFOperation(newProp, refElem, null, webProject));
					redoOperations.add(new SetAttributeMFOperation(newProp, "id", propIdPair.first, webProject));
					redoOperations.add(new SetAttributeMFOperation(newProp, "name", prop.valueOf("@name"),
					    webProject));
					redoOperations.add(new SetAttributeMFOperation(newProp, "value", prop.valueOf("@value"),
					    webProject));
					undoOperations.add(new DeleteMFOperation(newProp, webProject));
				}
			}
		}
		for (ISMTPServerConfiguration smtpServerConf : configuration.getSMTPServerConfigurationList()) {
			// Same handling as for databases, with the target id taken from the "smtpServer"
			// attribute.
			IMFElement refElem = smtpServerConf.getElementById(smtpServerConf.valueOf("@smtpServer"));
			if (refElem instanceof ISMTPServer) {
				redoOperations.addAll(getCopyOperations(smtpServerConf, refElem,
				    SMTPServerClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
				undoOperations.addAll(getUndoOperations(smtpServerConf, refElem,
				    SMTPServerClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
				for (IProperty prop : ((ISMTPServer) refElem).getPropertyList()) {
					redoOperations.add(new DeleteMFOperation(prop, webProject));
					undoOperations.add(new AddChildMFOperation(prop, refElem, null, webProject));
				}
				for (IProperty prop : smtpServerConf.getPropertyList()) {
					IProperty newProp = (IProperty) createElement(IProperty.class, "webml");
					Pair<String, Integer> propIdPair = webProject.getIdProvider().getFirstFreeId(
					    refElem.valueOf("@id"), IProperty.class, reservedIds, true);
					reservedIds.add(propIdPair.first);
					redoOperations.add(new AddChildMFOperation(newProp, refElem, null, webProject));
					redoOperations.add(new SetAttributeMFOperation(newProp, "id", propIdPair.first, webProject));
					redoOperations.add(new SetAttributeMFOperation(newProp, "name", prop.valueOf("@name"),
					    webProject));
					redoOperations.add(new SetAttributeMFOperation(newProp, "value", prop.valueOf("@value"),
					    webProject));
					undoOperations.add(new DeleteMFOperation(newProp, webProject));
				}
			}
		}
		// Project-level properties are replaced in the same way, but the new ids are requested
		// with a null base instead of a parent's id.
		for (IProperty prop : webProject.getPropertyList()) {
			redoOperations.add(new DeleteMFOperation(prop, webProject));
			undoOperations.add(new AddChildMFOperation(prop, webProject, null, webProject));
		}
		for (IProperty prop : configuration.getPropertyList()) {
			IProperty newProp = (IProperty) createElement(IProperty.class, "webml");
			Pair<String, Integer> propIdPair = webProject.getIdProvider().getFirstFreeId(null, IProperty.class,
			    reservedIds, true);
			reservedIds.add(propIdPair.first);
			redoOperations.add(new AddChildMFOperation(newProp, webProject, null, webProject));
			redoOperations.add(new SetAttributeMFOperation(newProp, "id", propIdPair.first, webProject));
			redoOperations.add(new SetAttributeMFOperation(newProp, "name", prop.valueOf("@name"),
			    webProject));
			redoOperations.add(new SetAttributeMFOperation(newProp, "value", prop.valueOf("@value"),
			    webProject));
			undoOperations.add(new DeleteMFOperation(newProp, webProject));
		}
	}

	/**
	 * Check if the load deployment command is empty.
	 * 
	 * @return true if it is empty.
	 */
	public boolean isEmpty() {
		// An empty redo list means execute and redo would only end an operation session without
		// changing anything.
		if (redoOperations == null || redoOperations.isEmpty()) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractDeploymentConfigurationCommand#execute()
	 */
	public final void execute() {
		for (IMFOperation operation : redoOperations) {
			operation.execute();
		}
		// Called once, after the whole list has run, rather than after each operation.
		endOperationSession();
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractDeploymentConfigurationCommand#undo()
	 */
	public final void undo() {
		for (IMFOperation operation : undoOperations) {
			operation.execute();
		}
		endOperationSession();
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractDeploymentConfigurationCommand#redo()
	 */
	public final void redo() {
		// Reuses the prebuilt redo list, so nothing is recomputed from the current model.
		execute();
	}

}
