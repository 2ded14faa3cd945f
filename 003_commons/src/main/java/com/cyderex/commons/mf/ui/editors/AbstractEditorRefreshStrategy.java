package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Every hook here does nothing or returns null or false. Comment refresh runs only when a subclass
 * returns a non-null comment type.
 */
public abstract class AbstractEditorRefreshStrategy implements IMFEditorRefreshStrategy {
	
	@Override
	public void dispose() {
	}
	
	@Override
	public Set<String> getExplorerViewsToRefresh(IMFElement graphEditorElement, MFElementChangedEvent event) {
		return null;
	}
	
	@Override
	public boolean refreshBookmarkRootFigure(IMFElement scopedPageArea, MFElementChangedEvent event) {
		return false;
	}
	
	@Override
	public boolean refreshCustomLayers(List<AbstractMFCustomBookmarkLayer> customLayer, IMFElement scopedPageArea, MFElementChangedEvent event) {
		return false;
	}
	
	@Override
	public void refreshGraphComment(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> refreshHandler) {
		Class<? extends IMFElement> graphCommentPublicType = getGraphCommentPublicType();
		// Without a comment type there is nothing to refresh, and getCommentModels is never
		// called.
		if (graphCommentPublicType == null) {
			return;
		}
		String showCommentAttribute = AbstractMFClipboardHandler.SHOW_COMMENT_ATTRIBUTE.getAttributeName();
		// prepare to refresh all the changed comment elements
		refreshHandler.prepareToRefreshAll(graphCommentPublicType, IMFElementDelta.CHANGED, event);
		// Keeps an element reached by several deltas from being prepared more than once.
		Set<IMFElement> alreadyHandled = new HashSet<IMFElement>();
		// Uses the same delta kind that was passed to prepareToRefreshAll.
		for (IMFElementDelta delta : event.getDeltas(IMFElementDelta.CHANGED)) {
			IMFElement element = delta.getElement();
			if (element != null && !alreadyHandled.contains(element)) {
				// Every changed element's clipboard handler must be an AbstractMFClipboardHandler,
				// or this cast throws ClassCastException.
				Set<String> copiedAtts = ((AbstractMFClipboardHandler) element.getClipboardHandler())
						.getAttributeNamesToCopy();
				if (!copiedAtts.contains(showCommentAttribute)) {
					continue;
				}
				Set<String> changedAttributeNames = delta.getChangedAttributeNames();
				if (changedAttributeNames.isEmpty()) {
					continue;
				}
				alreadyHandled.add(element);
				refreshHandler.prepareToRefresh(element);
				// Elements with no root element are not resolved to comment models.
				Pair<IMFElement, IMFElement> graphCommentContent = element != null && element.getRootElement() != null
						? getCommentModels(element)
						: null;
				// Both the node holding the displayed content and its owner are refreshed, so the
				// comment and its owner are redrawn together.
				if (graphCommentContent != null) {
					IMFElement refreshComment = graphCommentContent.first;
					if (refreshComment != null) {
						refreshHandler.prepareToRefresh(refreshComment);
					}
					IMFElement owner = graphCommentContent.second;
					if (owner != null) {
						refreshHandler.prepareToRefresh(owner);
					}
				}
			}
		}
		// prepare to refresh edit parts whose comment is removed
		for (IMFElementDelta delta : event.getDeltas(graphCommentPublicType, IMFElementDelta.REMOVED)) {
			// A removed comment is reached through its old parent, the element it was detached
			// from.
			IMFElement element = delta.getOldParentElement();
			if (element != null && element.getRootElement() != null) {
				Pair<IMFElement, IMFElement> graphCommentContent = getCommentModels(element);
				IMFElement owner = graphCommentContent != null
						? graphCommentContent.second
						: null;
				if (owner != null) {
					refreshHandler.prepareToRefresh(owner);
				}
			}
		}
		// prepare to refresh edit parts whose comment is added
		for (IMFElementDelta delta : event.getDeltas(graphCommentPublicType, IMFElementDelta.ADDED)) {
			// An added comment is reached through its current parent.
			IMFElement element = delta.getElement().getParentElement();
			if (element != null && element.getRootElement() != null) {
				Pair<IMFElement, IMFElement> graphCommentContent = getCommentModels(element);
				IMFElement owner = graphCommentContent != null
						? graphCommentContent.second
						: null;
				if (owner != null) {
					refreshHandler.prepareToRefresh(owner);
				}
			}
		}
	}
	
	@Override
	public void updateConstraint(Rectangle relativeBounds, GraphicalEditPart graphicalNodeEditPart,
			GraphicalEditPart parentGraphicalEditPart) {
	}
	
	/**
	 * @return the public {@link IMFElement} type associated to the nodes used to
	 *         manage comment behavior.
	 */
	protected Class<? extends IMFElement> getGraphCommentPublicType() {
		return null;
	}
	
	/**
	 * Retrieves the nodes used to manage comment behavior for the given element.
	 * @param element an {@link IMFElement}.
	 * @return a {@link Pair} with the first value containing the node model that
	 *         stores the displayed content used to render the comment and the
	 *         second value containing its owner.
	 */
	protected Pair<IMFElement, IMFElement> getCommentModels(IMFElement element) {
		return null;
	}
}
