/*
 * Drag tracker that moves each selected edit part under a target chosen per part, taken from the
 * custom target part provider of the part's layout policy when there is one, else the part's
 * parent. Button-down records the part under the pointer in a property map whose entries are
 * copied into every move request that getCommand builds. During drag and auto-expose, each
 * distinct target gets a post-update feedback call, and a force-show flag in the target request's
 * extended data is carried across request updates. A double-click open may be redirected to a part
 * supplied by the figure under the pointer.
 */
package com.cyderex.commons.internal.mf.ui.tools;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.editors.EditPartWithPostUpdateTargetFeedback;
import com.cyderex.commons.mf.ui.editors.ICustomGraphicalEditPartProvider;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.graphics.Cursor;

public class DragEditPartsTracker2 extends DragEditPartsTracker {

	private final Map<String, Object> mfProperties = new HashMap<String, Object>();
	
	public DragEditPartsTracker2(EditPart editPart) {
		super(editPart);
	}

	/**
	 * A blank key fails the assertion; a null value removes the key, so stored entries are never
	 * null.
	 */
	public final void setProperty(String key, Object value) {
		Assert.isTrue(StringUtils.isNotBlank(key));
		if (value == null) {
			mfProperties.remove(key);
		} else {
			mfProperties.put(key, value);
		}
	}

	@Override
	public boolean isCloneActive() {
		return super.isCloneActive();
	}
	
	@Override
	protected Cursor getDefaultCursor() {
		/*
		 * if we're duplicating, we return null, so we get the default cursor
		 */
		if (isCloneActive()) {
			return null;
		}
		return super.getDefaultCursor();
	}
	
	/**
	 * Handle button down.
	 * 
	 * @see org.eclipse.gef.tools.AbstractTool#handleButtonDown(int)
	 */
	@Override
	protected boolean handleButtonDown(int button) {
		EditPartViewer viewer = getCurrentViewer();
		Point location = getLocation();
		// Stays null for other viewers, and storing null then clears any part recorded by an
		// earlier press.
		EditPart editPartOnLocation = null;
		if (viewer instanceof MFScrollingGraphicalViewer) { 
			MFScrollingGraphicalViewer scrollingGraphicalViewer = (MFScrollingGraphicalViewer) viewer;
			editPartOnLocation = scrollingGraphicalViewer.findObjectAt(location);
		}

		setProperty("$_EDIT_PART_ON_LOCATION_PROPERTY_$", editPartOnLocation);
		return super.handleButtonDown(button);
	}

	protected final Command getCommand() {
		// Selected parts are grouped by their computed target; e.g. A and B with target P and C
		// with target Q give two move requests, one to P with A and B and one to Q with C.
		TargetParts targetParts = new TargetParts();
		Set<EditPart> visited = Sets.newHashSet();
		Iterator<EditPart> i = getOperationSet().iterator();
		while (i.hasNext()) {
			EditPart selectedPart = i.next();
			if (selectedPart != null && !visited.contains(selectedPart)) { // fix possible duplicated selected edit parts
				visited.add(selectedPart);
				EditPart targetPart = computeTargetPartByRequestType(getTargetRequest(), selectedPart);
				targetParts.addChildTo(targetPart, selectedPart);
			}
		}
		
		// Each group gets its own REQ_MOVE_CHILDREN request with the drag's move and size deltas
		// and location, the stored properties and the tool's target part under the key
		// targetEditPart; the per-target commands are joined in one compound command, in the map's
		// iteration order.
		CompoundCommand command = new CompoundCommand();
		ChangeBoundsRequest request = (ChangeBoundsRequest)getTargetRequest();
		for (TargetParts.TargetPart info : targetParts.getTargetParts()) {
			ChangeBoundsRequest req = new ChangeBoundsRequest(REQ_MOVE_CHILDREN);
			req.getExtendedData().putAll(mfProperties);
			req.getExtendedData().put("targetEditPart", getTargetEditPart());
			req.setEditParts(info.getChildParts());
			req.setMoveDelta(request.getMoveDelta());
			req.setSizeDelta(request.getSizeDelta());
			req.setLocation(request.getLocation());
			command.add(info.getEditPart().getCommand(req));
		}

		return command;
	}
	
	protected void performDirectEdit() {
		// intentionally left empty: this tool does not perform direct edit
	}
	
