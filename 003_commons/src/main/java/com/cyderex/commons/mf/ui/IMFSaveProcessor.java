/*
 * UI-side save processor keyed by model id, with an aboutToSave query per model and target file,
 * plus a process step.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.core.resources.IFile;

public interface IMFSaveProcessor extends com.cyderex.commons.mf.IMFSaveProcessor {

    String getModelId();

    boolean aboutToSave(IMFRootElement model, IFile file);

    void process(IMFRootElement model);
}
