package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.jface.dialogs.Dialog;

/**
 * Apre la dialogo per editare la Coupling per un generic link.
 */
public class GenericLinkDoubleClickHandler implements IMFDoubleClickHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDoubleClick(EditPart editPart, Request request) {
    final IGenericLink link = (IGenericLink) editPart.getModel();

    // For a project that is not editable, no dialog is shown.
    if (!(MFMultiEditor.isEditableProject(link))) {
      return;
    }

    final CouplingDialog dialog = new CouplingDialog(Workbenches.getActiveShell());
    // dialog.init runs under a busy cursor before the dialog opens. Any Throwable is shown in an
    // error dialog, and the dialog is then not opened.
    if (!dialog.initWithBusyIndicator(Workbenches.getActiveShell().getDisplay(), Workbenches::getActiveShell, link)) {
      return;
    }

    int result = dialog.open();
    // Cancelling, or getting a null coupling, leaves the model untouched.
    if (result != Dialog.OK) {
      return;
    }

    final List<Map<String, Object>> couples = dialog.getCoupling();
    if (couples == null) {
      return;
    }

    final boolean automaticCoupling = dialog.isAutomaticCoupling();
    final UpdateLinkCouplingCommand command = new UpdateLinkCouplingCommand(link, couples, automaticCoupling);
    // The update runs through the command stack of the link's edit domain, so it can be undone
    // like other edits.
    MFUIPlugin.getDefault().getEditDomain(link).getCommandStack().execute(command);
  }
}