	@Override
	protected void performOpen() {
		EditPart foundEditPart = getCurrentViewer().findObjectAt(getLocation());
		// Redirection applies only when the part under the pointer differs from the source, both
		// are graphical, and that part's figure offers a custom part other than the source;
		// otherwise the inherited open runs.
		if (foundEditPart != getSourceEditPart() && 
				foundEditPart instanceof GraphicalEditPart && getSourceEditPart() instanceof GraphicalEditPart) {
			GraphicalEditPart srcGraphicalEditPart = (GraphicalEditPart) getSourceEditPart();
			GraphicalEditPart graphicalEditPart = (GraphicalEditPart) foundEditPart;
			IFigure foundFigure = graphicalEditPart.getFigure();
			if (foundFigure instanceof ICustomGraphicalEditPartProvider) {
				GraphicalEditPart newGraphicalEditPart = ((ICustomGraphicalEditPartProvider) foundFigure).
						getCustomGraphicalEditPart(graphicalEditPart, srcGraphicalEditPart, getLocation());
				if (newGraphicalEditPart != null && newGraphicalEditPart != srcGraphicalEditPart) {
					SelectionRequest request = new SelectionRequest();
					request.setLocation(getLocation());
					request.setType(RequestConstants.REQ_OPEN);
					newGraphicalEditPart.performRequest(request);
					return;
				}
			}
		}
		
		super.performOpen();
	}

	@Override
	protected final Command getCurrentCommand() {
		return super.getCurrentCommand();
	}
	
	private final boolean isInDragInProgress2() {
		// The two state constants are OR-ed, so the check holds in either drag state.
		return isInState(STATE_DRAG_IN_PROGRESS | STATE_ACCESSIBLE_DRAG_IN_PROGRESS);
	}

	@Override
	protected final boolean handleDragInProgress() {
		boolean result = super.handleDragInProgress();
		// Feedback is post-updated only if the tool is still dragging after the inherited
		// handling.
		if (isInDragInProgress2()) {
			postUpdateTargetFeedback();
		}
		return result;
	}
	
	@Override
	protected final void handleAutoexpose() {
		super.handleAutoexpose();
		postUpdateTargetFeedback();
	}
	
	private void postUpdateTargetFeedback() {
		Command command = getCurrentCommand();
		Request request = getTargetRequest();
		// Tracks targets already handled, so each target is processed once even when several
		// selected parts share it.
		Collection<EditPart> visited = Sets.newHashSet();
		List<EditPart> operationSet = getOperationSet();
		for (EditPart editPart : operationSet) {
			if (editPart == null) {
				continue;
			}
			EditPart targetEditPart = computeTargetPartByRequestType(request, editPart);
			if (targetEditPart != null && !visited.contains(targetEditPart)) {
				visited.add(targetEditPart);
				// The provider comes from the selected part's own layout policy, not the target's;
				// once set, the flag stays on the request because updateTargetRequest carries it
				// over.
				MFLayoutEditPolicy.CustomTargetPartProvider customTargetPartProvider = getCustomTargetPartProvider(editPart);
				if (customTargetPartProvider != null && 
						customTargetPartProvider.forceShowTargetConnectionFeedback(targetEditPart, editPart) &&
						!Boolean.TRUE.equals(request.getExtendedData().get("$_FORCE_SHOW_TARGET_CONNECTION_FEEDBACK_$"))) { // avoid duplicate calls
					request.getExtendedData().put("$_FORCE_SHOW_TARGET_CONNECTION_FEEDBACK_$", Boolean.TRUE);
				}
				// Only targets implementing the hook receive the current command and the target
				// request.
				if (targetEditPart instanceof EditPartWithPostUpdateTargetFeedback) {
					((EditPartWithPostUpdateTargetFeedback) targetEditPart).postUpdateTargetFeedback(command, request);
				}
			}
		}
	}
	
	@Override
	protected final void updateTargetRequest() {
		// Read before and written back after the inherited update so the flag set during feedback
		// survives it; if it was unset, null is written back.
		Object forceShowTargetConnectionFeedback = getTargetRequest().getExtendedData().get("$_FORCE_SHOW_TARGET_CONNECTION_FEEDBACK_$");
		super.updateTargetRequest();
		getTargetRequest().getExtendedData().put("$_FORCE_SHOW_TARGET_CONNECTION_FEEDBACK_$", forceShowTargetConnectionFeedback);
	}
	
	private static final MFLayoutEditPolicy.CustomTargetPartProvider getCustomTargetPartProvider(EditPart editPart) {
		// Yields a provider only when the part is graphical and its layout role holds an MF layout
		// policy; otherwise null.
		EditPolicy editPolicy = editPart.getEditPolicy(EditPolicy.LAYOUT_ROLE);
		if (editPolicy instanceof MFLayoutEditPolicy && editPart instanceof GraphicalEditPart) {
			return ((MFLayoutEditPolicy) editPolicy).getCustomTargetPartProvider();
		}
		return null;
	}
	
	private EditPart computeTargetPartByRequestType(Request request, EditPart editPart) {
		// The provider is consulted only when the tool's target part is graphical, and receives
		// the selected part and that target; otherwise, or with no provider, the selected part's
		// parent is the target, null for a part with no parent.
		if (getTargetEditPart() instanceof GraphicalEditPart) {
			MFLayoutEditPolicy.CustomTargetPartProvider customTargetPartProvider = getCustomTargetPartProvider(editPart);
			if (customTargetPartProvider != null) {
				return customTargetPartProvider.computeTargetPartByRequestType(request, (GraphicalEditPart) editPart, (GraphicalEditPart) getTargetEditPart());
			}
		}
		return editPart.getParent();
	}

}
