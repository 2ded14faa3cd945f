/*
 * Base save processor that holds a fixed model id and leaves process to subclasses.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.core.resources.IFile;

public abstract class AbstractMFSaveProcessor implements IMFSaveProcessor {

    private final String modelId;

    public AbstractMFSaveProcessor(String modelId) {
        this.modelId = modelId;
    }

    public final String getModelId() {
        return modelId;
    }

    /**
     * The default answers true for every model and file. Subclasses may override it.
     */
    public boolean aboutToSave(IMFRootElement model, IFile file) {
        return true;
    }
}
