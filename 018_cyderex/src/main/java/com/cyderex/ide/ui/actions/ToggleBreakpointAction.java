/*
 * Adds or removes one debug breakpoint of a given type and group on the model element selected in
 * a workbench part. The constructor fixes which of the two this instance does and picks an icon
 * for the breakpoint's current state. calculateEnabled and run both resolve the selection through
 * getElement. Adding builds a WebBreakpoint from the element's label and graphical location and
 * registers it with the platform breakpoint manager. Removing looks up the registered breakpoint
 * by model file, element XPath, type and group, then deletes it.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.debug.presentation.WebModelPresentation;
import com.cyderex.ide.ui.editors.WebMLDebugLocationManager;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public final class ToggleBreakpointAction extends LazySelectionAction {
   /**
    * Chooses run's branch: false adds a new breakpoint, true removes the existing one.
    */
   private final boolean alreadyAdded;
   private final String typeName;
   private final String groupName;
   
   public ToggleBreakpointAction(IWorkbenchPart part, boolean alreadyAdded, boolean alreadyEnabled, String typeName, String groupName) {
      super(part);
      this.alreadyAdded = alreadyAdded;
      // Null type and group names become empty strings, so the id below and the equals checks in
      // findWebBreakpoint never see null.
      this.typeName = StringUtils.defaultString(typeName);
      this.groupName = StringUtils.defaultString(groupName);
      // The id joins class name, type and group with '$'. For example, type "A" and group "B" give
      // "...ToggleBreakpointAction$A$B", so each type/group pair gets its own id.
      setId(new StringBuilder()
         .append(ToggleBreakpointAction.class.getName())
         .append("$").append(this.typeName)
         .append("$").append(this.groupName).toString());

      ImageDescriptor imageDescriptor = null;

      // alreadyEnabled is checked before alreadyAdded. An enabled breakpoint shows a begin, end or
      // plain breakpoint icon, chosen by its group's execution type. One that is added but not
      // enabled shows the disabled icon, and anything else falls through to the blank icon.
      if (alreadyEnabled) {
         MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType executionType = WebMLDebugLocationManager.getExecutionType(this.groupName);
         if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.BEGIN == executionType) {
            imageDescriptor = WebMLImages.getDescriptor(WebMLImages.Key.BEGIN_BREAKPOINT);
         } else if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.END == executionType) {
            imageDescriptor = WebMLImages.getDescriptor(WebMLImages.Key.END_BREAKPOINT);
         } else {
            imageDescriptor = MFImages.getDescriptor(MFImages.Key.BREAKPOINT);            
         }
      } else if (alreadyAdded) {
         imageDescriptor = MFImages.getDescriptor(MFImages.Key.BREAKPOINT_DIS);         
      }
      
      if (imageDescriptor == null) {
         imageDescriptor = MFImages.getDescriptor(MFImages.Key.BLANK);
      }
      setImageDescriptor(imageDescriptor);
   }

   @Override
   protected final boolean calculateEnabled() {
      // Enabled exactly when getElement finds an element, so links excluded there also disable the
      // action.
      if (getElement() == null) return false;
      return true;
   }
   
   private IMFElement getElement() {
      IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
      // A link whose @type attribute is "normal" counts as no element, so it can take no
      // breakpoint.
      if (element instanceof ILink && "normal".equals(element.valueOf("@type"))) {
         return null;
      }
      return element;
   }
   

   @Override
   public void run() {
      try {
         IMFElement element = getElement();
         if (element == null) return;
         IMFRootElement rootElement = element.getRootElement();
         IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
         if (!alreadyAdded) {
            addBreakpoint(modelFile, element);
         } else {
            // The element's XPath is compared with the location stored on each breakpoint.
            WebBreakpoint wbkp = findWebBreakpoint(modelFile, element.getXPath(), typeName, groupName);
            if (wbkp == null) {
               // A missing breakpoint is thrown only so the catch below logs it with the element
               // id, type and group; nothing reaches the caller.
               throw new RuntimeException(new StringBuilder()
                  .append("Breakpoint not found for element ").append(element.getFinalId())
                  .append(" type=").append(typeName)
                  .append(" group=").append(groupName)
                  .toString());
            }
            removeBreakpoint(wbkp);            
         }
      } catch (Throwable exception) {
         WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
      }
   }
   
   
   private void addBreakpoint(IFile modelFile, IMFElement element) throws CoreException {
      String preferredText = WebMLElementLabelProvider.INSTANCE.getText(element);
      // The graphical location supplies the locations and graph editor paths stored on the
      // breakpoint; the label text is passed along as its preferred text.
      WebModelPresentation.WebDebugGraphicalLocation grLoc = WebModelPresentation.WebDebugGraphicalLocation.get(element);
      WebBreakpoint wbkp = new WebBreakpoint(
            modelFile,         
            typeName, groupName,
            grLoc.locations, grLoc.graphEditorPath, grLoc.graphEditorInputPath, preferredText);
      // Registration with the platform breakpoint manager makes the breakpoint known to the
      // debugger and to later findWebBreakpoint lookups.
      DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(wbkp);      
   }
   
   private void removeBreakpoint(WebBreakpoint wbkp) throws CoreException {
      wbkp.delete();      
   }
   
   private static final WebBreakpoint findWebBreakpoint(IFile modelFile, String location, String typeName, String groupName) {      
      // Only breakpoints under the "web.debugModel" model id are scanned, and each one is cast to
      // WebBreakpoint.
      IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel");
      if (breakpoints == null || breakpoints.length<=0) {
         return null;
      }
      for (IBreakpoint bkp : breakpoints) {
         WebBreakpoint wbkp = (WebBreakpoint)bkp;
         // All four keys must match. A breakpoint with a null type or group never matches, and the
         // first match wins.
         if (!modelFile.equals(wbkp.getModelFile()) || !location.equals(wbkp.getLocation())) continue;
         ILocationType type = wbkp.getType();
         if (type == null || !typeName.equals(type.name())) continue;
         ILocationStepGroup group = wbkp.getGroup(); 
         if (group == null || !groupName.equals(group.name())) continue;
         return wbkp;
      }
      return null;
   }   
}
