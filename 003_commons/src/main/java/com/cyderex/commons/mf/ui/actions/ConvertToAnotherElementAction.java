/*
 * Turns the single selected model element into an element of another type. Enablement resolves the
 * element from the selection, keeps it in a field and requires a root element plus the subclass's
 * isAvailableFor; run then reuses that stored element, so it depends on an earlier
 * calculateEnabled call. The target type comes from the constructor's preferred type or from a
 * dialog listing the types MFElementConverter offers, and the converted element is wrapped with
 * its context in a ConvertMFElementCommand executed on the part's command stack. Subclasses supply
 * the label provider, conversion info factory and connections retriever; the last two are created
 * on first use and then reused.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.ConvertMFElementCommand;
import com.cyderex.commons.mf.ui.commands.MFElementConverter;
import com.cyderex.commons.mf.ui.commands.MFElementConverter.IConversionInfoFactory;
import com.cyderex.commons.mf.ui.commands.MFElementConverterContext;
import com.cyderex.commons.mf.ui.commands.MFElementConverterContext.IConnectionsRetriever;
import com.cyderex.commons.mf.ui.dialogs.ChooseTargetTypeToConvertDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public abstract class ConvertToAnotherElementAction extends LazySelectionAction {
	
	/**
	 * Element found by the last calculateEnabled call, kept even when that call returned false.
	 */
	private IMFElement model;

	private IConversionInfoFactory conversionInfoFactory;
	
	private IConnectionsRetriever connectionsRetriever;
	
	/**
	 * When non-null, run() converts straight to this type and no choice dialog is shown.
	 */
	private final Class<? extends IMFElement> preferredChoosenType;

	public ConvertToAnotherElementAction(IWorkbenchPart part) {
		this(part, null);
	}
	
	public ConvertToAnotherElementAction(IWorkbenchPart part, Class<? extends IMFElement> preferredChoosenType) {
		super(part);
		this.preferredChoosenType = preferredChoosenType;
	}

	@Override
	protected final ISelection getSelection() {
		return super.getSelection();
	}
	
	@Override
	protected final boolean calculateEnabled() {
		model = SelectionHelper.getModelElement(getSelection(), true);
		if (model != null && model.getRootElement() != null && isAvailableFor(model))
			return true;
		return false;
	}

	protected abstract boolean isAvailableFor(IMFElement model);

	@Override
	public void run() {
		run(preferredChoosenType);
	}
	
	public final void run(Class<? extends IMFElement> choosenType) {
		// With no element there is nothing to convert; the assertion requires that no explicit
		// target type was passed in that case.
		if (model == null){
			Assert.isTrue(choosenType == null);
			return;
		}
		
		Shell shell = Workbenches.getActiveShell();
		if (choosenType == null) {
			List<Class<? extends IMFElement>> availableTypes = MFElementConverter.getAvailableTypesFor(
				model, getConversionInfoFactory());
			// An empty list of types ends with an information message instead of an empty choice
			// dialog.
			if (availableTypes.isEmpty()) {
				MessageDialog.openInformation(shell, "No Compatible Elements", "This element has no compatible elements available.");
				return;
			}
			// Anonymous subclass so the dialog labels types with this action's label provider.
			ChooseTargetTypeToConvertDialog dialog = new ChooseTargetTypeToConvertDialog(
				shell, availableTypes, "Element Conversion",
				"Choose the target type:") {
				@Override
				protected AbstractMFElementLabelProvider getMFElementLabelProvider() {
					return ConvertToAnotherElementAction.this.getMFElementLabelProvider();
				}
			};
			if (dialog.open() != Window.OK)
				return;
			choosenType = dialog.getChoosenType();
			// Pressing OK without choosing a type also ends without converting.
			if (choosenType == null)
				return;
		}
		Assert.isTrue(choosenType != null);
		MFElementConverterContext ctx = buildMFElementConverterContext(model, choosenType, getConnectionsRetriever());
		IMFElement newElement = MFElementConverter.convert(ctx);
		ConvertMFElementCommand cmd = createConvertMFElementCommand(ctx, newElement);
		cmd.setLabel("Convert Element");
		// The part must be an MFGraphEditor, otherwise this cast throws ClassCastException.
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		// The part must adapt to a CommandStack; running the command there makes the conversion
		// undoable.
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}

	/**
	 * Subclasses may override this to build a richer context; the default passes its three
	 * arguments through unchanged.
	 */
	protected MFElementConverterContext buildMFElementConverterContext(
			IMFElement oldElement,
			Class<? extends IMFElement> choosenType,
			IConnectionsRetriever connectionsRetriever) {
		return new MFElementConverterContext(oldElement, choosenType, connectionsRetriever);
	}
	
	protected ConvertMFElementCommand createConvertMFElementCommand(
			MFElementConverterContext ctx,
			IMFElement newElement) {
		return new ConvertMFElementCommand(ctx, newElement);
	}

	protected abstract AbstractMFElementLabelProvider getMFElementLabelProvider();

	/**
	 * Created once on first call and reused for every later conversion by this action.
	 */
	protected final IConversionInfoFactory getConversionInfoFactory() {
		if (conversionInfoFactory == null)
			conversionInfoFactory = createConversionInfoFactory();
		return conversionInfoFactory;
	}

	protected abstract IConversionInfoFactory createConversionInfoFactory();

	protected final IConnectionsRetriever getConnectionsRetriever() {
		if (connectionsRetriever == null)
			connectionsRetriever = createConnectionsRetriever();
		return connectionsRetriever;
	}

	protected abstract IConnectionsRetriever createConnectionsRetriever();
	
}
