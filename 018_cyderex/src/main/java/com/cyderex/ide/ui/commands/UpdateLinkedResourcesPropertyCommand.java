/*
 * Synchronises the LinkedResource children of a model element with a list of resource paths and
 * rewrites its linkedResourceOrder attribute. The constructor does all of the diffing: it chooses
 * which existing children to drop, creates detached elements for new paths and builds both the new
 * and the old order strings. execute deletes the dropped children, adds the new ones and sets the
 * order. undo runs the same steps in reverse using the same element objects.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.ui.dialogs.LinkedResourceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every list and string used by execute and undo is fixed in the constructor, so repeated redo and
 * undo reuse the same element objects.
 */
public final class UpdateLinkedResourcesPropertyCommand extends AbstractMFCommand {

   private final IMFElement model;

   private List<IMFElement> elemsToAdd;

   private List<IMFElement> elemsToRemove;

   private String newIdRefs;

   private String oldIdRefs;

   public UpdateLinkedResourcesPropertyCommand(IMFElement model,
         List<LinkedResourceInfo> newResInfos) {
      super(model);
      this.model = model;

      // Existing LinkedResource children, each paired with a path by the loop below.
      final List<IMFElement> children = model.selectElements("LinkedResource"); //$NON-NLS-1$

      // Collection of couple path->id pointing to existing elements
      Map<String, String> path2idMap = new HashMap<String, String>();

      // Collection of paths for which a corresponding element already exists 
      Set<String> alreadyUsedPaths = new HashSet<String>();

      // Collection of elements to be removed because of wrong or
      // replicated path 
      Set<IMFElement> invalidElems = new HashSet<IMFElement>();

      Set<String> newPaths = new HashSet<String>();
      for (LinkedResourceInfo info : newResInfos) {
         newPaths.add(info.getPath());
      }

      // Find elements to be removed and map paths to elements
      Set<String> pathsTemp = new HashSet<String>();
      for (IMFElement child : children) {
         String path = child.valueOf("@path").trim(); //$NON-NLS-1$
         // A child is dropped if its trimmed path is empty, repeats an earlier child's path, or is
         // not in the new list; e.g. children with paths a, a, c against new paths a, b keep the
         // first a and drop the second a and c.
         if (path.equals("") || pathsTemp.contains(path) || !newPaths.contains(path)) { //$NON-NLS-1$
            invalidElems.add(child);
         } else {
            alreadyUsedPaths.add(path);
            path2idMap.put(path, child.valueOf("@id")); //$NON-NLS-1$
         }
         // Adding the path after the check means the first child with a given path is kept and
         // later duplicates are dropped.
         pathsTemp.add(path);
      }
      elemsToRemove = new ArrayList<IMFElement>(invalidElems);

      // Find path with no corresponding elements and create
      // missing elements
      Set<IMFElement> missingElems = new HashSet<IMFElement>();
      IMFIdProvider idProvider = model.getRootElement().getIdProvider();
      // Paths with no kept child get a detached new element with a free id under the model's id
      // and are mapped to that id.
      for (LinkedResourceInfo info : newResInfos) {
         String path = info.getPath();
         if (!alreadyUsedPaths.contains(path)) {
            ILinkedResource newRes = (ILinkedResource) createElement(
               ILinkedResource.class, "webml"); //$NON-NLS-1$
            Pair<String, Integer> id = idProvider.getFirstFreeId(
               model.valueOf("@id"), ILinkedResource.class, null, true); //$NON-NLS-1$
            setAttribute(newRes, "id", id.first);//$NON-NLS-1$
            setAttribute(newRes, "path", path); //$NON-NLS-1$
            missingElems.add(newRes);
            path2idMap.put(path, newRes.valueOf("@id")); //$NON-NLS-1$
         }
      }
      elemsToAdd = new ArrayList<IMFElement>(missingElems);

      // Compute id list sorted based on given resource list
      newIdRefs = ""; //$NON-NLS-1$
      // Ids follow the order of newResInfos; with paths a, b where a maps to r1 and b to a new r2,
      // the result is "r1 r2".
      for (LinkedResourceInfo info : newResInfos) {
         String path = info.getPath();
         String id = path2idMap.get(path);
         newIdRefs += id + ' '; //$NON-NLS-1$
      }
      newIdRefs = newIdRefs.trim();
      oldIdRefs = model.valueOf("@linkedResourceOrder"); //$NON-NLS-1$
   }

   /**
    * Deletes dropped children before adding new ones, then writes the new order string.
    */
   public final void execute() {
      for (IMFElement oldSubElem : elemsToRemove) {
         delete(oldSubElem);
      }

      for (IMFElement newSubElem : elemsToAdd) {
         addChild(newSubElem, model, null);
      }

      setAttribute(model, "linkedResourceOrder", newIdRefs); //$NON-NLS-1$
      endOperationSession();
   }

   /**
    * Reverses execute: removes the added elements, re-adds the dropped ones and restores the saved
    * order string.
    */
   public final void undo() {
      for (IMFElement newSubElem : elemsToAdd) {
         delete(newSubElem);
      }

      for (IMFElement oldSubElem : elemsToRemove) {
         addChild(oldSubElem, model, null);
      }

      setAttribute(model, "linkedResourceOrder", oldIdRefs); //$NON-NLS-1$
      endOperationSession();
   }

   public final void redo() {
      execute();
   }

}
