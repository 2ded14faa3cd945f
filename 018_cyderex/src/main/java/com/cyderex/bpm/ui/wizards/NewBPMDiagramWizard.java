/*
 * Configures the shared BPM new-file wizard for process diagrams built from the standard template,
 * with identifiers derived from the target folder.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.BPMImages;

public class NewBPMDiagramWizard extends AbstractNewBPMFileWizard {
    public NewBPMDiagramWizard() {
        super("bpm",
                "Default",
                "Projects/Standard.template",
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
        // Unlike the wizards that call the no-argument form, this one passes the folder so the
        // helper can take it into account.
        return BPMHelper.computeUUID(folder);
    }
}
