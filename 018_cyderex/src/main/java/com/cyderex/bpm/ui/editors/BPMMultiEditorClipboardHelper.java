/*
 * Supplies the clipboard manager for BPM multi-editors. When the selection is exactly one BPM
 * project, copy is enabled. The copy is then done by the copy action of the first open BPM
 * explorer view found on the active workbench page, not by the editor's own copy. Any other
 * selection keeps the behaviour of the base ClipboardManager.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorClipboardHelper;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerCopyAction;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerRefactorActionGroup;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;

public class BPMMultiEditorClipboardHelper extends MFMultiEditorClipboardHelper {

	public ClipboardManager createClipboardManager(CommandStack commandStack,
			String modelId) {
		return new ClipboardManager(commandStack, modelId) {
			
			@Override
			protected boolean computeCopyEnabledStatus(ClipboardManagerData data) {
				// A lone project selection enables copy even where the base rule would not.
				if (checkBPMProject(data.selectedElements)) {
					return true;
				}
				return super.computeCopyEnabledStatus(data);
			}
			
			@Override
			protected void doCopy(ClipboardManagerData data) {
				try {
					if (checkBPMProject(data.selectedElements)) {
						IWorkbenchPage page = MFUIPlugin.getActiveWorkbenchPage();
						for (IViewReference viewRef : page.getViewReferences()) {
							// getView(false) does not create views that are not yet instantiated,
							// so only existing explorer views are considered.
							IViewPart viewPart = viewRef.getView(false);
							if (viewPart instanceof BPMExplorerView) {
								MFExplorerMainActionGroup mainActionGroup = ((BPMExplorerView)viewPart).getMFExplorerMainActionGroup();
								MFExplorerRefactorActionGroup refactorGroup = mainActionGroup.getRefactorGroup();
								MFExplorerCopyAction copyAction = refactorGroup.getCopyAction();
								copyAction.run();
								// The first BPM explorer found does the copy. If none is open, the
								// copy is skipped without falling back to the base copy.
								return;
							}
						}
						return;
					}
				}
				catch(Throwable e) {
					// If the explorer path throws, the error is logged and the base copy runs
					// instead.
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				
				}
				super.doCopy(data);
			}
		};
	}
	
    private static final boolean checkBPMProject(Set<IMFElement> selectedElements)
    {
        // True only for a non-null set holding exactly one element that is an IBPMProject; an
        // empty set, a null set or several elements give false.
        if(selectedElements != null && selectedElements.size() == 1 && selectedElements.iterator().next() instanceof IBPMProject) {
            return true;
        }
        return false;
    }
}
