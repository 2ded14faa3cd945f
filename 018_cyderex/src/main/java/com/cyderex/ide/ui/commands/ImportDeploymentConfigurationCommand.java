/*
 * Replaces the contents of a deployment configuration with values taken from its web project.
 * These are project-level deployment attributes, the current running profile, one database
 * configuration per database in the data model, one SMTP server configuration per SMTP server, and
 * copies of the properties of each of these and of the project. The constructor builds the whole
 * change up front as a redo list and an undo list, reading model values at that moment. Execute
 * runs the redo list in order, undo runs the undo list in the order it was built, and redo repeats
 * execute; each run ends with endOperationSession.
 */
package com.cyderex.ide.ui.commands;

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

public final class ImportDeploymentConfigurationCommand extends
        AbstractDeploymentConfigurationCommand {
    /**
     * Built entirely in the constructor; every new element is instantiated there, so a redo after
     * undo reuses the same element objects.
     */
    private List<IMFOperation> redoOperations;
    private List<IMFOperation> undoOperations;

    public ImportDeploymentConfigurationCommand(
            IDeploymentConfiguration conf) {
        super(conf);
        setLabel("Import Deployment Configuration");
        IWebProject webProject = conf.getWebProject();
        redoOperations = new ArrayList<IMFOperation>();
        undoOperations = new ArrayList<IMFOperation>();
        // Copy and undo operations are built from the same source, target and attribute set, so
        // undo covers exactly the attributes this step overwrites.
        redoOperations.addAll(getCopyOperations(conf.getWebProject(), conf,
                WebProjectClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
        undoOperations.addAll(getUndoOperations(conf.getWebProject(), conf,
                WebProjectClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
        IRunningProfiles runningProfiles = conf.getWebProject()
                .getRunningProfiles();
        // Without running profiles on the project, the configuration's currentRunningProfile is
        // left untouched.
        if (runningProfiles != null) {
            // Read now, before any operation runs, so the undo operation restores the profile the
            // configuration had when the command was created.
            String currentRunningProfile = conf.valueOf("@currentRunningProfile");
            redoOperations
                    .add(new SetAttributeMFOperation(conf,
                            "currentRunningProfile", runningProfiles
                                    .valueOf("@current"), conf.getWebProject()));
            undoOperations.add(new SetAttributeMFOperation(conf,
                    "currentRunningProfile", currentRunningProfile, conf
                            .getWebProject()));
        }
        // Existing database and SMTP configurations are deleted on execute and re-added under the
        // configuration on undo, so the imported set replaces them rather than merging with them.
        for (IDatabaseConfiguration dbConf : conf.getDatabaseConfigurationList()) {
            redoOperations.add(new DeleteMFOperation(dbConf,
                    webProject));
            undoOperations.add(new AddChildMFOperation(
                    dbConf, conf, null,
                    webProject));
        }
        for (ISMTPServerConfiguration smtpConf : conf
                .getSMTPServerConfigurationList()) {
            redoOperations.add(new DeleteMFOperation(smtpConf,
                    webProject));
            undoOperations.add(new AddChildMFOperation(
                    smtpConf, conf, null,
                    webProject));
        }
        // Ids must be reserved here because none of the new elements is in the model yet; without
        // the set, getFirstFreeId could return the same free id for several elements created in
        // this batch.
        Set<String> reservedIds = new HashSet<String>();
        for (IDatabase db : webProject.getDataModel().getDatabaseList()) {
            IDatabaseConfiguration dbConf = (IDatabaseConfiguration) createElement(
                    IDatabaseConfiguration.class,
                    "webml");
            // The configuration's own id is the base for the new id; only the string part of the
            // returned pair is used.
            Pair<String, Integer> idPair = webProject.getIdProvider()
                    .getFirstFreeId(conf.valueOf("@id"),
                            IDatabaseConfiguration.class, reservedIds, true);
            reservedIds.add(idPair.first);
            String dbConfId = idPair.first;
            // Each new configuration is first added under the configuration, then given its id,
            // its name, the source database's id and the database's deployment attributes.
            redoOperations.add(new AddChildMFOperation(
                    dbConf, conf, null, webProject));
            redoOperations.add(new SetAttributeMFOperation(dbConf, "id",
                    dbConfId, webProject));
            redoOperations.add(new SetAttributeMFOperation(dbConf, "name",
                    db.valueOf("@name"), webProject));
            redoOperations.add(new SetAttributeMFOperation(dbConf, "database",
                    db.valueOf("@id"), webProject));
            redoOperations.addAll(getCopyOperations(db, dbConf,
                    DatabaseClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
            // Undo removes the new configuration; its properties get their own delete operations
            // below.
            undoOperations.add(new DeleteMFOperation(dbConf,
                    webProject));
            for (IProperty prop : db.getPropertyList()) {
                IProperty newProp = (IProperty) createElement(
                        IProperty.class, "webml");
                // Property ids use the new database configuration's id as base and are reserved in
                // the same set as the configuration ids.
                Pair<String, Integer> propIdPair = webProject.getIdProvider()
                        .getFirstFreeId(dbConfId,
                                IProperty.class, reservedIds, true);
                reservedIds.add(propIdPair.first);
                redoOperations.add(new AddChildMFOperation(
                        newProp, dbConf, null, webProject));
                redoOperations.add(new SetAttributeMFOperation(newProp, "id",
                        propIdPair.first, webProject));
                redoOperations.add(new SetAttributeMFOperation(newProp, "name",
                        prop.valueOf("@name"), webProject));
                redoOperations.add(new SetAttributeMFOperation(newProp, "value",
                        prop.valueOf("@value"), webProject));
                undoOperations.add(new DeleteMFOperation(newProp,
                        webProject));
            }
        }
        // A fresh reserved set is used from here on, shared by the SMTP configurations, their
        // properties and the project-level properties below.
        reservedIds = new HashSet<String>();
        for (ISMTPServer smtpServer : webProject.getServiceDataProviders()
                .getSMTPServerList()) {
            ISMTPServerConfiguration smtpServerConf = (ISMTPServerConfiguration) createElement(
                    ISMTPServerConfiguration.class,
                    "webml");
            Pair<String, Integer> idPair = webProject.getIdProvider()
                    .getFirstFreeId(conf.valueOf("@id"),
                            ISMTPServerConfiguration.class, reservedIds, true);
            reservedIds.add(idPair.first);
            String smtpServerConfId = idPair.first;
            redoOperations.add(new AddChildMFOperation(
                    smtpServerConf, conf, null, webProject));
            redoOperations.add(new SetAttributeMFOperation(smtpServerConf,
                    "id", smtpServerConfId, webProject));
            redoOperations.add(new SetAttributeMFOperation(smtpServerConf,
                    "name", smtpServer.valueOf("@name"), webProject));
            // The smtpServer attribute stores the source server's id, which links the new
            // configuration to that server.
            redoOperations.add(new SetAttributeMFOperation(smtpServerConf,
                    "smtpServer", smtpServer.valueOf("@id"), webProject));
            redoOperations.addAll(getCopyOperations(smtpServer, smtpServerConf,
                    SMTPServerClipboardHandler.ATTRIBUTES_FOR_DEPLOYMENT_CONFIGURATION));
            undoOperations.add(new DeleteMFOperation(smtpServerConf,
                    webProject));
            for (IProperty prop : smtpServer.getPropertyList()) {
                IProperty newProp = (IProperty) createElement(
                        IProperty.class, "webml");
                Pair<String, Integer> propIdPair = webProject.getIdProvider()
                        .getFirstFreeId(smtpServerConfId,
                                IProperty.class, reservedIds, true);
                reservedIds.add(propIdPair.first);
                redoOperations.add(new AddChildMFOperation(
                        newProp, smtpServerConf, null, webProject));
                redoOperations.add(new SetAttributeMFOperation(newProp, "id",
                        propIdPair.first, webProject));
                redoOperations.add(new SetAttributeMFOperation(newProp, "name",
                        prop.valueOf("@name"), webProject));
                redoOperations.add(new SetAttributeMFOperation(newProp, "value",
                        prop.valueOf("@value"), webProject));
                undoOperations.add(new DeleteMFOperation(newProp,
                        webProject));
            }
        }
        // The configuration's existing properties are deleted, and re-added on undo, before the
        // project's properties are copied in as new elements.
        for (IProperty prop : conf.getPropertyList()) {
            redoOperations.add(new DeleteMFOperation(prop,
                    webProject));
            undoOperations.add(new AddChildMFOperation(
                    prop, conf, null, webProject));
        }
        for (IProperty prop : webProject.getPropertyList()) {
            IProperty newProp = (IProperty) createElement(IProperty.class,
                    "webml");
            // Project-level property ids use the configuration's id as base.
            Pair<String, Integer> propIdPair = webProject.getIdProvider()
                    .getFirstFreeId(conf.valueOf("@id"),
                            IProperty.class, reservedIds, true);
            reservedIds.add(propIdPair.first);
            redoOperations.add(new AddChildMFOperation(newProp,
                    conf, null, webProject));
            redoOperations
                    .add(new SetAttributeMFOperation(newProp, "id",
                            propIdPair.first, webProject));
            redoOperations
                    .add(new SetAttributeMFOperation(newProp, "name", prop
                            .valueOf("@name"), webProject));
            redoOperations
                    .add(new SetAttributeMFOperation(newProp, "value", prop
                            .valueOf("@value"), webProject));
            undoOperations
                    .add(new DeleteMFOperation(newProp, webProject));
        }
    }

    @Override
    public final void execute() {
        // Operations run in list order, so each element is added before attributes are set on it.
        for (IMFOperation operation : redoOperations) {
            operation.execute();
        }
        endOperationSession();
    }

    @Override
    public final void undo() {
        // The undo list also runs front to back, not reversed, so its entries take effect in the
        // order the constructor built them.
        for (IMFOperation operation : undoOperations) {
            operation.execute();
        }
        endOperationSession();
    }

    @Override
    public final void redo() {
        // Replays the same prebuilt redo operations, so redo creates no new elements or ids.
        execute();
    }
}
