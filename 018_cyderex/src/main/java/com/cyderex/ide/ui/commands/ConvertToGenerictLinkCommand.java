/*
 * Replaces a generic link with a new link of a chosen element type. The old link is deleted
 * through the model updater, and a new link is created under the same parent. When a clipboard set
 * is given, it is pasted into the new link. internalExecute records each phase (delete, create,
 * paste, post-update) as paired redo and undo operation lists in a ConvertOperations holder. undo
 * replays the undo lists in reverse phase order, and redo replays the redo lists in forward order.
 * Subclasses supply the target type and can add attributes through setExtraAttributes.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.LinkParameterUpdateStrategy;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.custom.BusyIndicator;

public abstract class ConvertToGenerictLinkCommand extends AbstractMFCommand {

	/**
	 * Filled by internalExecute, one redo/undo pair per phase; both emptiness checks read every
	 * undo or redo list, so they expect a run that reached the end of the try block.
	 */
	public static class ConvertOperations {
		public List<IMFOperation> redoDeleteOp;
		
		public List<IMFOperation> undoDeleteOp;
		
		public List<IMFOperation> redoCreateOp;
		
		public List<IMFOperation> undoCreateOp;
		
		public List<IMFOperation> redoPasteOp;
		
		public List<IMFOperation> undoPasteOp;
		
		public List<IMFOperation> redoPostUpdateOp;
		
		public List<IMFOperation> undoPostUpdateOp;

		/**
		 * True when all four undo lists are empty, which makes undo a no-op.
		 */
		public boolean isUndoEmpty() {
			if (undoDeleteOp.isEmpty() &&
				undoCreateOp.isEmpty() &&
				undoPasteOp.isEmpty() &&
				undoPostUpdateOp.isEmpty() 
			) {
				return true;
			} else {			
				return false;
			}
		}

		public boolean isRedoEmpty() {
			if (redoDeleteOp.isEmpty() &&
				redoCreateOp.isEmpty() &&
				redoPasteOp.isEmpty() &&
				redoPostUpdateOp.isEmpty() 
			) {
				return true;
			} else {			
				return false;
			}
		}
		
	}
	
	private final IGenericLink oldLink;
	private final Class<? extends IMFElement> publicType;
	private final String prefixName;
	/**
	 * Null until execute has run, and undo and redo then return without doing anything; each
	 * execute replaces it.
	 */
	private ConvertOperations convertOperations;
	
	/**
	 * May be null, in which case no paste happens and the paste lists stay empty.
	 */
	private final ClipboardElementSet clipboardElementSet;
	
	public ConvertToGenerictLinkCommand(IGenericLink link, Class<? extends IMFElement> publicType, String prefixName, ClipboardElementSet clipboardElementSet) {
		super(link);
		this.publicType = publicType;
		this.prefixName = prefixName;
		setLabel("Convert to "+WebMLElementLabelProvider.getGenericText(publicType));
		oldLink = link;
		this.clipboardElementSet = clipboardElementSet;
	}
	
	/**
	 * Called last in createNewLink, with the old link's parent as sourceModel and its target as
	 * targetModel; the default copies code and codeRef only when the old value is not the empty
	 * string.
	 */
	protected void setExtraAttributes(IGenericLink newLink, IGenericLink oldLink, IMFElement sourceModel, IMFElement targetModel) {
		String oldCaseCode = oldLink.valueOf("@code");
		if (!oldCaseCode.equals("")) {
			setAttribute(newLink, "code", oldCaseCode);
		}
		
		oldCaseCode = oldLink.valueOf("@codeRef");
		if (!oldCaseCode.equals("")) {
			setAttribute(newLink, "codeRef", oldCaseCode);
		}
	}
	
	/**
	 * Builds the new element but does not attach it; the create operation in internalExecute adds
	 * it under the parent. Name, target id and bendpoints are copied, while the id is freshly
	 * allocated.
	 */
	private IGenericLink createNewLink(IGenericLink oldLink, Class<? extends IMFElement> publicType, String prefixName, IMFElement parentNewLink) {
		IWebMLElement targetModel = oldLink.getTargetElement();
		IGenericLink newLink = (IGenericLink)createElement(publicType,oldLink.getModelId());
		
		// The id comes from the root's id provider, seeded with the parent's id and the new type,
		// while the old link is still in the model.
		Pair<String,Integer> id = oldLink.getRootElement().getIdProvider().getFirstFreeId(parentNewLink.valueOf("@id"), publicType, null, true);
		setAttribute(newLink, "id", id.first);
		setAttribute(newLink, "name", oldLink.valueOf("@name"));
		setAttribute(newLink, "to", targetModel.valueOf("@id"));
		setAttribute(newLink, "gr:bendpoints", oldLink.valueOf("@gr:bendpoints"));
		
		// Each flag is written only when true, so a false or absent value leaves the attribute
		// unset on the new link.
		boolean automaticCoupling = BooleanUtils.toBoolean(oldLink.valueOf("@automaticCoupling"));
		if (automaticCoupling) {
			setAttribute(newLink, "automaticCoupling", "true");
		}

		boolean customDescriptor = BooleanUtils.toBoolean(oldLink.valueOf("@customDescriptor"));
		if (customDescriptor) {
			setAttribute(newLink, "customDescriptor", "true");
		}
		
		boolean preserveForm = BooleanUtils.toBoolean(oldLink.valueOf("@preserveForm"));
		if (preserveForm) {
			setAttribute(newLink, "preserveForm", "true");
		}

		boolean ajaxComputedUnits = BooleanUtils.toBoolean(oldLink.valueOf("@ajaxComputedUnits"));
		if (ajaxComputedUnits) {
			setAttribute(newLink, "ajaxComputedUnits", "true");
		}
		
		setExtraAttributes(newLink, oldLink, parentNewLink, targetModel);
		
		return newLink;
	}
	
	/**
	 * Steps must run in this order: build the new link, delete the old one, add the new one, paste
	 * into it, fix parameter refs, then post-update the pasted elements.
	 */
	private void internalExecute() {
		// creo un nuovo link
		IMFRootElement targetRootElement = oldLink.getRootElement();
		setRootElement(targetRootElement);
		convertOperations = new ConvertOperations();
		
		// cancella i parametri e i link dipendenti
		List<IMFElement> elems = new ArrayList<IMFElement>();
		elems.add(oldLink);
		
		IMFElement parentNewLink = oldLink.getParentElement();

		IGenericLink newLink = createNewLink(oldLink, publicType, prefixName, parentNewLink);
		
		// Maps each link parameter whose sourceLinkParameter ref needs fixing to its current ref.
		// Deletion is disabled for these parameters so they survive removal of the old link. The
		// finally block re-enables it even if a step throws.
		Map<ILinkParameter, String> linkParamsToFix = WebMLSurroundCommand.getLinkParametersToFix(elems);
		try {
			LinkParameterUpdateStrategy.disableDelete(linkParamsToFix.keySet());
			MFUpdater updater = targetRootElement.getModelUpdater();
			// segno come deleted
			updater.prepareToDelete( (List) elems);
			
			// The pair's first list holds the redo operations and its second the undo operations
			// for removing the old link and its dependents.
			Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update(false);
			convertOperations.redoDeleteOp = undoRedoOperations.first;
			convertOperations.undoDeleteOp = undoRedoOperations.second;
			
			convertOperations.redoCreateOp = new ArrayList<IMFOperation>();
			convertOperations.undoCreateOp = new ArrayList<IMFOperation>();
			// creo i link (mi servono per la copy-paste sottostante)
			convertOperations.redoCreateOp.add(new AddChildMFOperation(newLink, parentNewLink,
					null, targetRootElement) {
				@Override
				public Object execute() {
					Object res = super.execute();
					MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
					for (IMFElement e : elem.selectElements(".//*")) {
						opMgr.added(e, rootElem); // added non viene chiamato dall'updater che è disabled
					}
					return res;
				}
			});
			// The undo counterpart announces every descendant before the superclass removes the
			// link.
			convertOperations.undoCreateOp.add(new DeleteMFOperation(newLink, targetRootElement) {
				@Override
				public Object execute() {
					MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
					for (IMFElement e : elem.selectElements(".//*")) {
						opMgr.aboutToDelete(e, rootElem); // deleted non viene chiamato dall'updater che è disabled
					}
					return super.execute();
				}
			});
						
			// The new link must be in the model before paste operations are computed, because the
			// handler pastes into it.
			executeOperations(convertOperations.redoCreateOp);
			
			AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler) newLink
						.getClipboardHandler();

			PasteOperationInfo pasteOpInfo = 
				(clipboardElementSet != null) ? 
						handler.getPasteOperations(targetRootElement, newLink, clipboardElementSet, null, null) : null;
			
			convertOperations.redoPasteOp = new ArrayList<IMFOperation>();
			convertOperations.undoPasteOp = new ArrayList<IMFOperation>();
			
			Collection<IMFElement> createdElements = null;
			if (pasteOpInfo != null) {
				convertOperations.redoPasteOp.addAll(pasteOpInfo.redoOperations);
				// Undo operations are inserted at the front so that they run in reverse of the
				// matching redo operations.
				convertOperations.undoPasteOp.addAll(0, pasteOpInfo.undoOperations);
				
				// fix dei link parameter's refs
				for (ILinkParameter param : linkParamsToFix.keySet()) {
					String oldSourceLinkParameterIdRef = linkParamsToFix.get(param); 
					// For example, if a parameter points at "a1" and the paste mapped "a1" to
					// "b7", redo sets "b7" and undo restores "a1". A missing or empty mapping
					// keeps "a1", and no operation is added.
					String newSourceLinkParameterIdRef = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap.get(oldSourceLinkParameterIdRef), oldSourceLinkParameterIdRef);
					if (!oldSourceLinkParameterIdRef.equals(newSourceLinkParameterIdRef)) {
						convertOperations.redoPasteOp.add(new SetAttributeMFOperation(param, "sourceLinkParameter", newSourceLinkParameterIdRef, rootElem));
						convertOperations.undoPasteOp.add(0, new SetAttributeMFOperation(param, "sourceLinkParameter", oldSourceLinkParameterIdRef, rootElem));
					}
				}

				createdElements = pasteOpInfo.createdElements;
			} 
			
			executeOperations(convertOperations.redoPasteOp);

			// A post-update runs only if the paste created elements. Each element is registered as
			// added and queued for post-update, and a second update(false) then yields the
			// post-update operations.
			boolean updateFlag = false;
			if (createdElements != null && !createdElements.isEmpty()){
				for (IMFElement elem : createdElements) {
					updater.added(elem);
					updater.prepareToPostUpdate(elem);
					updateFlag = true;
				}
			}

			if (updateFlag) {
				// Selection is cleared before the post-update runs.
				deselectAll();
				Pair<List<IMFOperation>, List<IMFOperation>> postOperations = updater
							.update(false);
				convertOperations.redoPostUpdateOp = postOperations.first;
				convertOperations.undoPostUpdateOp = postOperations.second;
			} else {
				convertOperations.redoPostUpdateOp = new ArrayList<IMFOperation>();
				convertOperations.undoPostUpdateOp = new ArrayList<IMFOperation>();
			}
			
			endOperationSession();
		} finally {
			LinkParameterUpdateStrategy.enableDelete(linkParamsToFix.keySet());
		}
		
		/**
		 * Prepara il nome del link in modalita direct Edit
		 */
		directEdit(newLink);
	}

	@Override
	public void execute() {
		// internalExecute runs synchronously while a busy cursor is shown.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				internalExecute();
			}
		});
	}

	@Override
	public void undo()  {
		// Undo runs the phases in reverse, so pasted content and the new link are removed before
		// the old link is restored.
		if (convertOperations == null || convertOperations.isUndoEmpty()) {
			return;
		}
		executeOperations(convertOperations.undoPostUpdateOp);
		executeOperations(convertOperations.undoPasteOp);
		executeOperations(convertOperations.undoCreateOp);
		executeOperations(convertOperations.undoDeleteOp);
		endOperationSession();		
	}

	@Override
	public void redo() {
		if (convertOperations == null || convertOperations.isRedoEmpty()) {
			return;
		}
		// Redo repeats execution order: delete the old link, re-add the new link, re-paste, then
		// post-update.
		executeOperations(convertOperations.redoDeleteOp);
		executeOperations(convertOperations.redoCreateOp);
		executeOperations(convertOperations.redoPasteOp);
		executeOperations(convertOperations.redoPostUpdateOp);
		endOperationSession();
	}
	
}
