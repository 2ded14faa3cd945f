/*
 * Turns one model change event into the set of elements that the web view editor must redraw, by
 * marking them on the refresh handler through prepareToRefresh, prepareToRefreshAll and
 * prepareToRefreshAllParents. refresh is the entry point and runs in stages. It first checks the
 * project tooltip flag. It then scans renamed or edited model elements and marks the units whose
 * properties refer to them. Next it applies fixed per-type rules for ADDED, REMOVED and CHANGED
 * deltas that mark parents, grandparents and link targets, and it ends with display flags such as
 * showUnitContent, icon, showContent and hide. The only shared state lives inside a single refresh
 * call: a lazily built set of all units and a map from unit property type to changed ids.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses inherit refresh and refreshTitle unchanged; this class declares no abstract method of
 * its own.
 */
public abstract class AbstractWebViewEditorRefreshStrategy extends
		AbstractEditorRefreshStrategy {
	/**
	 * Only ADDED and REMOVED deltas are walked here; CHANGED on these containers is handled by
	 * the prepareToRefreshAll calls in refresh.
	 */
	private final void prepareToRefreshNestedLinkTargets(
			Class<? extends IMFElement> clazz, MFElementChangedEvent e,
			MFRefreshHandler h) {
		// For each ADDED delta of the given class, the subtree of the element is searched for
		// links.
		Set<IMFElementDelta> changes = e.getDeltas(clazz, IMFElementDelta.ADDED);
		for (IMFElementDelta delta : changes) {
			prepareToRefreshNestedLinkTargets(delta.getElement(), h, delta
					.getRootElement());
		}
		// REMOVED deltas use the same walk. Targets are looked up by id from the delta's root
		// element, not from the removed element itself.
		changes = e.getDeltas(clazz, IMFElementDelta.REMOVED);
		for (IMFElementDelta delta : changes) {
			prepareToRefreshNestedLinkTargets(delta.getElement(), h, delta
					.getRootElement());
		}
	}

	/**
	 * A depth-first walk in which every non-link element descends into all of its children through
	 * "*". A link ends the descent and marks the element whose id equals the link's "to"
	 * attribute. For example, a page holding one unit with two outgoing links marks the two target
	 * elements. Anything nested under a link is not visited.
	 */
	private void prepareToRefreshNestedLinkTargets(IMFElement e,
			MFRefreshHandler h, IMFElement root) {
		if (!(e instanceof IGenericLink)) {
			for (IMFElement child : e.selectElements("*")) {
				prepareToRefreshNestedLinkTargets(child, h, root);
			}
		} else {
			h.prepareToRefresh(root.getElementById(e.valueOf("@to")));
		}
	}

	/**
	 * For every delta of the link class, whatever its kind, this marks the delta's root element
	 * and the link's current target. The cast requires the elements of class c to be IGenericLink;
	 * refresh calls it only with ILink, IOKLink and IKOLink.
	 */
	private final void refreshReconnectedLink(Class<? extends IMFElement> c,
			MFElementChangedEvent e, MFRefreshHandler h) {
		Set<IMFElementDelta> deltaSet = e.getDeltas(c);
		for (IMFElementDelta delta : deltaSet) {
			IGenericLink link = (IGenericLink) delta.getElement();
			h.prepareToRefresh(delta.getRootElement());
			h.prepareToRefresh(delta.getRootElement().getElementById(
					link.valueOf("@to")));
			// The old target is added only when the kinds equal CHANGED exactly and "to" is among the
			// changed attributes.
			if (delta.getKinds() == IMFElementDelta.CHANGED
					&& delta.getChangedAttributeNames().contains("to")) {
				// The old target is resolved from the value that "to" had before the change, so
				// the element that lost the link is redrawn as well as the one that gained it.
				h.prepareToRefresh(delta.getRootElement().getElementById(
						delta.getOldAttributeValue("to")));
				h.prepareToRefresh(delta.getRootElement().getElementById(
						link.valueOf("@to")));
			}
		}
	}

	/**
	 * Returns true only when the event carries a delta for this exact element and that delta
	 * changed "name". An element with no delta in the event (null) gives false.
	 */
	public boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
		IMFElementDelta delta = event.getDelta(elem);
		if ((delta != null) && (delta.isAttributeChanged("name"))) {
			return true;
		}
		return false;
	}

	/**
	 * Multimap helper. The set for a type is created on first use, so a key appears in the map
	 * only once it holds at least one id, and a repeated id is absorbed by the HashSet. For
	 * example, renaming attribute a1 puts a1 into the ATTRIBUTE, ATTRIBUTES and SORT_ATTRIBUTES
	 * sets.
	 */
	private void appendValueChanged(
			Map<IUnitProperty.Type, Set<String>> typesToIdsListChanged,
			IUnitProperty.Type itemType, String id) {
		Set<String> idsSet = typesToIdsListChanged.get(itemType);
		if (idsSet == null) {
			idsSet = new HashSet<String>();
			typesToIdsListChanged.put(itemType, idsSet);
		}
		idsSet.add(id);
	}

	/**
	 * The stages only mark elements on the handler and never redraw anything directly. The same
	 * element may be marked by several stages within one call.
	 */
	public void refresh(MFElementChangedEvent event, MFRefreshHandler handler) {
		for (IMFElementDelta delta : event.getDeltas(IWebProject.class,
				IMFElementDelta.CHANGED)) {
			if (delta.isAttributeChanged("gr:showTooltip")) {
				// tooltip setting changed: refresh every registered element and stop
				for (Object key : handler.getEditPartRegistry().keySet()) {
					// Registry keys that are not model elements are skipped and never cast.
					if (key instanceof IMFElement) {
						IMFElement elem = (IMFElement) key;
						handler.prepareToRefresh(elem);
					}
				}
				// Returning here skips every later stage, because all registered model elements
				// are already marked.
				return;
			}
		}

		// Stays null until some change needs the unit list. getAllUnits then builds it at most
		// once per call, and the showUnitContent stage near the end reuses it.
		Set<IMFElement> allUnits = null;
		// Maps each unit property type to the ids of elements whose name, duration or key changed.
		// Units whose properties of that type hold one of these ids must be redrawn.
		Map<IUnitProperty.Type, Set<String>> typesToIdNameChanged = new HashMap<IUnitProperty.Type, Set<String>>(); 
		// The label lets the break below leave the whole scan at once, not just one iteration.
		CHECK: {
			// This flag is latched. Once a delta's root reports any showUnitContent value other
			// than the exact string "false", later deltas skip the check. If the first CHANGED
			// delta examined has "false", the scan ends before anything is collected.
			boolean checkedShowUnitContent = false;
			for (final IMFElementDelta delta : event.getDeltas(IMFElementDelta.CHANGED)) {
				if (checkedShowUnitContent ||
						!"false".equals(delta.getRootElement().valueOf("gr:showUnitContent"))) {
					checkedShowUnitContent = true;
					
					// Only these three attributes feed the map. A delta that changes anything else
					// is passed over.
					boolean changedName = delta.isAttributeChanged("name");
					boolean changedDuration = delta.isAttributeChanged("duration");
					boolean changedKey = delta.isAttributeChanged("key");
					
					if (changedName || changedDuration || changedKey) {
						final IMFElement elem = delta.getElement();
						final String id = elem.valueOf("@id");
						// The branches below compare the public type with == so that only exact
						// interfaces match. The final unit branch uses instanceof instead.
						final Class<? extends IMFElement> clazz = elem.getPublicType();
						
						// The branches are exclusive and name wins. For example, an entity whose
						// name and duration both changed records only ENTITY and does not reach
						// the relationship-role expansion in the duration branch.
						if (changedName) {
							if (clazz == IEntity.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ENTITY, id);
							}
							else if (clazz == IRelationshipRole1.class || 
									clazz == IRelationshipRole2.class) {
								// A role id goes into both role property types, because a unit
								// property of either type can hold it.
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.REL_ROLE, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.REL_ROLE_CHAIN, id);
							}
							else if (clazz == IAttribute.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ATTRIBUTE, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ATTRIBUTES, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.SORT_ATTRIBUTES, id);
							}
							else if (clazz == IContextParameter.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.CONTEXT_PARAMETERS, id);
							}
							else if (clazz == IDatabase.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.DB, id);
							}
							else if (clazz == IOperationModule.class || 
									clazz == IHybridModule.class ||
									clazz == IContentModule.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.MODULE, id);
							}
							else if (clazz == ISMTPServer.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.SMTP_SERVER, id);
							}
							else if (clazz == IWebServiceProvider.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.WEB_SERVICE_PROVIDER, id);
							}
							else if (clazz == ISiteView.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.SITE_VIEW, id);
							}
							else if (clazz == IJob.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.JOB, id);
							}
							else if (elem instanceof IUnit) {
								// A renamed unit adds nothing to the map. Instead it directly
								// marks the elements that the XPath key() function indexes under
								// linksCodeRef and parameterCollectorUnitRef for this unit's id.
								for (IMFElement ledit : elem.selectElements("key('linksCodeRef','"+id+"')")) {
									handler.prepareToRefresh(ledit);
								}
								for (IMFElement ledit : elem.selectElements("key('parameterCollectorUnitRef','"+id+"')")) {
									handler.prepareToRefresh(ledit);
								}
							}
						}
						else if (changedDuration) {
							// A duration change on an entity records the entity and also both
							// roles of every relationship attached to it. Units that reference
							// those roles are then redrawn too.
							if (clazz == IEntity.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ENTITY, id);
								IEntity entity = (IEntity) elem;
								// The incoming list is copied into a new ArrayList, so addAll
								// grows the copy and never the entity's own list. A relationship
								// that appears in both lists adds the same ids twice, which the
								// sets absorb.
								List<IRelationship> rels = new ArrayList<IRelationship>(entity.getIncomingRelationshipList());
								rels.addAll(entity.getOutgoingRelationshipList());
								for (IRelationship rel : rels) {
									IRelationshipRole role = rel.getRelationshipRole1();
									appendValueChanged(typesToIdNameChanged,
											IUnitProperty.Type.REL_ROLE, role. valueOf("@id"));
									appendValueChanged(typesToIdNameChanged,
											IUnitProperty.Type.REL_ROLE_CHAIN, role.valueOf("@id"));
									role = rel.getRelationshipRole2();
									appendValueChanged(typesToIdNameChanged,
											IUnitProperty.Type.REL_ROLE, role. valueOf("@id"));
									appendValueChanged(typesToIdNameChanged,
											IUnitProperty.Type.REL_ROLE_CHAIN, role.valueOf("@id"));
								}
							}
							else if (clazz == IRelationshipRole1.class || 
									clazz == IRelationshipRole2.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.REL_ROLE, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.REL_ROLE_CHAIN, id);
							}
							else if (clazz == IAttribute.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ATTRIBUTE, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ATTRIBUTES, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.SORT_ATTRIBUTES, id);
							}
						}
						else if (changedKey) {
							// A key change matters only for attributes. Keys changed on any other
							// type are ignored.
							if (clazz == IAttribute.class) {
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ATTRIBUTE, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.ATTRIBUTES, id);
								appendValueChanged(typesToIdNameChanged,
										IUnitProperty.Type.SORT_ATTRIBUTES, id);
							}
						}
						
						// The unit list is gathered from the first delta that leaves the map
						// non-empty. Because a unit rename adds no map entry, a rename alone never
						// triggers this.
						if (allUnits == null && !typesToIdNameChanged.isEmpty()) {
							allUnits = getAllUnits(delta.getRootElement());
						}
					}
				}
				else {
					//show unit content disabled, so we can stop evaluating changes
					break CHECK;
				}
			}
		}
		
		// This loop runs for each changed property type and checks every unit against it. If the
		// scan was cut short before recording anything, the map is empty and the loop does
		// nothing.
		for (IUnitProperty.Type changed: typesToIdNameChanged.keySet()) {
			// When the model has no units there is nothing to match, so the loop stops for all
			// types at once.
			if (allUnits == null || allUnits.isEmpty()) {
				break;
			}
			for (IMFElement unitElem : allUnits) {
				// A unit whose type UnitHelper cannot resolve is skipped.
				IUnitType unitType = UnitHelper.getUnitType(unitElem);
				if (unitType != null) {
					boolean forceRefresh = false;
					// For attribute and role changes, any unit whose type has a selector sub-unit
					// type is redrawn without checking its references. The flag then skips the
					// per-property id check below.
					if (changed == IUnitProperty.Type.ATTRIBUTE || changed == IUnitProperty.Type.ATTRIBUTES ||
							changed == IUnitProperty.Type.REL_ROLE || changed == IUnitProperty.Type.REL_ROLE_CHAIN) {
						for (ISubUnitType stype : unitType.getSubUnitTypes()) {
							if (stype instanceof ISelector) {
								handler.prepareToRefresh(unitElem);
								forceRefresh = true;
								break;
							}
						}
					}
					// forceRefresh becomes true after the first mark, so a unit is marked at most
					// once per changed type in this loop.
					for (IUnitProperty prop : unitType.getProperties(changed)) {
						if (forceRefresh) {
							break;
						}
						// The property's "attributeName" entry names the XML attribute on the unit
						// element that stores references of this type.
						String attname = prop.get("attributeName");
						String valueString = unitElem.valueOf("@" + attname);
						// The stored value is split into ids using the separator characters of the
						// property type. For example, if a unit's value splits into the ids a1 and
						// a2 and only a2 was renamed, the unit is marked once.
						List<String> ids = WebModelHelper.getIdRefList(valueString, changed.separatorChars, 
								NavigationHelper.AGGREGATE_VALUES);
						for (String idChanged: typesToIdNameChanged.get(changed)) {
							if (ids.contains(idChanged)) {	
								handler.prepareToRefresh(unitElem);
								forceRefresh = true;
								break;
							}
						}
					}
				}
			}
		}
		
		// CHANGED elements of container, port, job, area, link, page and unit classes go through
		// prepareToRefreshAll. The parent variant further down is used for sub-units, comments and
		// sub-rules.
		handler.prepareToRefreshAll(IModulePackage.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IContentModule.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IOperationModule.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IHybridModule.class,
				IMFElementDelta.CHANGED, event);

		handler.prepareToRefreshAll(IPort.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IJob.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IArea.class,
				IMFElementDelta.CHANGED, event);

		handler.prepareToRefreshAll(ILink.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IOKLink.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IKOLink.class,
				IMFElementDelta.CHANGED, event);

		handler.prepareToRefreshAll(IPage.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IMasterPage.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IOperationGroup.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IAlternative.class,
				IMFElementDelta.CHANGED, event);

		handler.prepareToRefreshAll(IContentUnit.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IOperationUnit.class,
				IMFElementDelta.CHANGED, event);

		handler.prepareToRefreshAllParents(ISubUnit.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAllParents(IComment.class,
				IMFElementDelta.CHANGED, event);

		handler.prepareToRefreshAll(IVRules.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IVRule.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAllParents(ISubVRule.class,
				IMFElementDelta.CHANGED, event);

		// This runs after the CHANGED pass above. Each link delta also marks its root and its
		// targets, old and new.
		refreshReconnectedLink(ILink.class, event, handler);
		refreshReconnectedLink(IOKLink.class, event, handler);
		refreshReconnectedLink(IKOLink.class, event, handler);

		// Link parameters mark their parents for all three delta kinds. Most other classes below
		// use the parent variant only for ADDED and REMOVED.
		handler.prepareToRefreshAllParents(ILinkParameter.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(ILinkParameter.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(ILinkParameter.class,
				IMFElementDelta.CHANGED, event);

		handler.prepareToRefreshAllParents(IModulePackage.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IModulePackage.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(IContentModule.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IContentModule.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(IOperationModule.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IOperationModule.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(IHybridModule.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IHybridModule.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(IPort.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IPort.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IJob.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IJob.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IArea.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IArea.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(ILink.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(ILink.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IOKLink.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IOKLink.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IKOLink.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IKOLink.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(IPage.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IPage.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IMasterPage.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IMasterPage.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(IOperationGroup.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IOperationGroup.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IAlternative.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IAlternative.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(ISubUnit.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(ISubUnit.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(ISubVRule.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(ISubVRule.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IComment.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IComment.class,
				IMFElementDelta.REMOVED, event);

		// Units redraw their grandparent. An ADDED delta reaches it through the element's current parent,
		// and a REMOVED one through getOldParentElement, which is one level up from the element.
		for (IMFElementDelta delta : event.getDeltas(IContentUnit.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement()
					.getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(IContentUnit.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getOldParentElement()
					.getParentElement());
		}

		for (IMFElementDelta delta : event.getDeltas(IOperationUnit.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement()
					.getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(IOperationUnit.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getOldParentElement()
					.getParentElement());
		}

		// For a rule, both the grandparent and the great-grandparent are marked. For example, a
		// rule under X under Y under Z marks Y and Z. Each step up is null-checked.
		for (IMFElementDelta delta : event.getDeltas(IVRule.class,
				IMFElementDelta.ADDED)) {
			if (delta.getElement() != null
					&& delta.getElement().getParentElement() != null) {
				IMFElement elem = delta.getElement().getParentElement()
						.getParentElement();
				if (elem != null) {
					handler.prepareToRefresh(elem);
					handler.prepareToRefresh(elem.getParentElement());
				}
			}
		}
		// For REMOVED, the old parent stands in for the element's lost parent, so
		// oldParent.getParentElement() reaches the same grandparent level as in the ADDED case.
		for (IMFElementDelta delta : event.getDeltas(IVRule.class,
				IMFElementDelta.REMOVED)) {
			if (delta.getOldParentElement() != null
					&& delta.getOldParentElement().getParentElement() != null) {
				IMFElement elem = delta.getOldParentElement()
						.getParentElement();
				if (elem != null) {
					handler.prepareToRefresh(elem);
					handler.prepareToRefresh(elem.getParentElement());
				}
			}
		}

		// Rule sets redraw only their direct parent, the current one for ADDED and the old one
		// for REMOVED.
		for (IMFElementDelta delta : event.getDeltas(IVRules.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(IVRules.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getOldParentElement());
		}

		// Sub-units and sub-rules redraw their grandparent for CHANGED and ADDED via the element,
		// and for REMOVED via the old parent.
		for (IMFElementDelta delta : event.getDeltas(ISubUnit.class,
				IMFElementDelta.CHANGED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement()
					.getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(ISubUnit.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement()
					.getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(ISubUnit.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getOldParentElement()
					.getParentElement());
		}

		for (IMFElementDelta delta : event.getDeltas(ISubVRule.class,
				IMFElementDelta.CHANGED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement()
					.getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(ISubVRule.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement()
					.getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(ISubVRule.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getOldParentElement()
					.getParentElement());
		}

		// An ADDED or REMOVED link redraws the element named by its @to id so the target reflects
		// the link.
		for (IMFElementDelta delta : event.getDeltas(ILink.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getRootElement().getElementById(
					delta.getElement().valueOf("@to")));
		}
		for (IMFElementDelta delta : event.getDeltas(ILink.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getRootElement().getElementById(
					delta.getElement().valueOf("@to")));
		}
		for (IMFElementDelta delta : event.getDeltas(IOKLink.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getRootElement().getElementById(
					delta.getElement().valueOf("@to")));
		}
		for (IMFElementDelta delta : event.getDeltas(IOKLink.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getRootElement().getElementById(
					delta.getElement().valueOf("@to")));
		}
		for (IMFElementDelta delta : event.getDeltas(IKOLink.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getRootElement().getElementById(
					delta.getElement().valueOf("@to")));
		}
		for (IMFElementDelta delta : event.getDeltas(IKOLink.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getRootElement().getElementById(
					delta.getElement().valueOf("@to")));
		}

		// These mark link targets anywhere inside added or removed containers and units, since a
		// single delta for a whole container does not list the links it holds.
		prepareToRefreshNestedLinkTargets(IContentModule.class, event, handler);
		prepareToRefreshNestedLinkTargets(IOperationModule.class, event, handler);
		prepareToRefreshNestedLinkTargets(IHybridModule.class, event, handler);

		prepareToRefreshNestedLinkTargets(IPort.class, event, handler);
		prepareToRefreshNestedLinkTargets(IJob.class, event, handler);
		prepareToRefreshNestedLinkTargets(IArea.class, event, handler);

		prepareToRefreshNestedLinkTargets(IPage.class, event, handler);
		prepareToRefreshNestedLinkTargets(IMasterPage.class, event, handler);
		prepareToRefreshNestedLinkTargets(IOperationGroup.class, event, handler);
		prepareToRefreshNestedLinkTargets(IAlternative.class, event, handler);

		prepareToRefreshNestedLinkTargets(IContentUnit.class, event, handler);
		prepareToRefreshNestedLinkTargets(IOperationUnit.class, event, handler);

		// Sub-elements of units and of rules mark their parents for every delta kind.
		handler.prepareToRefreshAllParents(IUnitSubElement.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAllParents(IUnitSubElement.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IUnitSubElement.class,
				IMFElementDelta.REMOVED, event);

		handler.prepareToRefreshAllParents(IVRuleSubElement.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAllParents(IVRuleSubElement.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IVRuleSubElement.class,
				IMFElementDelta.REMOVED, event);

		// When showUnitContent changes on the project, every unit is redrawn. The set from the
		// earlier scan is reused if it was already built.
		for (IMFElementDelta delta : event.getDeltas(IWebProject.class,
				IMFElementDelta.CHANGED)) {
			if (delta.isAttributeChanged("gr:showUnitContent")) {
				allUnits = allUnits == null ? getAllUnits(delta.getRootElement()) : allUnits;
				for (final IMFElement unitElem : allUnits) {		
					handler.prepareToRefresh(unitElem);
				}
			}
		}

		// An icon change on a module marks the module and every element that the moduleIdRef key
		// indexes under the module's id. Icon changes on non-module elements are ignored.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("gr:icon")) {
			final IMFElement elem = delta.getElement();
			if (elem instanceof IGenericModule) {
				handler.prepareToRefresh(elem);
				String moduleId = elem.valueOf("@id");
				for (IMFElement moduleElement : elem.selectElements("key('moduleIdRef','"+moduleId+"')")) {
					handler.prepareToRefresh(moduleElement);
				}
			}
		}

		// A showContent change redraws only the element itself, and only when it is a unit.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("gr:showContent")) {
			final IMFElement elem = delta.getElement();
			if (elem instanceof IUnit) {
				handler.prepareToRefresh(elem);
			}
		}

		// Each element whose hide flag changed marks itself, its navigation elements and its
		// descendants, all collected by fillChildrenToShowHide.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("gr:hide")) {
			final IMFElement elem = delta.getElement();
			List<IMFElement> children = new ArrayList<IMFElement>();
			fillChildrenToShowHide(elem, children);
			for (IMFElement child: children) {
				handler.prepareToRefresh(child);
			}
		}
	}

	/**
	 * A recursive collector. An element that is null or has no root element is skipped with
	 * everything below it.
	 */
	private final static void fillChildrenToShowHide(IMFElement elem, Collection<IMFElement> collection) {
		if (elem == null || elem.getRootElement() == null) {
			return;
		}
		collection.add(elem);
		// The same collection is passed as both arguments, so whatever this helper gathers lands
		// in the one list that refresh marks.
		WebViewAlphaFigureManager.fillNavigationElement(elem, collection, collection);
		// Units, grids, custom locations and properties are collected together with their
		// navigation elements, but their children are not visited.
		if (!(elem instanceof IUnit) && !(elem instanceof IGrid) && !(elem instanceof ICustomLocation) && !(elem instanceof IProperty)) {
			for (IMFElement ch : elem.selectElements("*")) {
				fillChildrenToShowHide(ch, collection);
			}
		}
	}
	
	/**
	 * Collects the direct children of every element named ContentUnits or OperationUnits that the
	 * root returns. Because the result is a HashSet, a unit reached twice is kept only once, and a
	 * model with no such elements yields an empty set.
	 */
	private Set<IMFElement> getAllUnits(IMFElement rootElement) {
		Set<IMFElement> allUnits = new HashSet<IMFElement>();
		for (final IMFElement elem: rootElement.getElementsByQualifiedName("ContentUnits")) {
			allUnits.addAll(elem.selectElements("*"));
		}
		for (final IMFElement elem: rootElement.getElementsByQualifiedName("OperationUnits")) {
			allUnits.addAll(elem.selectElements("*"));
		}			
		return allUnits;
	}
}
