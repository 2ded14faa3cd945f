package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IDeploymentConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class is the base for the commands which can edit a deployment configuration model.
 */
public abstract class AbstractDeploymentConfigurationCommand extends AbstractMFCommand {

    /**
     * Kept as the specific configuration type, because getWebProject() is needed when building
     * SetAttributeMFOperation instances.
     */
    protected IDeploymentConfiguration conf;

    public AbstractDeploymentConfigurationCommand(IDeploymentConfiguration conf) {
        super(conf);
        this.conf = conf;
    }

    /**
     * Compute the operations list needed to make IMFELement of the target
     * equal to the same IMFElement of the source for the attrs defined 
     *      
     * @param sourceElem  source of copy operation
     * @param targetElem  destination of copy operation
     * @param attrs  List of attributes to be copied
     * @return  operations list 
     */
    protected List<IMFOperation> getCopyOperations(IMFElement sourceElem, IMFElement targetElem, List<String> attrs) {
        // Only attributes the target's clipboard handler allows to be copied get an operation. The
        // cast requires that handler to be an AbstractWebMLElementClipboardHandler.
        Set<String> attributeNames = ((AbstractWebMLElementClipboardHandler) targetElem.getClipboardHandler())
                .getAttributeNamesToCopy();
        IMFRootElement webProject = conf.getWebProject();
        List<IMFOperation> ops = new ArrayList<IMFOperation>();
        for (String attr : attrs) {
            String value = sourceElem.valueOf('@' + attr);
            String oldValue = targetElem.valueOf('@' + attr);
            // Attributes whose values already match produce no operation, so two equal elements
            // give an empty list.
            if (!value.equals(oldValue)) {
                // A disallowed attribute is logged and skipped rather than aborting, so the
                // remaining attributes are still copied.
                if (!attributeNames.contains(attr)) {
                    Exception e = new Exception("Invalid Attribute '" + attr + "'");
                    WRUIStartupPlugin.logException(e, e.getLocalizedMessage(), "com.cyderex.ide.ui");
                    continue;
                }
                // An empty source value is passed as null instead of an empty string.
                ops.add(new SetAttributeMFOperation(targetElem, attr, StringUtils.defaultIfEmpty(value, null), webProject));
            }
        }
        return ops;
    }

    /**
     * Compute the operations list needed to undo a paste operation
     * @param oldState source element of the paste
     * @param newState element whose current attribute values are restored
     * @param attrs list of attributes to resume
     * @return operation list 
     */
    protected List<IMFOperation> getUndoOperations(IMFElement oldState, IMFElement newState, List<String> attrs) {
        IMFRootElement webProject = conf.getWebProject();
        List<IMFOperation> ops;
        ops = new ArrayList<IMFOperation>();
        for (String attr : attrs) {
            String oldValue = oldState.valueOf('@' + attr);
            String value = newState.valueOf('@' + attr);
            if (!value.equals(oldValue)) {
                ops.add(new SetAttributeMFOperation(newState, attr, StringUtils.defaultIfEmpty(value, null), webProject));
            }
        }
        return ops;
    }
}
