/*
 * Lets a property section pick the BPM elements that one of its model's attributes refers to,
 * using a navigable tree selection dialog, and checks stored references. The SelectionType chosen
 * at construction drives acceptBPMElement, which filters the dialog's tree, validates the user's
 * selection, filters the returned elements and backs validate. References are space-separated
 * qualified UUIDs, each a project id, a dot, then an element id. getReferencedElements resolves
 * them into file/element pairs, and getInitialSelection turns those into tree paths to preselect.
 * selectElementsToBrowse instead shows only the elements named in a UUID list, so the user can
 * choose which of them to browse.
 */
package com.cyderex.bpm.ui.helpers;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGenericStartEvent;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.viewers.BPMTreeContentProvider;
import com.cyderex.bpm.ui.viewers.BPMTreeFilter;
import com.cyderex.bpm.ui.viewers.BPMTreeLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class BPMSelectionHelper
{

   /**
    * Picks which branch of acceptBPMElement applies and supplies the label used in dialog titles
    * and descriptions.
    */
   private final SelectionType selectionType;

   /**
    * Read from the property section's model as "@" + attrName to get the current reference value
    * to preselect.
    */
   private final String attrName;

   /**
    * Decides whether the dialog allows several items, how its selection is validated and whether
    * the result is one UUID or a space-joined list.
    */
   private final boolean multipleSelection;

   /**
    * Passed to the dialog only by selectBPMElements; the browse dialog gets no help context.
    */
   private final String helpId;

   /**
    * Labels are not unique: DISTRIBUTION and USER_TASK both show "User Task", and START_EVENT and
    * FLOW_CONNECTOR_START_EVENT both show "Start Event", so titles alone don't tell these types
    * apart.
    */
   public static enum SelectionType
   {

      CONDITIONAL("Conditional"), DISTRIBUTION("User Task"), LANE("Lane"), MESSAGE("Message"), NOTIFICATION("Notified BPM Element"), ROLLBACK(
            "Rolled back BPM Element"), SERVICE_TASK("Service Task"), START_EVENT("Start Event"), FLOW_CONNECTOR_START_EVENT("Start Event"), SUBPROCESS_EXT_POOL(
            "Pool"), USER_TASK("User Task"),START_MEASUREMENT("Start Measurement");

      /**
       * Used as is in titles and lower-cased in descriptions, so LANE gives "Referenced Lane" and
       * "Select a lane:".
       */
      public final String name;

      private SelectionType(String name)
      {
         this.name = name;
      }

   }

   public BPMSelectionHelper(SelectionType selectionType, String attrName,
         boolean multipleSelection, String helpId)
   {
      this.selectionType = selectionType;
      this.attrName = attrName;
      this.multipleSelection = multipleSelection;
      this.helpId = helpId;
   }

   /**
    * Returns a qualified UUID in single mode, a space-joined list in multiple mode (an empty
    * string if nothing was accepted), or null on cancel, a null result, a non-BPM first item or
    * any exception.
    */
   public String selectBPMElements(MFPropertySection propSection)
   {
      // Kept final so the anonymous tree filter and selection validator can use it; the
      // FLOW_CONNECTOR_START_EVENT and SUBPROCESS_EXT_POOL rules cast it.
      final IMFElement model = propSection.getSingleModel();
      try
      {
         // The tree shows only elements that pass the same rules used later to validate and filter
         // the selection.
         BPMTreeFilter treeFilter = new BPMTreeFilter() {
            @Override
            public boolean acceptElement(IMFElement element)
            {
               return acceptBPMElement(element, model);
            }
         };
         IMFElement currentElement = propSection.getSingleModel();
         // The current model's file seeds the set of containers that stay expanded in the tree.
         IFile currentFile = MFPlugin.getDefault().getFile(
               currentElement.getRootElement());
         BPMTreeContentProvider contentProvider = new BPMTreeContentProvider(
               treeFilter);
         ILabelProvider labelProvider = new BPMTreeLabelProvider();
         IMFElement elem = propSection.getSingleModel();
         // May hold several space-separated UUIDs. If any token lacks a part on either side of the
         // dot, getReferencedElements returns null and getInitialSelection then yields an empty
         // list.
         String uuid = elem.valueOf("@" + attrName);
         List<Pair<IFile, IBPMElement>> ref = getReferencedElements(uuid,
               contentProvider);
         final List<Object> initialSelection = getInitialSelection(ref,
               contentProvider);
         // Top-level tree items whose data is not in this set get collapsed when the dialog builds
         // its tree.
         final Set<IContainer> usedContainers = new HashSet<IContainer>();
         usedContainers.add(currentFile.getProject());
         final Set<IContainer> usedVersions = new HashSet<IContainer>();
         usedVersions.add(currentFile.getParent());
         // Each preselected element's file is found by the uuid of its root element; its project
         // and folder are added so the branches holding preselected items stay expanded.
         for (Object obj : initialSelection)
         {
            // The cast holds because getInitialSelection builds only TreePath objects.
            TreePath treePath = (TreePath) obj;
            IFile file = BPMHelper
                  .getBPMFileByUUID(((IMFElement) treePath.getLastSegment())
                        .getRootElement().valueOf("@uuid"));
            if (file != null)
            {
               usedContainers.add(file.getProject());
               usedContainers.add(file.getParent());
            }
         }
         String title = getSelectionDialogTitle(selectionType, false);
         String descr = getSelectionDialogDescription(selectionType, false);
         NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
               MFUIPlugin.getActiveWorkbenchShell(), title, descr,
               labelProvider, contentProvider, contentProvider.root,
               initialSelection, multipleSelection)
         {
            // Runs after the superclass has built the tree; only top-level items are checked, and
            // any whose data is not a used container is collapsed.
            @Override
            protected Composite createSelectionComponent(Composite parent)
            {
               Composite comp = super.createSelectionComponent(parent);
               Tree tree = this.viewer.getTree();
               for (TreeItem treeItem : tree.getItems())
               {
                  if (!usedContainers.contains(treeItem.getData()))
                  {
                     treeItem.setExpanded(false);
                  }
               }
               return comp;
            }
         };
         selDialog.setHelpContextId(helpId);
         selDialog.setWidthChars(70);
         // Single mode needs exactly one IMFElement that acceptBPMElement accepts. Multiple mode
         // needs every item to be an accepted IMFElement, so an empty selection passes because the
         // loop never runs.
         selDialog.setSelectionValidation(new Predicate()
         {
            public boolean evaluate(Object object)
            {
               if (object instanceof IStructuredSelection)
               {
                  IStructuredSelection sel = (IStructuredSelection) object;
                  if (multipleSelection)
                  {
                     for (Object obj : sel)
                     {
                        if (!(obj instanceof IMFElement)
                              || !validateSelection((IMFElement) obj, model))
                        {
                           return false;
                        }
                     }
                     return true;
                  }
                  else if (sel.size() == 1
                        && sel.getFirstElement() instanceof IMFElement)
                  {
                     return validateSelection(
                           (IMFElement) sel.getFirstElement(), model);
                  }
               }
               return false;
            }
         });
         if (selDialog.open() == IDialogConstants.OK_ID)
         {
            Object[] res = selDialog.getSelectedElements();
            if (res == null)
               return null;
            // Each IBPMElement is checked again with acceptBPMElement; non-BPM or rejected items
            // are dropped rather than failing the call.
            if (multipleSelection)
            {
               List<String> uuids = new ArrayList<String>();
               for (int i = 0; i < res.length; i++)
               {
                  if (res[i] instanceof IBPMElement)
                  {
                     IBPMElement element = (IBPMElement) res[i];
                     if (acceptBPMElement(element, model))
                        uuids.add(BPMHelper.getQualifiedUUID(element));
                  }
               }
               return StringUtils.join(uuids, " ");
            }
            else
            {
               // Only res[0] is read; an empty array raises an index exception, which the catch
               // below logs before null is returned.
               if (res[0] instanceof IBPMElement)
               {
                  return BPMHelper.getQualifiedUUID((IBPMElement) res[0]);
               }
            }
         }
      }
      catch (Throwable e)
      {
         // Any Throwable, including one from a failed cast of the model, is logged under the
         // plugin id and the method falls through to return null.
         WRUIStartupPlugin.logException(e,
               "Unable to select a BPM element", "com.cyderex.bpm.ui");
      }
      return null;
   }

   /**
    * Returns the UUIDs the user chose. A blank value or one without a space is returned as a
    * single-item list, even if null or blank, and no dialog opens. Cancel or an exception gives an
    * empty list, and a null dialog result gives null.
    */
   public List<String> selectElementsToBrowse(final String uuids)
   {
      List<String> selectedIds = new ArrayList<String>();
      if (StringUtils.isBlank(uuids) || uuids.indexOf(" ") == -1)
      {
         selectedIds.add(uuids);
         return selectedIds;
      }
      // StringUtils.split drops empty tokens, so doubled spaces do not produce blank UUIDs.
      final String[] uuidArray = StringUtils.split(uuids, " ");
      try
      {
         // Only elements whose qualified UUID matches one in the list exactly are shown.
         BPMTreeFilter treeFilter = new BPMTreeFilter() {
            @Override
            public boolean acceptElement(IMFElement element)
            {
               return ArrayUtils.contains(uuidArray,
                     BPMHelper.getQualifiedUUID(element));
            }
         };
         BPMTreeContentProvider contentProvider = new BPMTreeContentProvider(
               treeFilter);
         ILabelProvider labelProvider = new BPMTreeLabelProvider();
         // Nothing is preselected and multiple selection is always on, whatever the configured
         // mode.
         List<Object> initialSelection = new ArrayList<Object>();
         String title = getSelectionDialogTitle(selectionType, true);
         String descr = getSelectionDialogDescription(selectionType, true);
         NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
               MFUIPlugin.getActiveWorkbenchShell(), title, descr,
               labelProvider, contentProvider, contentProvider.root,
               initialSelection, true);
         selDialog.setWidthChars(70);
         // Auto-expansion reveals the few filtered elements without manual navigation.
         selDialog.setAutoExpandLevel(true);
         // Accepts any structured selection made only of IMFElements, including an empty one,
         // without applying the selection-type rules.
         selDialog.setSelectionValidation(new Predicate()
         {
            public boolean evaluate(Object object)
            {
               if (object instanceof IStructuredSelection)
               {
                  IStructuredSelection sel = (IStructuredSelection) object;
                  for (Object obj : sel)
                  {
                     if (!(obj instanceof IMFElement))
                     {
                        return false;
                     }
                  }
                  return true;
               }
               return false;
            }
         });
         if (selDialog.open() == IDialogConstants.OK_ID)
         {
            // Non-BPM items in the result are skipped; the remaining ones are added in result
            // order.
            Object[] res = selDialog.getResult();
            if (res == null)
               return null;
            for (int i = 0; i < res.length; i++)
            {
               if (res[i] instanceof IBPMElement)
               {
                  IBPMElement element = (IBPMElement) res[i];
                  selectedIds.add(BPMHelper.getQualifiedUUID(element));
               }
            }
            return selectedIds;
         }
      }
      catch (Throwable e)
      {
         WRUIStartupPlugin.logException(e,
               "Unable to select a BPM element to browse", "com.cyderex.bpm.ui");
      }
      return selectedIds;
   }

   /**
    * Resolves each space-separated qualified UUID to its file and element. A null provider is
    * replaced by an unfiltered one. Unknown projects or elements are skipped. A null string makes
    * split return null, so the loop throws and an empty list is returned after logging.
    */
   public List<Pair<IFile, IBPMElement>> getReferencedElements(String uuids,
         BPMTreeContentProvider contentProvider)
   {
      if (contentProvider == null)
         contentProvider = new BPMTreeContentProvider(null);
      List<Pair<IFile, IBPMElement>> result = new ArrayList<Pair<IFile, IBPMElement>>();
      try
      {
         for (String uuid : StringUtils.split(uuids, " "))
         {
            // The split is at the first dot, so "a.b.c" gives project "a" and element "b.c".
            String bpmProjectId = StringUtils.substringBefore(uuid, ".");
            String bpmElementId = StringUtils.substringAfter(uuid, ".");
            // One malformed token makes the whole call return null, discarding pairs found for
            // earlier tokens.
            if (StringUtils.isBlank(bpmProjectId)
                  || StringUtils.isBlank(bpmElementId))
               return null;
            Pair<IFile, IBPMProject> pair = contentProvider
                  .getBPMProjectPairByUUID(bpmProjectId);
            if (pair != null)
            {
               IFile file = pair.first;
               IBPMProject bpmProject = pair.second;
               if (bpmProject != null)
               {
                  // Looks the element up through the project's 'elementsByUUID' key, with the
                  // element id placed between single quotes.
                  IMFElement element = bpmProject.selectSingleElement("key('elementsByUUID','" + bpmElementId + "')");
                  if (element instanceof IBPMElement)
                  {
                     result.add(new Pair<IFile, IBPMElement>(file,
                           (IBPMElement) element));
                  }
               }
            }
         }
         return result;
      }
      catch (Throwable e)
      {
         WRUIStartupPlugin.logException(e,
               "Unable to retrieve the referenced element(s): '" + uuids + "'",
               "com.cyderex.bpm.ui");
      }
      return result;
   }

   /**
    * Gives "Browse <label>" for the browse dialog and "Referenced <label>" for the reference
    * dialog.
    */
   private String getSelectionDialogTitle(SelectionType elementType,
         boolean browse)
   {
      if (browse)
      {
         return "Browse " + elementType.name;
      }
      else
      {
         return "Referenced " + elementType.name;
      }
   }

   /**
    * E.g. "Select the lane to browse:" when browsing, "Select a lane:" otherwise.
    */
   private String getSelectionDialogDescription(SelectionType elementType,
         boolean browse)
   {
      if (browse)
         return "Select the " + elementType.name.toLowerCase() + " to browse:";
      else
         return "Select a " + elementType.name.toLowerCase() + ":";
   }

   /**
    * Any case that falls through returns false. The model is only read for SUBPROCESS_EXT_POOL and
    * FLOW_CONNECTOR_START_EVENT, where it is cast to ISubprocess or IFlowConnector, so another
    * model type throws ClassCastException there.
    */
   private boolean acceptBPMElement(IMFElement element, IMFElement model)
   {
      if (selectionType == SelectionType.LANE)
      {
         if (element instanceof ILane && !BPMHelper.isManualLane((ILane) element))
         {
            return true;
         }
      }
      else if (selectionType == SelectionType.DISTRIBUTION)
      {
         // Tasks and choice gateways need a "custom" distribution policy and an explicit
         // "userExecution"; lanes need a "custom" policy and must not be manual.
         boolean customDistrib;
         if (element instanceof ITask || element instanceof IChoiceGateway)
         {
            customDistrib = "custom".equals(BPMHelper
                  .getDistributionPolicy(element));
            if (customDistrib
                  && "userExecution".equals(element.valueOf("@execution")))
               return true;
         }
         else if (element instanceof ILane)
         {
            customDistrib = "custom".equals(BPMHelper
                  .getDistributionPolicy(element));
            if (customDistrib && !BPMHelper.isManualLane((ILane) element))
               return true;
         }
      }
      else if (selectionType == SelectionType.NOTIFICATION)
      {
         // Lanes need either notification flag. Connectors also need a source lane that differs by
         // reference from the target node's lane. Tasks only need a non-blank duration, whatever
         // their flags.
         if (element instanceof ILane)
         {
            if ("true".equals(element.valueOf("@customNotification"))
                  ||
                  "true".equals(element.valueOf("@mailNotification")))
               return true;
         }
         else if (element instanceof IFlowConnector)
         {
            IFlowConnector fc = (IFlowConnector) element;
            if (("true".equals(element.valueOf("@customNotification")) ||
                  "true".equals(element.valueOf("@mailNotification"))) &&
                  fc.getLane() != fc.getTargetBPMNode().getLane())
               return true;
         }
         else if (element instanceof ITask)
         {
            return !StringUtils.isBlank(element.valueOf("@duration"));
         }
      }
      else if (selectionType == SelectionType.ROLLBACK)
      {
         // Applies to any element type; only the rollbackPolicy attribute matters.
         return "custom".equals(element.valueOf("@rollbackPolicy"));
      }
      else if (selectionType == SelectionType.MESSAGE)
      {
         // A task qualifies only if it has an IntermediateCatchingMessage child element.
         if (element instanceof ITask)
         {
            if (element.selectSingleElement("IntermediateCatchingMessage") != null)
               return true;
         }
         else if (element instanceof IStartMessage
               || element instanceof IIntermediateCatchingMessage)
         {
            return true;
         }
      }
      else if (selectionType == SelectionType.USER_TASK)
      {
         // Embedded subprocesses are tested before plain subprocesses, so an element matching both
         // is judged by whether its embedded process has no nodes.
         if (element instanceof IEmbeddedSubprocess)
         {
            return ((IEmbeddedSubprocess) element).getEmbeddedProcess()
                  .getAllBPMNodeList().isEmpty();
         }
         else if (element instanceof ISubprocess)
         {
            return StringUtils.isBlank(element.valueOf("@targetId"));
         }
         else if (element instanceof ITask || element instanceof IChoiceGateway)
         {
            // A missing or empty execution defaults to "userExecution", so a task with no
            // execution attribute counts as a user task.
            return "userExecution".equals(StringUtils.defaultIfEmpty(
                  element.valueOf("@execution"), "userExecution"));
         }
      }
      else if (selectionType == SelectionType.SERVICE_TASK)
      {
         // Checks run in order and the first match wins. E.g. a task with execution
         // "userExecution" and customModule "true" is accepted at the last step, while one with
         // neither attribute is rejected.
         if (!StringUtils.isBlank(element.valueOf("@moduleId")))
            return false;
         if (element instanceof IParallelGateway)
            return true;
         if (element instanceof ISubprocess
               || element instanceof IEmbeddedSubprocess)
            return false;
         String execution = element.valueOf("@execution");
         if ("serviceExecution".equals(execution))
         {
            return true;
         }
         if ("manualExecution".equals(execution))
         {
            return false;
         }
         if ("true".equals(element.valueOf("@customModule")))
            return true;
      }
      else if (selectionType == SelectionType.SUBPROCESS_EXT_POOL)
      {
         // Accepts any pool except the subprocess's own pool, compared by reference.
         if (element instanceof IPool)
         {
            IPool extPool = (IPool) element;
            if (((ISubprocess) model).getPool() != extPool)
            {
               return true;
            }
         }
      }
      else if (selectionType == SelectionType.START_MEASUREMENT)
      {
         // Measurements qualify only when MeasurementConnection computes their type as START.
         if (element instanceof IMeasurement)
         {
            IMeasurement m = (IMeasurement) element;
            if (MeasurementConnection.Type.START == MeasurementConnection.computeType(m))
            {
               return true;
            }
         }
      }
      else if (selectionType == SelectionType.FLOW_CONNECTOR_START_EVENT)
      {
         if (element instanceof IGenericStartEvent)
         {
            IGenericStartEvent startEvent = (IGenericStartEvent) element;
            // Assumes the model is a flow connector; start events qualify only when its target is
            // a subprocess.
            IBPMNode targetNode = ((IFlowConnector) model).getTargetBPMNode();
            // Checks applied if the target is a subprocess with an external pool
            if (targetNode instanceof ISubprocess)
            {
               BPMHelper.TargetEventInfo externalPoolInfo = BPMHelper.getTargetEventInfo(targetNode);
               // With no target event info, extPool is null, so only start events whose pool is
               // null match.
               IMFElement extPool = externalPoolInfo != null ? externalPoolInfo.extElement : null;
               if(startEvent.getPool() == extPool)
               {
                  return true;
               }
            }
         }
      }
      else if (selectionType == SelectionType.START_EVENT)
      {
         return element instanceof IStartEvent;
      }
      else if (selectionType == SelectionType.CONDITIONAL)
      {
         if (element instanceof IIntermediateCatchingConditional)
         {
            return "true".equals(element.valueOf("@customModule"));
         }
         else if (element instanceof IStartConditional)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Builds one tree path per reference by walking up through the content provider's parents,
    * prepending each. E.g. an element with parents A then B under the workspace root gives the
    * path [B, A, element]. The root itself is left out, and a null parent ends the walk early.
    */
   private List<Object> getInitialSelection(
         List<Pair<IFile, IBPMElement>> references,
         BPMTreeContentProvider contentProvider)
   {
      List<Object> list = new ArrayList<Object>();
      if (references == null || references.isEmpty())
         return list;
      for (Pair<IFile, IBPMElement> ref : references)
      {
         List<Object> temp = new ArrayList<Object>();
         Object obj = ref.second;
         while (!(obj instanceof IWorkspaceRoot))
         {
            temp.add(0, obj);
            obj = contentProvider.getParent(obj);
            if (obj == null)
               break;
         }
         list.add(new TreePath(temp.toArray()));
      }
      return list;
   }

   /**
    * Dialog validation and the tree filter therefore apply identical rules.
    */
   private boolean validateSelection(IMFElement element, IMFElement model)
   {
      return acceptBPMElement(element, model);
   }

   /**
    * Returns null when every UUID in the value resolves and is accepted, when the value is null,
    * or when it holds no tokens; otherwise it returns the message for the first failing UUID.
    * Plural wording depends on the total number of UUIDs, not on how many fail.
    */
   public String validate(IMFElement model, Object value)
   {
      if (value == null)
         return null;
      String[] uuids = StringUtils.split(value.toString(), " ");
      for (String uuid : uuids)
      {
         IMFElement bpmElement = BPMHelper.getBPMElementByUUID(uuid);
         if (bpmElement == null)
         {
            if (uuids.length > 1)
            {
               return "One or more referenced BPM elements are invalid";
            }
            return "The referenced BPM element is invalid";
         }
         if (this.selectionType == SelectionType.LANE)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               if (uuids.length > 1)
               {
                  return "One or more referenced BPM lanes contain only manual tasks";
               }
               return "The referenced BPM lane contains only manual tasks";
            }
         }
         else if (this.selectionType == SelectionType.SERVICE_TASK)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               if (uuids.length > 1)
               {
                  return "One or more referenced BPM elements are not service tasks";
               }
               return "The referenced BPM element must be of type service task";
            }
         }
         else if (this.selectionType == SelectionType.USER_TASK)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               if (uuids.length > 1)
               {
                  return "One or more referenced BPM elements are not user tasks";
               }
               return "The referenced BPM element must be of type user task";
            }
         }
         else if (this.selectionType == SelectionType.NOTIFICATION)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               if (uuids.length > 1)
               {
                  return "One or more referenced BPM elements do not support notification";
               }
               return "The referenced element does not support notification";
            }
         }
         else if (this.selectionType == SelectionType.ROLLBACK)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               if (uuids.length > 1)
               {
                  return "One or more referenced BPM elements do not support rollback";
               }
               return "The referenced element does not support rollback";
            }
         }
         else if (this.selectionType == SelectionType.DISTRIBUTION)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               if (uuids.length > 1)
               {
                  return "One or more referenced BPM elements do not support custom distribution policy";
               }
               return "The referenced element does not support custom distribution policy";
            }
         }
         else if (this.selectionType == SelectionType.CONDITIONAL)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               if (uuids.length > 1)
               {
                  return "One or more referenced BPM elements do not support a conditional module";
               }
               return "The referenced element does not support a conditional module";
            }
         }
         else if (this.selectionType == SelectionType.FLOW_CONNECTOR_START_EVENT)
         {
            if (!acceptBPMElement(bpmElement, model))
            {
               return "The referenced BPM element belongs to a wrong process";
            }
         }
         else if (this.selectionType == SelectionType.START_EVENT)
         {
               // Unlike the other branches this tests the type directly, but for START_EVENT that
               // is the same test acceptBPMElement applies.
               if (!(bpmElement instanceof IStartEvent))
               {
                  if (uuids.length > 1)
                  {
                     return "One or more referenced start event elements are invalid";
                  }
                  return "The referenced start event element is invalid";
               }
         }
         // MESSAGE, SUBPROCESS_EXT_POOL and START_MEASUREMENT have no branch above and are checked
         // only here; for the other types this repeats a test that has already passed.
         if (!acceptBPMElement(bpmElement, model))
         {
            if (uuids.length > 1)
            {
               return "One or more referenced elements are invalid";
            }
            return "The referenced BPM element is invalid";
         }
      }
      return null;
   }

}
