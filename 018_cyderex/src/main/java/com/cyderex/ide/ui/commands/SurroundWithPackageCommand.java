/*
 * Moves a set of model elements into a package, either a new package added under the given parent
 * or a target element that already has a root. execute gets the target from getTargetElement and
 * runs doSurround inside a ModelReaderJob. doSurround gives the moved elements new ids under the
 * target, adjusts their gr:x/gr:y coordinates, then detaches each element and reattaches it to the
 * target. Each applied change is appended to redoOperations and its inverse is prepended to
 * undoOperations, so undo replays the inverses in reverse order and redo replays the forward steps
 * in their original order.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.jobs.ModelReaderJob;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Point;

public class SurroundWithPackageCommand extends SelectionCommand {
	public final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
	/**
	 * Built by prepending with add(0, ...), so the last change made is the first one undone.
	 */
	public final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
	private IMFElement parentElement;
	private IMFElement targetPackage;
	private Set<IMFElement> elementsToSurround;

	/**
	 * Set in execute when the target has no root yet, meaning doSurround must first add the
	 * package under parentElement.
	 */
	private boolean isNewPackage;
	
	public SurroundWithPackageCommand(Set<IMFElement> elementsToSurround, IMFElement parentElement) {
		super("webml");
		setRootElement(parentElement!=null ? parentElement.getRootElement() : null);
		this.elementsToSurround = elementsToSurround;
		this.parentElement = parentElement;
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	public final boolean canExecute() {
		// A null or empty selection disables the command; nothing else is checked.
		if(elementsToSurround==null || elementsToSurround.isEmpty()) return false;
		return true;
	}

	protected IMFElement getTargetElement() {
		// The package is only created here, not attached, so its root stays null and execute
		// treats it as new.
		IPackage newPackage = (IPackage)createElement(IPackage.class, getModelId());
		// An empty parent id becomes null before a free id is requested.
		String parentId = StringUtils.defaultIfEmpty(parentElement.valueOf("@id"), null);
		// The second value of the pair names the package; for example, a second value of 3 yields
		// the name package3.
		Pair<String,Integer> id = rootElem.getIdProvider().getFirstFreeId(parentId, IPackage.class, null, true);
		setAttribute(newPackage, "id", id.first);
		setAttribute(newPackage, "name", "package"+id.second);
		return newPackage;
	}

	@Override
	public final void execute() {
		try {
			targetPackage = getTargetElement();
			if(targetPackage==null) return;
			
			isNewPackage = (targetPackage.getRootElement() == null);
			if(isNewPackage) {
				Assert.isTrue(targetPackage instanceof IPackage);
				setLabel("Surround with Package");
			} else {
				setLabel("Move DataModel Element");
			}
			
			// This one-element array lets the anonymous job report completion. It stays false if
			// perform throws before its last line, and then the session is not ended and nothing
			// is selected.
			final boolean[] done = new boolean[1];
			new ModelReaderJob(getLabel()) {
				public void perform(IProgressMonitor monitor) throws Throwable {
					long t = System.currentTimeMillis();
					int size = doSurround(monitor);
					if("".equals("2")) {
						MFDebugHelper.printOutTraceLine("Surrounded with package of "+size+" elements in "+(System.currentTimeMillis()-t)+MFDebugHelper.MULTI_SPACE);
					}
					done[0] = true;
				}

				protected void openException(Throwable e) {
					ExceptionDialog.openException(Workbenches.getActiveShell(),
							"Error", "An exception occurred executing "+getName()+" command", e);
				}

				protected void logException(Throwable e) {
					WRUIStartupPlugin.logException(e, getName() + " Problems", "com.cyderex.ide.ui");
				}

			}.go();
			
			if(!done[0]) return;

			endOperationSession();

			// A new package is opened for direct editing; an existing target leaves the moved
			// elements selected.
			if(isNewPackage) directEdit(targetPackage);
			else select(elementsToSurround);
		} catch(Throwable exception) {
			// Errors are only logged here, with no dialog.
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}
	
	private final int doSurround(IProgressMonitor monitor) {
		// Maps each old id to its replacement, for the moved elements and their entire subtrees.
		Map<String, String> oldId2newIdMap = new HashMap<String, String>();
		String targetPackageId = targetPackage.valueOf("@id");

		for(IMFElement elem : elementsToSurround) {
			fillIdMap(elem, targetPackageId, oldId2newIdMap);
		}
		
		IDataModel dataModel = ((IWebProject)rootElem).getDataModel();
		List<WRImportMultiFileProjectContext.ReplaceIdInfo> list = MultiFileProjectConverterHelper.replaceIdForElement(dataModel, rootElem, oldId2newIdMap, monitor);
		
		// add undo/redo operations for the replaced ids
		for(WRImportMultiFileProjectContext.ReplaceIdInfo replaceIdInfo : list) {
			redoOperations.add(new SetAttributeMFOperation(replaceIdInfo.elem, replaceIdInfo.attrName, replaceIdInfo.newValue, rootElem ));
			undoOperations.add(0, new SetAttributeMFOperation(replaceIdInfo.elem, replaceIdInfo.attrName, replaceIdInfo.oldValue, rootElem));
		}
			
		IMFOperation op;
		Point deltaElementsToSurround = null;
		// The package takes the smallest x and the smallest y found, with a missing coordinate
		// counted as 0. For elements at (100,50) and (40,80), the package goes to (40,50).
		if(isNewPackage) {
			Integer pkgX = null;
			Integer pkgY = null;

			for(IMFElement elementToSurround : elementsToSurround) {
				String oldX = StringUtils.defaultIfEmpty(elementToSurround.valueOf("@gr:x"), "0");
				String oldY = StringUtils.defaultIfEmpty(elementToSurround.valueOf("@gr:y"), "0");
				int x = Integer.parseInt(oldX);
				int y = Integer.parseInt(oldY);
				if(pkgX==null || (x<pkgX)) pkgX = x;
				if(pkgY==null || (y<pkgY)) pkgY = y;
			}
			
			((MFElement)targetPackage).setAttribute("gr:x", Integer.toString(pkgX));
			((MFElement)targetPackage).setAttribute("gr:y", Integer.toString(pkgY));
			// Children become relative to the package corner; in the example above they move to
			// (60,0) and (0,30).
			for(IMFElement elementToSurround : elementsToSurround) {
				String oldX = StringUtils.defaultIfEmpty(elementToSurround.valueOf("@gr:x"), "0");
				String oldY = StringUtils.defaultIfEmpty(elementToSurround.valueOf("@gr:y"), "0");
				int newX = Integer.parseInt(oldX) - pkgX;
				int newY = Integer.parseInt(oldY) - pkgY;
				op = new SetAttributeMFOperation(elementToSurround, "gr:x", Integer.toString(newX), rootElem);
				op.execute();
				redoOperations.add(op);
				undoOperations.add(0, new SetAttributeMFOperation(elementToSurround, "gr:x", oldX, rootElem));
				op = new SetAttributeMFOperation(elementToSurround, "gr:y", Integer.toString(newY), rootElem);
				op.execute();
				redoOperations.add(op);
				undoOperations.add(0, new SetAttributeMFOperation(elementToSurround, "gr:y", oldY, rootElem));
			}
			// The package is added only after its children's coordinates are set. Because undo
			// runs in reverse, the children leave the package before this package is deleted.
			AddChildMFOperation addOp = new AddChildMFOperation(targetPackage, parentElement, null, rootElem);
			addOp.execute();
			redoOperations.add(addOp);
			undoOperations.add(0, new DeleteMFOperation(targetPackage, rootElem));
		} else if(targetPackage instanceof IDataModel) {
			// accumulate the offsets of the enclosing packages the elements are moved out of
			try {
				// Only the first element's parent chain is walked; the same delta is applied to
				// every element.
				IMFElement p = elementsToSurround.iterator().next().getParentElement();
				// Each package ancestor adds its own position plus 30. For example, parents at
				// (10,20) inside (100,200) give a delta of (40,50)+(130,230) = (170,280).
				for(; (p instanceof IPackage); p = p.getParentElement()) {
					int x = Integer.parseInt(StringUtils.defaultIfEmpty(p.valueOf("@gr:x"), "0")) + 30;
					int y = Integer.parseInt(StringUtils.defaultIfEmpty(p.valueOf("@gr:y"), "0")) + 30;
					if(deltaElementsToSurround==null) deltaElementsToSurround = new Point(x, y);
					else deltaElementsToSurround.translate(x, y);
				}
			} catch(Throwable exception) {
				// On failure the delta keeps whatever was summed before the error, and the move
				// continues.
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			}
		}

		for(IMFElement elementToSurround : elementsToSurround) {
			// The old parent is captured before the delete so the undo step can reattach the
			// element there.
			IMFElement oldParent = elementToSurround.getParentElement();
			op = new DeleteMFOperation(elementToSurround, rootElem);
			op.execute();
			redoOperations.add(op);
			undoOperations.add(0, new AddChildMFOperation(elementToSurround, oldParent, null, rootElem));

			// The delta is non-null only when the target is an IDataModel and the first element
			// sat inside at least one package.
			if(deltaElementsToSurround!=null) {
				String oldX = StringUtils.defaultIfEmpty(elementToSurround.valueOf("@gr:x"), "0");
				String oldY = StringUtils.defaultIfEmpty(elementToSurround.valueOf("@gr:y"), "0");
				int newX = Integer.parseInt(oldX) + deltaElementsToSurround.x;
				int newY = Integer.parseInt(oldY) + deltaElementsToSurround.y;
				op = new SetAttributeMFOperation(elementToSurround, "gr:x", Integer.toString(newX), rootElem);
				op.execute();
				redoOperations.add(op);
				undoOperations.add(0, new SetAttributeMFOperation(elementToSurround, "gr:x", oldX, rootElem));
				op = new SetAttributeMFOperation(elementToSurround, "gr:y", Integer.toString(newY), rootElem);
				op.execute();
				redoOperations.add(op);
				undoOperations.add(0, new SetAttributeMFOperation(elementToSurround, "gr:y", oldY, rootElem));
			}
			
			// Each element is attached to the target only after its coordinates are adjusted,
			// whether it was detached or not.
			AddChildMFOperation addOperation = new AddChildMFOperation(elementToSurround, targetPackage, null, rootElem);
			addOperation.execute();
			redoOperations.add(addOperation);
			undoOperations.add(0, new DeleteMFOperation(elementToSurround, rootElem));
		}
		
		// Returns the number of remapped ids, which is used only in the timing trace.
		return oldId2newIdMap.size();
	}
	
	@Override
	public final void undo() {
		// The undo operations are created fresh and are executed here for the first time; the redo
		// operations are the same objects that doSurround already executed.
		executeOperations(undoOperations);
		endOperationSession();
		if(!isNewPackage) select(elementsToSurround);
	}

	@Override
	public final void redo() {
		executeOperations(redoOperations);
		endOperationSession();
		if(!isNewPackage) select(elementsToSurround);
	}

	/**
	 * Walks the element tree depth-first. An element with a blank id is skipped together with its
	 * whole subtree, because the method returns before reaching the recursion.
	 */
	private static final void fillIdMap(IMFElement elem, String parentId, Map<String, String> oldId2newIdMap) {

		String oldId = elem.valueOf("@id");
		if(StringUtils.isBlank(oldId)) return;

		// A child asks for its new id under its parent's new id, so the renumbered ids nest under
		// the target package's id.
		Pair<String, Integer> pair = elem.getRootElement().getIdProvider().getFirstFreeId(parentId, elem.getPublicType(), null, true);
		// Throws if the id provider has no free id, which aborts the whole job.
		Assert.isNotNull( pair, "Cannot compute new id replacing '" + oldId + "'" );
		String newElemId = pair.first;
		
		oldId2newIdMap.put(oldId, newElemId);
		for(IMFElement child : elem.selectElements("*")) {
			fillIdMap(child, newElemId, oldId2newIdMap);
		}
	}
}
