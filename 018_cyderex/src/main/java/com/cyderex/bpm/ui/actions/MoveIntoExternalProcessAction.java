/*
 * Turns an embedded subprocess into a subprocess that refers to a new, separate diagram.
 * isAvailableFor resets the shared fields, collects the embedded content (nodes, groups, text
 * annotations, and parameters apart) into copy infos, and records the current diagram UUID. run
 * reads those fields, so a true check must come first. run opens a new-diagram wizard, notes the
 * element each incoming connector targets, and then later on the UI thread pastes the content into
 * the new diagram, saves it and starts the conversion. createConvertMFElementCommand then points
 * the converted element and its couplings at the new diagram and queues connector retargeting with
 * undo.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.ui.commands.PasteIntoExternalProcessCommand;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.bpm.ui.wizards.NewEmptyBPMDiagramWizard;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.commands.ConvertMFElementCommand;
import com.cyderex.commons.mf.ui.commands.MFElementConverterContext;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;

public class MoveIntoExternalProcessAction extends ConvertToAnotherBPMElement {

  private IEmbeddedSubprocess embeddedSubprocess;
  private IMFRootElement targetRootElement;
  private CopyInfo copyInfo;
  /**
   * Parameters of the embedded process, pasted apart from the other content; stays null when there
   * are none.
   */
  private CopyInfo parametersCopyInfo;
  /**
   * UUID of the diagram holding the embedded subprocess; coupling references prefixed with it get
   * rebased.
   */
  private String currentDiagramRef;
  /**
   * UUID of the created diagram, set during the deferred paste and used as prefix for every
   * rewritten reference.
   */
  private String externalDiagramRef;
  /**
   * UUID of the first pool of the new diagram; joined to externalDiagramRef it forms the converted
   * element's targetId.
   */
  private String externalProcessRef;
  /**
   * For each incoming connector, the qualified UUID its targetId takes after the move; filled only
   * after the paste.
   */
  private Map<IMFElement, String> newTargetUUIDsMap;

  public MoveIntoExternalProcessAction(IWorkbenchPart part) {
    super(part);
  }

  @Override
  protected boolean isAvailableFor(IMFElement model) {
    // Clears the state of any earlier check, so a false result never leaves old references for
    // run.
    currentDiagramRef = null;
    externalProcessRef = null;
    newTargetUUIDsMap = null;
    copyInfo = null;
    parametersCopyInfo = null;
    targetRootElement = null;
    embeddedSubprocess = null;
    // A selected inner process is handled as its owning embedded subprocess.
    if (model instanceof IEmbeddedProcess) {
      model = model.getParentElement();
    }
    if (!super.isAvailableFor(model)) {
      return false;
    }
    if (!(model instanceof IEmbeddedSubprocess)) {
      return false;
    }
    targetRootElement = model.getRootElement();
    if (targetRootElement == null) {
      return false;
    }
    embeddedSubprocess = (IEmbeddedSubprocess) model;
    currentDiagramRef = embeddedSubprocess.getBPMProject().valueOf("@uuid");
    // Nodes, groups and text annotations form the content to move, gathered in a set; parameters
    // go to the pool's parameter container instead of a lane.
    Set<IMFElement> elems = new HashSet<IMFElement>();
    IEmbeddedProcess embeddedProcess = embeddedSubprocess
        .getEmbeddedProcess();
    elems.addAll(embeddedProcess.getBPMNodeList());
    elems.addAll(embeddedProcess.getGroupList());
    elems.addAll(embeddedProcess.getTextAnnotationList());
    if (embeddedProcess.getParameters() != null) {
      Set<IMFElement> params = new HashSet<IMFElement>(embeddedProcess
          .getParameters().getParameterList());
      if (!params.isEmpty()) {
        parametersCopyInfo = ClipboardManager.createCopyInfo(params);
      }
    }
    copyInfo = ClipboardManager.createCopyInfo(elems);
    // With no content to move the action is unavailable; having no parameters alone does not
    // disable it.
    if (copyInfo == null || copyInfo.clipboardElems.isEmpty()) {
      return false;
    }
    return true;
  }

  public void run() {
    IProject project = MFPlugin.getDefault().getFile(targetRootElement)
        .getProject();
    IWorkbench workbench = MFUIPlugin.getDefault().getWorkbench();
    final NewEmptyBPMDiagramWizard wizard = new NewEmptyBPMDiagramWizard();
    wizard.setDefaultFileName(BPMElementLabelProvider.INSTANCE
        .getText(embeddedSubprocess));
    wizard.init(workbench, new StructuredSelection(project));
    WizardDialog dialog = new WizardDialog(MFUIPlugin
        .getActiveWorkbenchShell(), wizard);
    dialog.create();
    // Enlarges the dialog to at least 500 by 500 while keeping a larger default, e.g. 420x600
    // becomes 500x600.
    Point defaultSize = dialog.getShell().getSize();
    dialog.getShell()
        .setSize(Math.max(500, defaultSize.x), Math.max(500, defaultSize.y));
    workbench.getHelpSystem().setHelp(dialog.getShell(),
        "org.eclipse.ui.new_wizard_shortcut_context");
    dialog.open();
    dialog.setBlockOnOpen(true);
    final IFile createdFile = wizard.getCreatedFile();
    // No file was created, so the model is left as it was.
    if (createdFile == null) {
      return;
    }
    final Map<IMFElement, String> incomingConnector2oldTargetIdRef = new HashMap<IMFElement, String>();
    // Before any paste, records for each connector entering the subprocess the id of the element
    // it targets; the paste result is later looked up by these old ids.
    for (IMFElement incomingConnector : embeddedSubprocess
        .selectElements("key('incomingFlowConnectors','"
            + embeddedSubprocess.valueOf("@id") + "')")) {
      String targetUUID = incomingConnector.valueOf("@targetId");
      IBPMElement targetElement = BPMHelper.getBPMElementByUUID(targetUUID);
      // A bare UUID such as u1 in a diagram with UUID d1 is retried as d1.u1.
      if (targetElement == null) {
        // retry with the diagram-qualified UUID
        targetUUID = incomingConnector.getRootElement().valueOf("@uuid")
            + '.' + targetUUID;
        targetElement = BPMHelper.getBPMElementByUUID(targetUUID);
      }
      // Connectors whose target resolves neither way are left out and keep their targetId.
      if (targetElement != null) {
        String oldTargetIdRef = targetElement.valueOf("@id");
        incomingConnector2oldTargetIdRef.put(incomingConnector,
            oldTargetIdRef);
      }
    }
    newTargetUUIDsMap = new HashMap<IMFElement, String>();
    // The paste and the conversion are queued on the display thread and run after this method has
    // returned.
    MFUIPlugin.getActiveWorkbenchShell().getDisplay()
        .asyncExec(new Runnable() {
          public void run() {
            try {
              DiagramsResourceCache.DiagramCachedResource cachedResource = DiagramsResourceCache.INSTANCE.getCachedResourceByFile(createdFile);
              // The new diagram's model comes from the resource cache; without it nothing is
              // pasted or converted.
              IBPMProject targetProject = cachedResource != null ? cachedResource.getModel() : null;
              if (DiagramsResourceCache.ENABLE_TEST) {
                IBPMProject oldBPMProject = BPMHelper.oldGetBPMProject(createdFile);
                if(!(""+oldBPMProject).equals(""+targetProject)) {
                  WRUIStartupPlugin.logException(new RuntimeException("Different content"), "com.cyderex.bpm.ui");
                }
              }
              
              if (targetProject == null) {
                return;
              }
              // Content goes into the first lane of the first pool of the new diagram, parameters
              // into that pool's parameters.
              IPool extProcess = targetProject.getPoolList().get(0);
              ILane targetLane = extProcess.getLaneList().get(0);
              if (parametersCopyInfo != null) {
                PasteIntoExternalProcessCommand cmdPastingParameters = new PasteIntoExternalProcessCommand(
                    parametersCopyInfo, extProcess.getParameters());
                cmdPastingParameters.execute();
              }
              PasteIntoExternalProcessCommand cmd = new PasteIntoExternalProcessCommand(
                  copyInfo, targetLane);
              cmd.execute();
              externalDiagramRef = targetProject.valueOf("@uuid");
              PasteOperationInfo pasteOpInfo = cmd
                  .getPasteOperationInfo();
              for (Map.Entry<IMFElement, String> entry : incomingConnector2oldTargetIdRef
                  .entrySet()) {
                IMFElement incomingConnector = entry.getKey();
                String oldTargetIdRef = entry.getValue();
                // Maps each connector's old target id through the paste result to its copy, then
                // qualifies the copy's UUID with the new diagram's, e.g. d2.u9.
                IMFElement newTargetElement = pasteOpInfo.createdElementsByOldId
                    .get(oldTargetIdRef);
                String newTargetUUID = externalDiagramRef + '.'
                    + newTargetElement.valueOf("@uuid");
                newTargetUUIDsMap.put(incomingConnector, newTargetUUID);
              }
              externalProcessRef = extProcess.valueOf("@uuid");
              // Saves the first open multi-editor whose input is the new diagram model, before the
              // conversion starts.
              for (IEditorReference editorRef : MFUIPlugin
                  .getEditors()) {
                IEditorPart part = editorRef.getEditor(false);
                if (!(part instanceof MFMultiEditor)) {
                  continue;
                }
                MFMultiEditor editor = (MFMultiEditor) part;
                if (editor.getInputModel() == targetProject) {
                  editor.doSave(null);
                  break;
                }
              }
              // Reached only after the paste, so externalDiagramRef, externalProcessRef and
              // newTargetUUIDsMap are all set when the conversion runs.
              MoveIntoExternalProcessAction.this.run(ISubprocess.class);
            } catch (Throwable e) {
              WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
            }
          }
        });
  }

  @Override
  protected final ConvertMFElementCommand createConvertMFElementCommand(
      MFElementConverterContext ctx, IMFElement newElement) {
    ((MFElement) newElement).setAttribute("targetId",
        externalDiagramRef + '.' + externalProcessRef);
    ISubprocess subprocess = (ISubprocess) newElement;
    // rebase coupling references from the current diagram onto the external one
    String attrName = "target";
    for (IMFElement coupling : subprocess.getInputCouplingList()) {
      String oldValue = coupling.valueOf('@' + attrName);
      if (StringUtils.isNotBlank(oldValue)) {
        String s0 = StringUtils.substringBefore(oldValue, ".");
        String s1 = StringUtils.substringAfter(oldValue, ".");
        if (s0.equals(currentDiagramRef)) {
          String newValue = externalDiagramRef + '.' + s1;
          ((MFElement) coupling).setAttribute(attrName, newValue);
        }
      }
    }
    // Output couplings get the same rebasing on their source attribute.
    attrName = "source";
    for (IMFElement coupling : subprocess.getOutputCouplingList()) {
      String oldValue = coupling.valueOf('@' + attrName);
      if (StringUtils.isNotBlank(oldValue)) {
        String s0 = StringUtils.substringBefore(oldValue, ".");
        String s1 = StringUtils.substringAfter(oldValue, ".");
        if (s0.equals(currentDiagramRef)) {
          String newValue = externalDiagramRef + '.' + s1;
          ((MFElement) coupling).setAttribute(attrName, newValue);
        }
      }
    }
    return new ConvertMFElementCommand(ctx, newElement) {
      @Override
      protected void addAdjustingOperation(Operations operations) {
        super.addAdjustingOperation(operations);
        // Each connector's current targetId is read when the operations are built, so undo
        // restores the value from before the move.
        for (Map.Entry<IMFElement, String> entry : newTargetUUIDsMap
            .entrySet()) {
          IMFElement incomingConnector = entry.getKey();
          String oldTargetUUID = incomingConnector.valueOf("@targetId");
          String newTargetUUID = entry.getValue();
          operations.redoAdjustExtIdRefOp
              .add(new SetAttributeMFOperation(incomingConnector,
                  "targetId", newTargetUUID, ctx.getRootElement()));
          operations.undoAdjustExtIdRefOp
              .add(new SetAttributeMFOperation(incomingConnector,
                  "targetId", oldTargetUUID, ctx.getRootElement()));
        }
      }
    };
  }

}
