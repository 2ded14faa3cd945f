/*
 * Configures the shared BPM new-file wizard for process diagrams that start from an empty diagram
 * template and open once created. Identifiers are derived from the target folder.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.BPMImages;

public class NewEmptyBPMDiagramWizard extends AbstractNewBPMFileWizard {
    public NewEmptyBPMDiagramWizard() {
        // Same settings as the standard diagram wizard except the template, which is the empty
        // diagram one.
        super("bpm",
                "Default",
                "Projects/EmptyDiagram.template",
                "Processes",
                "Process",
                "Process",
                BPMImages.getDescriptor(BPMImages.Key.ADD_DIAGRAM_WIZBAN));
    }

    /* (non-Javadoc)
     * @see com.cyderex.bpm.ui.wizards.AbstractNewBPMFileWizard#computeUUID(java.lang.Object)
     */
    @Override
    protected String computeUUID(Object folder) {
      // The folder is handed on to the helper rather than ignored.
      return BPMHelper.computeUUID(folder);
    }
    
    /* (non-Javadoc)
     * The new diagram is opened once created.
     */
    @Override
    protected boolean openFileWhenDone() {
      return true;
    }

}
