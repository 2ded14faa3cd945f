/*
 * Provides a base action that lets the user pick pattern creators in a dialog and applies the
 * checked ones to the selected model element as one undoable command. calculateEnabled records the
 * drop location and enables the action only when the subclass offers at least one creator for the
 * current selection. run opens the dialog around a PatternsSelectionPart and, if the user confirms
 * with at least one checked pattern, hands a _Command to the editor helper for execution. The
 * command collects every operation done by the creators and the model updater in one
 * RedoUndoOperations list, and undo and redo replay that list.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.commons.mf.ui.patterns.PatternsSelectionPart;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.Collection;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractIncludePatternsAction extends PluginSelectionAction {
	private final String fModelId;
	/**
	 * Written on each enablement check and passed to the command in run, so run uses the location
	 * from the most recent calculateEnabled call.
	 */
	private Point fLocation;
	/**
	 * Passed to PatternsSelectionPart as the base id of its dialog settings.
	 */
	private final String fBaseDialogSettingsId;
	
	public AbstractIncludePatternsAction(String modelId,
			String baseDialogSettingsId) {
		fBaseDialogSettingsId= baseDialogSettingsId;
		fModelId= modelId;
		// The check runs after the fields are set, but a null or empty model id still makes the
		// constructor throw IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(modelId));
	}

	@Override
	public final String getModelId() {
		return fModelId;
	}

	private Collection<IModelPatternCreator> getAvailableModelPatternCreators() {
		return getAvailableModelPatternCreators(SelectionHelper.getModelElements(
				getSelection(), false));
	}

	/**
	 * Subclasses may return null or an empty collection; either one disables the action.
	 */
	protected abstract Collection<IModelPatternCreator> getAvailableModelPatternCreators(Collection<IMFElement> selectedElements);

	@Override
	protected final boolean calculateEnabled() {
		fLocation= getLocation();
		Collection<IModelPatternCreator> availableModelPatternCreators= getAvailableModelPatternCreators();
		if (availableModelPatternCreators == null || availableModelPatternCreators.isEmpty()) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		PatternsSelectionPart patternsSelectionPart= null;
		try {
			// Check precondition
			IMFElement selectedElement= SelectionHelper.getModelElement(getSelection(), false);
			// Any failure to get the element or its root, including a null root, is caught below
			// and logged, so the dialog never opens.
			IMFRootElement rootElement= selectedElement.getRootElement();
			Preconditions.checkNotNull(rootElement);
			Collection<IModelPatternCreator> availableModelPatternCreators= getAvailableModelPatternCreators();
			patternsSelectionPart= new PatternsSelectionPart(availableModelPatternCreators,
					fBaseDialogSettingsId);
			_Dialog dialog= new _Dialog(Workbenches.getActiveShell(),
					new DialogConfiguration.Builder().dialogTitle(
							"Include Pattern from Library").okCancelButtons().build(), patternsSelectionPart);
			IModelPatternCreator[] checkedPatterns= null;
			// On cancel checkedPatterns stays null and no command is built.
			if (dialog.open() == Dialog.OK) {
				checkedPatterns= dialog.getCheckedPatterns();
			}
			if (checkedPatterns != null && checkedPatterns.length > 0) {
				SelectionCommand cmd= new _Command(selectedElement, checkedPatterns);
				// The cast requires the workbench part to be an MFGraphEditor; otherwise the
				// exception is logged by the catch below.
				cmd.setEditor((MFGraphEditor) getWorkbenchPart());
				cmd.setLocation(fLocation);
				MFEditorHelper.executeCommand(rootElement, cmd);
			}
		}
		catch (Exception ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
		finally {
			// The inner catch stops a disposal failure from escaping run after the outer catch has
			// already run.
			try {
				patternsSelectionPart.dispose();
			}
			catch (Exception ex) {
				Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	private static final class _Dialog extends CommonDialog {
		private final PatternsSelectionPart fPatternsSelectionPart;
		
		protected _Dialog(Shell parentShell, DialogConfiguration config, PatternsSelectionPart patternsSelectionPart) {
			super(parentShell, config);
			fPatternsSelectionPart= patternsSelectionPart;
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite= (Composite) super.createDialogArea(parent);
			fPatternsSelectionPart.createControl(composite);
			return composite;
		}
		
		public IModelPatternCreator[] getCheckedPatterns() {
			return fPatternsSelectionPart.getCheckedPatterns();
		}
		
		@Override
		protected org.eclipse.swt.graphics.Point getInitialSize() {
			// Fixed initial size of 500 by 400 pixels.
			return new org.eclipse.swt.graphics.Point(500, 400);
		}
	}
	
	private static final class _Command extends SelectionCommand {
		private final IModelPatternCreator[] checkedPatterns;
		/**
		 * Holds all operations recorded by the creators and by the updater, so undo and redo
		 * replay them as one unit.
		 */
		private final RedoUndoOperations operations= new RedoUndoOperations();
		private final IMFElement selectedElement;
		
		public _Command(IMFElement selectedElement, IModelPatternCreator[] checkedPatterns) {
			super(selectedElement.getModelId());
			setRootElement(selectedElement.getRootElement());
			this.checkedPatterns= Preconditions.checkNotNull(checkedPatterns);
			this.selectedElement= selectedElement;
		}

		@Override
		public final void undo() {
			operations.executeUndoOperations();
			endOperationSession();
		}

		@Override
		public final void redo() {
			operations.executeRedoOperations();
			endOperationSession();
		}
		
		@Override
		public boolean canExecute() {
			return true;
		}
			
		@Override
		public void execute() {
			// Each creator gets its own copy of the snapped location, so a creator that changes
			// its point does not move the next one.
			Point location= getSnappedLocation();
			MFUpdater updater= getRootElement().getModelUpdater();
			for (IModelPatternCreator modelPatternCreator : checkedPatterns) {
				modelPatternCreator.create(selectedElement, operations, location.getCopy(), updater);
			}
			// The updater runs once, after all creators, and its follow-up operations are appended
			// so that undo also reverts them.
			RedoUndoOperations postOperations= updater.update(false);
			operations.addAll(postOperations);
			endOperationSession();
		}

	}
}
