/*
 * Manages the alpha figures of the data model diagram under the key "DATAMODEL". A generalization
 * id is encoded as the IGeneralization simple name, a dot and its owning entity's id, and is
 * decoded back through that entity's getGeneralization. On each selection it collects the
 * connections of the selected entities and of every entity inside a selected package. It records
 * their ids in connectionIds and adds them to the refresh set. With a filter active, a connection
 * stays visible only if its id was recorded; otherwise it shows when either end is visible.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.core.operations.AbstractContainerClipboardHandler;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class DataModelAlphaFigureManager extends AbstractWebMLAlphaFigureManager {
	public static final String KEY = "DATAMODEL";
	public static final int DEFAULT_FILTER_VALUE = 0;

	private final Collection<String> connectionIds = new HashSet<String>();

	public DataModelAlphaFigureManager(MFGraphEditor graphEditor) {
		super(graphEditor, KEY);
	}

	@Override
	protected String computeElementId(IMFElement element) {
		// The owning entity's id is used, so a generalization under entity "ent1" gets
		// "IGeneralization.ent1".
		if(element instanceof IGeneralization) {
			return IGeneralization.class.getSimpleName() + "." + element.valueOf("../@id");
		}
		return super.computeElementId(element);
	}

	@Override
	protected IMFElement computeElementById(String elementId) {
		if(elementId != null && elementId.startsWith(IGeneralization.class.getSimpleName() + ".")) {
			// substringAfter cuts at the first dot, so "IGeneralization.ent1" gives "ent1"; if
			// that id does not resolve to an entity, null is returned.
			String entityId = StringUtils.substringAfter(elementId, ".");
			IMFElement entity = super.computeElementById(entityId);
			if(entity instanceof IEntity) {
				return ((IEntity) entity).getGeneralization();
			}
			return null;
		}
		return super.computeElementById(elementId);
	}

	@Override
	protected void doDispose() {
		try {
			connectionIds.clear();
		} catch(Throwable exception) {
			logException(exception);
		}

		super.doDispose();
	}

	@Override
	protected Set<Collection<String>> getConnectionIdsSets() {
		Set<Collection<String>> set = new HashSet<Collection<String>>();
		// Wraps the live collection rather than a copy, so additions made after this call are
		// visible through the returned set.
		set.add(connectionIds);
		return set;
	}

	@Override
	protected void addConnectionsToRefreshByCurrentSelection(List<IMFElement> selectedElements, Set<IMFElement> elementsToRefresh) {
		Collection<IMFElement> newConnections = new HashSet<IMFElement>();
		for(IMFElement selectedElement : selectedElements) {
			fillConnections(selectedElement, newConnections);
		}
		for(IMFElement connection : newConnections) {
			String id = computeElementId(connection);
			if(!StringUtils.isBlank(id)) {
				connectionIds.add(id);
			}
		}
		
		elementsToRefresh.addAll(newConnections);
	}

	/**
	 * Null elements, elements with a blank id and connections themselves add nothing. A package
	 * contributes every descendant Entity at any depth, and each is cast to IEntity.
	 */
	private final void fillConnections(IMFElement selectedElement, Collection<IMFElement> connections) {
		String elementId = (selectedElement != null)?getElementId(selectedElement):null;
		if(StringUtils.isBlank(elementId)) {
			return;
		}

		if(isConnection(selectedElement)) {
			return;
		} 
			
		if(selectedElement instanceof IEntity) {
			fillEntityConnections((IEntity) selectedElement, connections);
		}
		if(selectedElement instanceof IPackage) {
			List<IMFElement> entities = selectedElement.selectElements(".//Entity");
			for(IMFElement entity : entities) {
				fillEntityConnections((IEntity) entity, connections);
			}
			return;
		} 
	}

	@Override
	protected final boolean isConnection(IMFElement selectedElement) {
		if(selectedElement instanceof IRelationship || selectedElement instanceof IRelationshipRole || selectedElement instanceof IGeneralization) {
			return true;
		}
		return false;
	}

	private static final void fillEntityConnections(IEntity entity, Collection<IMFElement> connections) {
		String id = entity.valueOf("@id");
		// The key lookups find relationships and generalizations that reference this entity's id,
		// and the last call adds the entity's own Generalization child.
		connections.addAll(entity.selectElements("key('incomingRelationships','" + id + "')"));
		connections.addAll(entity.selectElements("key('outgoingRelationships','" + id + "')"));
		connections.addAll(entity.selectElements("key('incomingGeneralizations','" + id + "')"));
		connections.addAll(entity.selectElements("Generalization"));
	}

	@Override
	protected boolean computeConnectionMustBeHidden(IMFElement element, List<IMFElement> selectedElements) {
		if(!getFilterManager().isActiveFilter()) {
			Set<IMFElement> junctions = new HashSet<IMFElement>();
			if(element instanceof IRelationshipRole) {
				element = element.getParentElement();
			}
			if(element instanceof IRelationship) {
				junctions.add(((IRelationship) element).getSourceEntity());
				junctions.add(((IRelationship) element).getTargetEntity());
			} else if(element instanceof IGeneralization) {
				junctions.add(element.getParentElement());
				junctions.add(((IGeneralization) element).getSuperEntity());
			} else {
				logException(new RuntimeException("Connection not managed " + ((element != null) ? (element.getQName().getQualifiedName()) : null)));
			}

			// shown as soon as one junction is visible
			for(IMFElement j : junctions) {
				if(j != null && !AbstractContainerClipboardHandler.mustBeHidden(j, selectedElements)) {
					return false;
				}
			}
			return true;
		} else {
			// With a filter active, visibility depends only on whether a selection recorded this
			// id.
			String id = getElementId(element);
			if(connectionIds.contains(id)) {
				return false;
			}
			return true;
		}
	}
}
