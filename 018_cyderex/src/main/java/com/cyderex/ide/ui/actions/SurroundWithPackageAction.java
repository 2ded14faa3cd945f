/*
 * Moves selected entities and packages into a package under their common parent through
 * SurroundWithPackageCommand. A selected property or attribute stands for the element that owns
 * it. calculateEnabled computes and caches both the elements to move and their parent, and run
 * uses that cache, so run relies on a recent enablement check. When creatingNewPackage is false,
 * the command's target comes from getTargetElement, which returns null here and can be overridden.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.ui.commands.SurroundWithPackageCommand;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;

public class SurroundWithPackageAction extends LazySelectionAction {
	/**
	 * This is set by calculateEnabled and cleared after each run.
	 */
	private Set<IMFElement> elementsToSurround;
	private IMFElement parentElement;
	/**
	 * When true, the command's own target is used. When false, the target comes from
	 * getTargetElement.
	 */
	private final boolean creatingNewPackage;

	public SurroundWithPackageAction(IWorkbenchPart part) {
		// By default the action creates a new package.
		this(part, true);
	}

	public SurroundWithPackageAction(IWorkbenchPart part,
			boolean creatingNewPackage) {
		super(part);
		this.creatingNewPackage = creatingNewPackage;
	}

	@Override
	protected boolean calculateEnabled() {
		parentElement = null;
		elementsToSurround = computeElementsToSurround(getSelection());
		if (elementsToSurround != null && !elementsToSurround.isEmpty()) {
			parentElement = computeParentNewElement(elementsToSurround,
					IPackage.class);
			if (parentElement != null) {
				return true;
			}
		}
		// The cache is cleared whenever the action ends up disabled.
		elementsToSurround = null;
		return false;
	}

	private final static Set<IMFElement> computeElementsToSurround(
			ISelection selection) {
		// A property is first replaced by its parent. If that is an attribute, it is replaced in
		// turn, so a property of an attribute resolves to the attribute's owner. Elements of other
		// kinds are dropped, and if all of them are dropped the empty set disables the action.
		Set<? extends IMFElement> temp = WebMLSurroundWithElementAction
				.computeModelElements(selection);
		if (temp != null && !temp.isEmpty()) {
			Set<IMFElement> elementsToSurround = new HashSet<IMFElement>();
			for (IMFElement tempElem : temp) {
				if (tempElem instanceof IProperty)
					tempElem = tempElem.getParentElement();

				if (tempElem instanceof IAttribute) {
					// One unchangeable id anywhere in the selection disables the whole action, not
					// only that element.
					if (MultiFileProjectChecker.getUnchangeableIds().contains(tempElem.valueOf("@id"))) {
						return null;
					}
					tempElem = tempElem.getParentElement();
				}
				if (tempElem instanceof IEntity
						|| tempElem instanceof IPackage) {
					if (MultiFileProjectChecker.getUnchangeableIds().contains(tempElem.valueOf("@id"))) {
						return null;
					}
					// The set removes duplicates, so two attributes of the same entity add that
					// entity once.
					elementsToSurround.add(tempElem);
					continue;
				}
			}
			return elementsToSurround;
		}
		return null;
	}

	protected final Set<IMFElement> getElementsToSurround() {
		return elementsToSurround;
	}

	@SuppressWarnings("unchecked")
	protected IMFElement computeParentNewElement(
			Set<? extends IMFElement> selectedElements,
			Class<? extends IMFElement> publicType) {
		// The set must be non-empty. The accepted public types come from the clipboard handler of
		// whichever element the HashSet iterates first.
		IMFElement firstElem = selectedElements.iterator().next();
		AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) firstElem
				.getClipboardHandler(publicType);
		Set<Class<? extends IMFElement>> publicTypes = handler.getPublicTypes();
		IMFElement parentNewElem = null;
		for (IMFElement elem : selectedElements) {
			IMFElement p = elem.getParentElement();
			// Every element must have the same parent by identity, and an element without a parent
			// rules the selection out.
			if (p == null) {
				return null;
			} else if (parentNewElem == null) {
				parentNewElem = p;
			} else if (p != parentNewElem) {
				return null;
			}
			// Every element's public type must be among the handler's public types.
			if (!publicTypes.contains(elem.getPublicType())) {
				return null;
			}
		}
		return parentNewElem;
	}

	public void run() {
		BusyIndicator.showWhile(Workbenches.getActiveShell()
				.getDisplay(), new Runnable() {
			public void run() {
				try {
					AbstractMFCommand cmd = new SurroundWithPackageCommand(
							elementsToSurround, parentElement) {
						@Override
						protected IMFElement getTargetElement() {
							if (creatingNewPackage)
								return super.getTargetElement();
							return SurroundWithPackageAction.this
									.getTargetElement();
						}
					};
					// The cast assumes the part is an MFGraphEditor. A failure here is caught and
					// logged below.
					cmd.setEditor((MFGraphEditor) getWorkbenchPart());
					getWorkbenchPart().getAdapter(
							CommandStack.class).execute(cmd);
				} catch (Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					return;
				} finally {
					// The cache is cleared even on failure, so the next run depends on
					// calculateEnabled recomputing it.
					elementsToSurround = null;
				}
			}
		});
	}

	/**
	 * This hook is consulted only when creatingNewPackage is false.
	 */
	protected IMFElement getTargetElement() {
		return null;
	}
}
