/*
 * Turns a model change event into the elements the data model diagram must redraw, and queues them
 * on the refresh handler. refresh goes through the event's deltas by element type and delta kind
 * and calls prepareToRefresh, prepareToRefreshAll or prepareToRefreshAllParents on the handler.
 * The class keeps no state of its own. A change to the project's tooltip setting ends the method
 * early, after queueing each model key in the edit-part registry. Relationship, generalization and
 * join-column deltas queue the entities they connect, found by id from the root element, while
 * color and hide changes queue related contents; refreshTitle always answers false.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.figures.PackageColorsManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Strategia di refresh per il modello dei dati.
 */
public class DataModelEditorRefreshStrategy extends AbstractEditorRefreshStrategy {


  /**
   * {@inheritDoc}
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void refresh(final MFElementChangedEvent delta, final MFRefreshHandler refreshHandler) {

    // Se cambia l'impostazione sui tooltip, aggiorna tutti gli elementi registrati e termina.
    for (IMFElementDelta webProjectDelta : delta.getDeltas(IWebProject.class, IMFElementDelta.CHANGED)) {
      // The check runs on each CHANGED project delta, and the first one that carries the tooltip
      // attribute decides the outcome for the whole event.
      if (webProjectDelta.isAttributeChanged("gr:showTooltip")) {
    	 // The registry's keys are model objects; only those that are IMFElement are queued, and
    	 // any other key is skipped.
    	 for (final Object key : refreshHandler.getEditPartRegistry().keySet()) {
         if (key instanceof IMFElement) {
           refreshHandler.prepareToRefresh((IMFElement) key);
         }
        }
        // Returning here skips every rule below for this event, including the color, UML style and
        // hide handling, because every registered element is already queued.
        return;
       }
    } 

    // For CHANGED deltas, elements of these types are queued themselves. The block after this one
    // queues their parents instead.
    refreshHandler.prepareToRefreshAll(IAttribute.class, IMFElementDelta.CHANGED, delta);
    refreshHandler.prepareToRefreshAll(IPackage.class, IMFElementDelta.CHANGED, delta);
    refreshHandler.prepareToRefreshAll(IEntity.class, IMFElementDelta.CHANGED, delta);
    refreshHandler.prepareToRefreshAll(IGeneralization.class, IMFElementDelta.CHANGED, delta);
    refreshHandler.prepareToRefreshAll(IRelationship.class, IMFElementDelta.CHANGED, delta);

    // For comments and the two role types, a CHANGED delta queues the parent element, not the
    // changed element.
    refreshHandler.prepareToRefreshAllParents(IComment.class, IMFElementDelta.CHANGED, delta);
    refreshHandler.prepareToRefreshAllParents(IRelationshipRole1.class, IMFElementDelta.CHANGED, delta);
    refreshHandler.prepareToRefreshAllParents(IRelationshipRole2.class, IMFElementDelta.CHANGED, delta);

    // ADDED and REMOVED queue the parent for packages, attributes, entities and comments. REORDERED
    // does so only for packages and entities.
    refreshHandler.prepareToRefreshAllParents(IPackage.class, IMFElementDelta.ADDED, delta);
    refreshHandler.prepareToRefreshAllParents(IPackage.class, IMFElementDelta.REMOVED, delta);
    refreshHandler.prepareToRefreshAllParents(IPackage.class, IMFElementDelta.REORDERED, delta);
    refreshHandler.prepareToRefreshAllParents(IAttribute.class, IMFElementDelta.ADDED, delta);
    refreshHandler.prepareToRefreshAllParents(IAttribute.class, IMFElementDelta.REMOVED, delta);
    refreshHandler.prepareToRefreshAllParents(IEntity.class, IMFElementDelta.ADDED, delta);
    refreshHandler.prepareToRefreshAllParents(IEntity.class, IMFElementDelta.REMOVED, delta);
    refreshHandler.prepareToRefreshAllParents(IEntity.class, IMFElementDelta.REORDERED, delta);
    refreshHandler.prepareToRefreshAllParents(IComment.class, IMFElementDelta.ADDED, delta);
    refreshHandler.prepareToRefreshAllParents(IComment.class, IMFElementDelta.REMOVED, delta);

    // No kind is given here, so ADDED, REMOVED and CHANGED relationship deltas all queue both end
    // entities.
    final Set<IMFElementDelta> relationshipDeltas = delta.getDeltas(IRelationship.class);
    for (final IMFElementDelta relationshipDelta : relationshipDeltas) {
      final IRelationship relationship = (IRelationship) relationshipDelta.getElement();
      // The end ids come from the relationship's current @sourceEntity and @targetEntity
      // attributes and are turned into elements with getElementById on the delta's root element.
      refreshHandler.prepareToRefresh(relationshipDelta.getRootElement().getElementById(
          relationship.valueOf("@sourceEntity")));
      refreshHandler.prepareToRefresh(relationshipDelta.getRootElement().getElementById(
          relationship.valueOf("@targetEntity")));

      // Only for a CHANGED delta that names an end attribute is the previous end queued as well.
      // That is the only way the entity that lost the relationship is reached.
      if (relationshipDelta.getKinds() == IMFElementDelta.CHANGED) {
        // The old id comes from getOldAttributeValue. The new end is then queued a second time, so
        // the handler gets the current source end twice.
        if (relationshipDelta.getChangedAttributeNames().contains("sourceEntity")) {
          refreshHandler.prepareToRefresh(relationshipDelta.getRootElement().getElementById(
              relationshipDelta.getOldAttributeValue("sourceEntity")));
          refreshHandler.prepareToRefresh(relationshipDelta.getRootElement().getElementById(
              relationship.valueOf("@sourceEntity")));
        }

        // Handled the same way as the source end. If both ends changed, four previous and current
        // ends are queued on top of the two above.
        if (relationshipDelta.getChangedAttributeNames().contains("targetEntity")) {
          refreshHandler.prepareToRefresh(relationshipDelta.getRootElement().getElementById(
              relationshipDelta.getOldAttributeValue("targetEntity")));
          refreshHandler.prepareToRefresh(relationshipDelta.getRootElement().getElementById(
              relationship.valueOf("@targetEntity")));
        }
      }
    }

    // Every kind of generalization delta is handled, as with relationships.
    final Set<IMFElementDelta> generalizationDeltas = delta.getDeltas(IGeneralization.class);
    for (final IMFElementDelta generalizationDelta : generalizationDeltas) {
      final IGeneralization generalization = (IGeneralization) generalizationDelta.getElement();
      // The old parent covers a generalization that was moved or removed, and the current parent
      // covers where it sits now; both entities are queued.
      refreshHandler.prepareToRefresh(generalizationDelta.getOldParentElement());
      refreshHandler.prepareToRefresh(generalizationDelta.getElement().getParentElement());
      // The super entity is found by id from the current @superEntity attribute.
      refreshHandler.prepareToRefresh(generalizationDelta.getRootElement().getElementById(
          generalization.valueOf("@superEntity")));

      // The previous super entity can be reached only through the old attribute value, and only
      // for CHANGED deltas.
      if (generalizationDelta.getKinds() == IMFElementDelta.CHANGED
          && generalizationDelta.getChangedAttributeNames().contains("superEntity")) {
        refreshHandler.prepareToRefresh(generalizationDelta.getRootElement().getElementById(
            generalizationDelta.getOldAttributeValue("superEntity")));
        refreshHandler.prepareToRefresh(generalizationDelta.getRootElement().getElementById(
            generalization.valueOf("@superEntity")));
      }
    }

    // For ADDED deltas the parent is read from the current tree. Only join columns inside a
    // relationship role cause a refresh, and it is the role's parent that is queued.
    Set<IMFElementDelta> joinColumnDeltas = delta.getDeltas(IJoinColumn.class, IMFElementDelta.ADDED);
    for (final IMFElementDelta joinColumnDelta : joinColumnDeltas) {
      final IMFElement joinColumn = joinColumnDelta.getElement();

      final IMFElement parent = joinColumn.getParentElement();
      if (parent instanceof IRelationshipRole) {
        refreshHandler.prepareToRefresh(parent.getParentElement());
      }
    }

    // For REMOVED deltas the old parent is read instead of the current one.
    joinColumnDeltas = delta.getDeltas(IJoinColumn.class, IMFElementDelta.REMOVED);
    for (final IMFElementDelta joinColumnDelta : joinColumnDeltas) {
      final IMFElement parent = joinColumnDelta.getOldParentElement();
      if (parent instanceof IRelationshipRole) {
        refreshHandler.prepareToRefresh(parent.getParentElement());
      }
    }

    // A second pass over the CHANGED project deltas. It is reached only when no tooltip change
    // ended the method above.
    final Set<IMFElementDelta> projectDeltas = delta.getDeltas(IWebProject.class, IMFElementDelta.CHANGED);
    for (final IMFElementDelta projectDelta : projectDeltas) {
      if (projectDelta.isAttributeChanged("gr:useUMLStyle")) {
        final String xpath = "Relationship";
        // The UML style flag belongs to the project, so every element with qualified name
        // Relationship under the root is queued, not just the relationships that changed.
        final Set<IMFElement> elements = projectDelta.getRootElement().getElementsByQName(xpath);
        for (final IMFElement element : elements) {
          refreshHandler.prepareToRefresh(element);
        }
      }
    }

    final Set<IMFElementDelta> entityDeltas = delta.getDeltas(IEntity.class, IMFElementDelta.CHANGED);
    for (final IMFElementDelta entityDelta : entityDeltas) {
      // A duration change on an entity queues each of its attributes one by one. The entity itself
      // is queued only by the CHANGED rule near the top.
      if (entityDelta.isAttributeChanged("duration")) {
        final List<IAttribute> eAttributes = ((IEntity) entityDelta.getElement()).getAttributeList();
        for (final IAttribute attr : eAttributes) {
          refreshHandler.prepareToRefresh(attr);
        }
      }
    }

    // Putting the deltas from both color attributes into one HashSet means a delta returned for
    // both names is handled only once.
    final Set<IMFElementDelta> deltas = new HashSet<IMFElementDelta>();
    deltas.addAll(delta.getDeltasByAttributeName("gr:color"));
    deltas.addAll(delta.getDeltasByAttributeName("gr:colorOnlyOnEntity"));
    for (IMFElementDelta d : deltas) {
        final IMFElement deltaElement = d.getElement();
        // Only packages react to these attributes; a delta on any other element type is ignored
        // here.
        if (deltaElement instanceof IPackage) {
          final IPackage pack = (IPackage) deltaElement;
          refreshHandler.prepareToRefresh(pack);
          // The package and each entity in its entity list are queued before the package's custom
          // colors are reset through PackageColorsManager.
          for (IEntity e : pack.getEntityList()) {
            refreshHandler.prepareToRefresh(e);
          }
          PackageColorsManager.getDefault().resetCustomColors(pack);
        }
      }

    // Only the first delta on the hide attribute is considered.
    final Iterator<?> hideDeltas = delta.getDeltasByAttributeName("gr:hide").iterator();
    if (hideDeltas.hasNext()) {
      final IMFElementDelta d = (IMFElementDelta) hideDeltas.next();
      // The hidden element itself is not queued here; only the elements found from it below are.
      final IMFElement deltaElement = d.getElement();

      final String xpath1 = "Relationship";
      // Relationships are looked up by qualified name starting from the hidden element, not from
      // the root as in the UML style rule.
      final Set<IMFElement> elements = deltaElement.getElementsByQualifiedName(xpath1);
      for (final IMFElement element : elements) {
        refreshHandler.prepareToRefresh(element);
      }

      final String xpath2 = "*";
      // The elements selected by the wildcard expression relative to the hidden element are queued
      // as well.
      final List<IMFElement> elements2 = deltaElement.selectElements(xpath2);
      for (final IMFElement element : elements2) {
        refreshHandler.prepareToRefresh(element);
      }
    }

  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean refreshTitle(final IMFElement element, final MFElementChangedEvent delta) {

    // The answer is false for any element and any event, so this strategy never asks for a title
    // refresh.
    return false;
  }

}
