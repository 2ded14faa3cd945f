/*
 * Decides whether the current selection can be wrapped into a new module and, if so, which kind,
 * then hands off to the matching wizard launcher. calculateEnabled does the analysis and stores
 * the results in fields: the selected elements, their common parent, the module type, the unit
 * tags the copy cannot recognize, and the clipboard element set. run reads those fields and asks
 * for confirmation when unknown unit tags exist. It then passes everything to
 * TransformIntoOperationModule for operation and hybrid modules, or to TransformIntoContentModule
 * for content modules.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.UnknownElement;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class TransformIntoModuleAction extends LazySelectionAction {
   /**
    * Tags of selected units the copy could not recognize; filled in calculateEnabled and listed in
    * run's confirmation dialog.
    */
   private Collection<String> unknownTags;

   public TransformIntoModuleAction(IWorkbenchPart part) {
      super(part);
   }
   
   private ClipboardElementSet clipboardElementSet;
   private IMFRootElement targetRootElement;
   private List<IWebMLElement> elements;
   private IMFElement parentNewElem = null;
   private Class<? extends IMFElement> modulePublicType;
   
   @Override
   protected final boolean calculateEnabled() {
      
      // Fields from the previous selection are reset before the new one is analyzed; run returns
      // at once while modulePublicType is null.
      targetRootElement = null;
      parentNewElem = null;
      elements = null;
      unknownTags = null;
      modulePublicType = null;
      
      Set<IWebMLElement> selectedElements = WebMLSurroundWithElementAction.computeModelElements(getSelection());
      if (selectedElements == null || selectedElements.isEmpty()) {
         return false;
      }

      boolean findHybridModuleInstanceUnit = false;
      elements = new ArrayList<IWebMLElement>(selectedElements);
      
      Set<Class<? extends IMFElement>> allPublicTypes = new HashSet<Class<? extends IMFElement>>();
      for (IMFElement elem:selectedElements) {
         if ("ModuleInstanceUnit".equals(elem.getQName().getQualifiedName())) {
            // The flag stays true once set. Any ModuleInstanceUnit whose @moduleId resolves to a
            // hybrid module makes the result a hybrid module.
            findHybridModuleInstanceUnit |= elem.getElementById(elem.valueOf("@moduleId")) instanceof IHybridModule;
         }
         allPublicTypes.add(elem.getPublicType());
         
         IMFElement p = elem.getParentElement();
         if (p == null) {
            return false;
         }
         // Units sit inside content-units or operation-units containers, so the container is
         // skipped and its owner becomes the candidate parent. For example, two units in the
         // content-units container of page P both yield P.
         if (p.getPublicType() == IContentUnits.class || p.getPublicType() == IOperationUnits.class) {
            p = p.getParentElement();
         }
         if (parentNewElem == null) {
            parentNewElem = p;
         } else {
            // Every element must have the same parent, compared by identity, or the action is
            // disabled.
            if (p != parentNewElem) {
               return false;
            }            
         } 
      }
      
      // A parent of these kinds gives an operation module. It becomes a hybrid module when a
      // selected instance unit points to a hybrid module, or when the parent is a site view or
      // area and a page is selected. An abstract page parent gives a content module, and any other
      // parent disables the action.
      if (parentNewElem instanceof ISiteView ||
          parentNewElem instanceof IArea ||
          parentNewElem instanceof IOperationGroup ||
          parentNewElem instanceof IPort ||
          parentNewElem instanceof IJob ||
          parentNewElem instanceof IOperationModule || 
          parentNewElem instanceof IHybridModule) {
         modulePublicType = IOperationModule.class;
         if (findHybridModuleInstanceUnit ||
               ((parentNewElem instanceof ISiteView || parentNewElem instanceof IArea) &&
                allPublicTypes.contains(IPage.class))) {
            modulePublicType = IHybridModule.class;
         }
      } else if (parentNewElem instanceof IAbstractPage) {
         modulePublicType = IContentModule.class;
      }
      
      if (modulePublicType == null) {
         return false;
      }
      
      IMFElement firstElem = selectedElements.iterator().next();
      targetRootElement = firstElem.getRootElement();
      if (targetRootElement == null) {
         return false;
      }

      // The clipboard handler for the chosen module type lists the element types it accepts. A
      // selection containing any other type disables the action.
      AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler)firstElem.getClipboardHandler(modulePublicType);
      Set<Class<? extends IMFElement>> publicTypes = handler.getPublicTypes();
      for (IMFElement elem:selectedElements) {
         if (!publicTypes.contains(elem.getPublicType())) {
            return false;            
         }
      }
      
      CopyInfo copyInfo = ClipboardManager.createCopyInfo(selectedElements);
      
      unknownTags = new HashSet<String>();
      for (UnknownElement unknownElem:copyInfo.unknownSet) {
         // Unknown elements that are not units are left out of the warning.
         if (unknownElem.isUnit) {
            unknownTags.add(unknownElem.tag);
         }
      }
      
      clipboardElementSet = null;
      // With nothing to copy, the set stays null and run stops after the unknown-tag question.
      if (!copyInfo.clipboardElems.isEmpty()) {
         clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges, copyInfo.copyInfoContributor);
      }
      
      return true;
   }
   
   public void run() {
      if (modulePublicType == null) return;
      
      Display display = PlatformUI.getWorkbench().getDisplay();
      Shell shell = display.getActiveShell();

      // For example, action text "Wrap" gives the title "Wrap Problems" and the first message line
      // "Cannot perform the wrap.".
      String titleProblemDialog = new StringBuilder()
         .append(getText()).append(" Problems").toString();
      String firstProblemMsg = new StringBuilder()
         .append("Cannot perform the ")
         .append(getText().toLowerCase())
         .append(".\n").toString();
      if (unknownTags != null && !unknownTags.isEmpty()) {
         List<String> tagNameList = new ArrayList<String>(unknownTags);
         // Tags are sorted and joined with ", ", so {"b", "a"} is shown as "a, b". Answering No
         // cancels the action.
         Collections.sort(tagNameList);
         String tagNames = StringUtils.join(tagNameList.toArray(new String[0]), ", ");
         boolean res = MessageDialog.openQuestion(shell, 
               titleProblemDialog,
               new StringBuilder()
                  .append(firstProblemMsg)
                  .append("The following unit types are unrecognized: ")
                  .append(tagNames).append(" .\n")
                  .append("Continue?").toString());
         if (!res) return;
      }
      
      if (clipboardElementSet == null) {
         return;
      }
      
      // Hybrid modules also go through the operation module launcher, with modulePublicType
      // telling the two apart. Any other type ends in an exception.
      if (modulePublicType == IOperationModule.class || modulePublicType == IHybridModule.class) {
         TransformIntoOperationModule.run(getWorkbenchPart(), getText(), unknownTags, clipboardElementSet, elements, parentNewElem, modulePublicType);
      } else if (modulePublicType == IContentModule.class) {
         TransformIntoContentModule.run(getWorkbenchPart(), getText(), unknownTags, clipboardElementSet, elements, parentNewElem, modulePublicType);
      } else {
         throw new RuntimeException();
      }      
   }   
}
