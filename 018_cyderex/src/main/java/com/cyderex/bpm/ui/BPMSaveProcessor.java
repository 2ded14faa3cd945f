/*
 * Lets contributed BPM model savers approve or veto a save before the inherited save check runs.
 */
package com.cyderex.bpm.ui;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.contributors.ContributorsHandler;
import com.cyderex.bpm.ui.contributors.IBPMModelSaver;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.AbstractMFSaveProcessor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Save processor for BPM model.
 */
public class BPMSaveProcessor extends AbstractMFSaveProcessor {

  /**
   * Constructor.
   */
  public BPMSaveProcessor() {
    super("bpm"); //$NON-NLS-1$
  }

  public void process(IMFRootElement rootElem) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.cyderex.commons.mf.ui.AbstractMFSaveProcessor#aboutToSave(com.cyderex
   * .commons.mf.IMFRootElement, org.eclipse.core.resources.IFile)
   */
  @Override
  public boolean aboutToSave(IMFRootElement model, IFile file) {
    List<IBPMModelSaver> modelSavers = ContributorsHandler.getBPMModelSavers();
    for (IBPMModelSaver modelWriter : modelSavers) {
      try {
        // A saver that returns false vetoes the save at once, and the savers after it are not
        // asked.
        if (modelWriter.aboutToSave((IBPMProject) model, file)) {
          continue;
        }
        return false;
      }
      catch (Exception e) {
        // A failing saver, including a model that is not an IBPMProject, is only logged and does
        // not veto; the next saver is asked.
        WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui"); //$NON-NLS-1$
      }
    }
    // Reached when no saver vetoed, including when none are contributed; the superclass makes the
    // final decision.
    return super.aboutToSave(model, file);
  }
}
