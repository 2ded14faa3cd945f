/*
 * Applies a set of parameter coupling settings to a generic link and records every change so it
 * can be undone and redone. execute sets the automaticCoupling flag, then, for manual coupling,
 * walks the per-parameter maps, creating or updating link parameters and rebuilding the
 * keywordOrder attribute; parameters not matched by any map are deleted through the MFUpdater.
 * Each change is applied at once and appended as a redo/undo operation pair to the two shared
 * lists. undo and redo only replay those lists, so they depend on execute having run first.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Undoable command for updating link coupling
 * 
 */
public final class UpdateLinkCouplingCommand extends AbstractMFCommand {

   /**
    * Link whose attributes and parameter children are changed; its root element also supplies the
    * updater and the id provider.
    */
   private final IGenericLink link;

   /**
    * One map per parameter, read by key ("id", "label", "source", "target", "targetVariable",
    * "constant", "fromPassing", "passing", "keyword", "orderIndex"); a blank "id" means the
    * parameter is new.
    */
   private List<Map<String, Object>> couplingInfo;

   /**
    * Filled by execute in the order the changes were applied; redo replays this list unchanged.
    */
   public List<IMFOperation> redoOperations;

   /**
    * Filled alongside redoOperations with the inverse of each change; undo runs it in the same
    * recorded order.
    */
   public List<IMFOperation> undoOperations;

   /**
    * When true, couplingInfo is skipped and every existing parameter of the link is deleted.
    */
   private boolean automaticCoupling;

   /**
    * UpdateLinkCouplingCommand constructor
    * 
    * @param link
    *            the non null generic link to change
    * @param couplingInfo
    *            the configuration data for each parameters.
    * @param automaticCoupling
    *            whether the link uses automatic coupling
    */
   public UpdateLinkCouplingCommand(IGenericLink link,
         List<Map<String, Object>> couplingInfo, boolean automaticCoupling) {
      super(link);
      this.link = link;
      this.couplingInfo = couplingInfo;
      this.automaticCoupling = automaticCoupling;

      // Both lists start empty, so undo or redo before execute only ends the operation session.
      redoOperations = new ArrayList<IMFOperation>();
      undoOperations = new ArrayList<IMFOperation>();
   }

   public final void execute() {
      MFUpdater updater = link.getRootElement().getModelUpdater();
      // Manual coupling stores null rather than "false", which removes the attribute;
      // changeAttribute records nothing if it is already blank.
      changeAttribute(link, "automaticCoupling", //$NON-NLS-1$
         automaticCoupling ? "true" : null, updater);

      // Every current parameter starts as a deletion candidate; matched ones are removed below, so
      // with automatic coupling or a null couplingInfo all of them are deleted.
      List<ILinkParameter> paramsToDelete = link.getLinkParameterList();
      if (!automaticCoupling && couplingInfo != null) {
         List<Pair<String, Integer>> orderInfoList = new ArrayList<Pair<String, Integer>>();
         // Ids handed to new parameters during this loop, passed to the id provider together with
         // the model's ids because the new elements share one updater pass.
         Set<String> reservedIds = new HashSet<String>();
         for (Iterator<Map<String, Object>> iter = couplingInfo.iterator(); iter.hasNext();) {
            Map<String, Object> map = iter.next();
            
            String id = (String) map.get("id"); //$NON-NLS-1$
            Pair<String, Integer> orderInfo = null;
            // A blank id creates a new parameter; any other id is looked up under the link and its
            // attributes are updated in place.
            if (StringUtils.isBlank(id)) {
               orderInfo = createLinkParameter(map, reservedIds, updater);
            } else {
               ILinkParameter linkParameter = (ILinkParameter) link.getElementById(id);
               orderInfo = updateLinkParameter(linkParameter, map, updater);
               paramsToDelete.remove(linkParameter);
            }
            // Only parameters with an orderIndex (or keywords given the fallback index) take part
            // in keywordOrder.
            if (orderInfo != null && orderInfo.second != null) {
               orderInfoList.add(orderInfo);
            }
         }

         // Sorts by ascending orderIndex; Collections.sort is stable, so equal indices keep
         // couplingInfo order. For example (p1, 2), (p2, 0), (p3, 2) becomes p2, p1, p3.
         Collections.sort(orderInfoList, new Comparator<Pair<String, Integer>>() {
            public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
               return (o1.second).intValue() - (o2.second).intValue();
            }
         });

         StringBuffer sb = new StringBuffer();
         for (Iterator<Pair<String, Integer>> iter = orderInfoList.iterator(); iter.hasNext();) {
            Pair<String, Integer> pair = iter.next();
            sb.append(pair.first + " "); //$NON-NLS-1$
         }
         // Trimming drops the trailing space, so the example above gives "p2 p1 p3"; an empty list
         // gives "", which clears the attribute.
         String newKeywordOrder = sb.toString().trim();
         changeAttribute(link, "keywordOrder", newKeywordOrder, updater); //$NON-NLS-1$
      }

      // Deletion goes through the updater, which returns its own redo and undo lists; these are
      // appended after the attribute and add operations.
      if (!paramsToDelete.isEmpty()) {
         updater.prepareToDelete(paramsToDelete);
         Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update(false);
         redoOperations.addAll(undoRedoOperations.first);
         undoOperations.addAll(undoRedoOperations.second);
      }
      endOperationSession();
   }

   /**
    * Rewrites an existing parameter to match its map and returns its (id, orderIndex) pair, or
    * null when it has no index; every attribute not used by the chosen mode is set to null so
    * values from an earlier mode are cleared.
    */
   private Pair<String, Integer> updateLinkParameter(ILinkParameter linkParameter,
         Map<String, Object> map, MFUpdater updater) {
      Pair<String, Integer> orderInfo = null;
      String label = (String) map.get("label"); //$NON-NLS-1$
      String source = (String) map.get("source"); //$NON-NLS-1$
      String target = (String) map.get("target"); //$NON-NLS-1$
      String targetVariable = (String) map.get("targetVariable"); //$NON-NLS-1$
      boolean constant = Boolean.TRUE.equals(map.get("constant")); //$NON-NLS-1$
      boolean fromPassing = Boolean.TRUE.equals(map.get("fromPassing")); //$NON-NLS-1$
      boolean passing = Boolean.TRUE.equals(map.get("passing")); //$NON-NLS-1$
      boolean keyword = Boolean.TRUE.equals(map.get("keyword")); //$NON-NLS-1$
      Integer orderIndex = (Integer) map.get("orderIndex"); //$NON-NLS-1$
      // A keyword without an index is given Integer.MAX_VALUE so it sorts after all indexed
      // parameters, and the gap is logged.
      if (keyword && orderIndex == null) {
         orderIndex = Integer.MAX_VALUE;
         WRUIStartupPlugin.logException(
            new Exception("Missing orderIndex for a keyword parameter"), //$NON-NLS-1$
            "com.cyderex.ide.ui"); //$NON-NLS-1$
      }
      if (orderIndex != null) {
         orderInfo = new Pair<String, Integer>(linkParameter.valueOf("@id"), orderIndex);
      }

      changeAttribute(linkParameter, "name", label, updater); //$NON-NLS-1$
      // fromPassing wins over passing and keyword, which win over constant; e.g. switching a
      // constant to a plain source writes source and clears sourceValue, sourceLinkParameter and
      // blank.
      if (fromPassing) {
         changeAttribute(linkParameter, "sourceLinkParameter", source, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "source", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "sourceValue", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "blank", null, updater); //$NON-NLS-1$
      } else if (passing || keyword) {
         // A constant keyword keeps its literal in sourceValue; a non-constant passing or keyword
         // parameter keeps it in source.
         if (constant && keyword) {
            changeAttribute(linkParameter, "source", null, updater); //$NON-NLS-1$
            changeAttribute(linkParameter, "sourceValue", source, updater); //$NON-NLS-1$
         } else {
            changeAttribute(linkParameter, "source", source, updater); //$NON-NLS-1$
            changeAttribute(linkParameter, "sourceValue", null, updater); //$NON-NLS-1$
         }
         changeAttribute(linkParameter, "blank", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "sourceLinkParameter", null, updater); //$NON-NLS-1$
      } else {
         if (constant) {
            changeAttribute(linkParameter, "sourceValue", source, updater); //$NON-NLS-1$
            // An empty constant is flagged with blank="true"; a non-empty one has the flag
            // removed.
            changeAttribute(linkParameter, "blank", StringUtils.isBlank(source) ? "true" : null, //$NON-NLS-1$ //$NON-NLS-2$
               updater);
            changeAttribute(linkParameter, "source", null, updater); //$NON-NLS-1$
            changeAttribute(linkParameter, "sourceLinkParameter", null, updater); //$NON-NLS-1$
         } else {
            changeAttribute(linkParameter, "source", source, updater); //$NON-NLS-1$
            changeAttribute(linkParameter, "sourceValue", null, updater); //$NON-NLS-1$
            changeAttribute(linkParameter, "sourceLinkParameter", null, updater); //$NON-NLS-1$
            changeAttribute(linkParameter, "blank", null, updater); //$NON-NLS-1$
         }
      }
      // passing is checked before keyword, so a map with both flags becomes a passing parameter;
      // only the plain case keeps target and targetVariable.
      if (passing) {
         changeAttribute(linkParameter, "target", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "targetVariable", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "passing", "true", updater); //$NON-NLS-1$ //$NON-NLS-2$
         changeAttribute(linkParameter, "keyword", null, updater); //$NON-NLS-1$
      } else if (keyword) {
         changeAttribute(linkParameter, "target", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "targetVariable", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "passing", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "keyword", "true", updater); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
         changeAttribute(linkParameter, "target", target, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "targetVariable", targetVariable, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "passing", null, updater); //$NON-NLS-1$
         changeAttribute(linkParameter, "keyword", null, updater); //$NON-NLS-1$
      }
      return orderInfo;
   }

   /**
    * Applies one attribute change immediately and records its inverse, skipping it when the values
    * are equal or both blank; e.g. old "" and new null records nothing, while old "x" and new null
    * clears it with an undo that restores "x".
    */
   private void changeAttribute(IMFElement element, String attribute, String value,
         MFUpdater updater) {
      String oldValue = element.valueOf("@" + attribute); //$NON-NLS-1$
      if (!oldValue.equals(value) && (!StringUtils.isBlank(oldValue) || !StringUtils.isBlank(value))) {
         SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, attribute,
               value, rootElem);
         SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, attribute,
               oldValue, rootElem);
         redoSetAttr.execute();
         // Marks the element as touched so the updater processes it in its later update pass.
         updater.prepareToPostUpdate(element);
         redoOperations.add(redoSetAttr);
         undoOperations.add(undoSetAttr);
      }
   }

   /**
    * Builds a new parameter from its map, adds it under the link and returns its (id, orderIndex)
    * pair, or null when it has no index.
    */
   private Pair<String, Integer> createLinkParameter(Map<String, Object> map,
         Set<String> reservedIds, MFUpdater updater) {
      Pair<String, Integer> orderInfo = null;
      String label = (String) map.get("label"); //$NON-NLS-1$
      String source = (String) map.get("source"); //$NON-NLS-1$
      String target = (String) map.get("target"); //$NON-NLS-1$
      String targetVariable = (String) map.get("targetVariable"); //$NON-NLS-1$
      boolean constant = Boolean.TRUE.equals(map.get("constant")); //$NON-NLS-1$
      boolean fromPassing = Boolean.TRUE.equals(map.get("fromPassing")); //$NON-NLS-1$
      boolean passing = Boolean.TRUE.equals(map.get("passing")); //$NON-NLS-1$
      boolean keyword = Boolean.TRUE.equals(map.get("keyword")); //$NON-NLS-1$
      Integer orderIndex = (Integer) map.get("orderIndex"); //$NON-NLS-1$
      if (keyword && orderIndex == null) {
         orderIndex = Integer.MAX_VALUE;
         WRUIStartupPlugin.logException(
            new Exception("Missing orderIndex for a keyword parameter"), //$NON-NLS-1$
            "com.cyderex.ide.ui"); //$NON-NLS-1$
      }

      // Asks for the first free parameter id under the link's id, excluding those already handed
      // out in this execute.
      Pair<String, Integer> idPair = link.getRootElement().getIdProvider().getFirstFreeId(
         link.valueOf("@id"), ILinkParameter.class, reservedIds, true); //$NON-NLS-1$
      String id = idPair.first;
      // Reserving the id now keeps the next new parameter in the same loop from receiving it.
      reservedIds.add(id);

      if (orderIndex != null) {
         orderInfo = new Pair<String, Integer>(id, orderIndex);
      }

 
      // The element is still detached here, so the setAttribute calls below set up its content
      // before it is added.
      ILinkParameter linkParameter = (ILinkParameter) createElement(
         ILinkParameter.class, "webml"); //$NON-NLS-1$

      setAttribute(linkParameter, "id", id); //$NON-NLS-1$
      setAttribute(linkParameter, "name", label); //$NON-NLS-1$


      // Same precedence as updateLinkParameter, but only the attributes the chosen mode uses are
      // written, since a new element has nothing stale to clear.
      if (fromPassing) {
         setAttribute(linkParameter, "sourceLinkParameter", source); //$NON-NLS-1$
         if (passing) {
            setAttribute(linkParameter, "passing", "true"); //$NON-NLS-1$ //$NON-NLS-2$ 
         } else if (keyword) {
            setAttribute(linkParameter, "keyword", "true"); //$NON-NLS-1$ //$NON-NLS-2$ 
         }
      } else if (passing) {
         setAttribute(linkParameter, "source", source); //$NON-NLS-1$
         setAttribute(linkParameter, "passing", "true"); //$NON-NLS-1$ //$NON-NLS-2$ 
      } else if (keyword) {
         setAttribute(linkParameter, "keyword", "true"); //$NON-NLS-1$ //$NON-NLS-2$ 
         if (constant) {
            setAttribute(linkParameter, "sourceValue", source); //$NON-NLS-1$ 
         } else {
            setAttribute(linkParameter, "source", source); //$NON-NLS-1$ 
         }
      } else if (constant) {
         setAttribute(linkParameter, "sourceValue", source); //$NON-NLS-1$
         if (StringUtils.isBlank(source)) {
            setAttribute(linkParameter, "blank", "true"); //$NON-NLS-1$ //$NON-NLS-2$ 
         }
      } else {
         setAttribute(linkParameter, "source", source); //$NON-NLS-1$
      }
      // Target attributes belong only to plain parameters; passing and keyword ones never get
      // them.
      if (!passing && !keyword) {
         setAttribute(linkParameter, "target", target); //$NON-NLS-1$
         setAttribute(linkParameter, "targetVariable", targetVariable); //$NON-NLS-1$
      }

      // The add is executed right away; deleting the same element is its undo.
      IMFOperation addOp = new AddChildMFOperation(linkParameter, link, null, rootElem);
      DeleteMFOperation operation = new DeleteMFOperation(linkParameter, rootElem);
      addOp.execute();
      // Tells the updater the element is new as well as touched, so its later update pass can
      // treat it that way.
      updater.added(linkParameter);
      updater.prepareToPostUpdate(linkParameter);
      redoOperations.add(addOp);
      undoOperations.add(operation);
      return orderInfo;
   }

   /**
    * Replays the recorded inverse operations, then closes the operation session.
    */
   public final void undo() {
      if (!undoOperations.isEmpty()) {
         executeOperations(undoOperations);
      }
      endOperationSession();
   }

   /**
    * Replays the changes recorded by execute, then closes the operation session.
    */
   public final void redo() {
      if (!redoOperations.isEmpty()) {
         executeOperations(redoOperations);
      }
      endOperationSession();
   }

}
