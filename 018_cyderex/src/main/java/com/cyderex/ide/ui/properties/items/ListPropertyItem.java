/*
 * A list-valued property item that edits a set of sub-elements through the shared list dialog. It
 * uses the WebML label provider and one fixed help context. Each refresh rewrites the dialog
 * prompt with the property label and the selected element's name. Saving produces an
 * UpdateListPropertyCommand that carries the sub-element class given to the constructor.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.UpdateListPropertyCommand;
import com.cyderex.commons.mf.ui.properties.AbstractListPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Shell;

public class ListPropertyItem extends AbstractListPropertyItem {

	
	/**
	 * One help context is shared by every instance and by runEditLink:
	 * "com.cyderex.ide.ui.ListPropertyItemDialog".
	 */
	private static final String HELP_CONTEXT_ID = "com.cyderex.ide.ui."
			+ ListPropertyItem.class.getSimpleName() + "Dialog"; //$NON-NLS-1$
	/**
	 * This is the prompt shown in the edit dialog. It starts as "Edit the items:" and is replaced
	 * on every refresh.
	 */
	private String descriptionDialog;
	private final Class<? extends IMFElement> subElementPublicClass;

	public ListPropertyItem(String attrName, String label,
			String elementName,
			Class<? extends IMFElement> subElementPublicClass,
			int externalEditorsCount) {
		super(attrName, label, elementName, externalEditorsCount,
				WebMLElementLabelProvider.INSTANCE, HELP_CONTEXT_ID);
		setDescriptionDialog("Edit the items:");
		this.subElementPublicClass = subElementPublicClass;
	}

	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		super.refresh(models, model, commonParent, data);
		// The prompt is rebuilt after the superclass refresh. For example, label "Parameters" and
		// model "Home" give "Edit parameters for 'Home':".
		setDescriptionDialog("Edit " + getLabelText().toLowerCase()
				+ " for '"
				+ WebMLElementLabelProvider.INSTANCE.getText(model) + "':");
	}

	@Override
	protected final Command createCommand(final IMFElement parentElem,
			final List<String> newValues, final String subElemName,
			final String attrName) {
		// The constructor's sub-element class is passed along with the superclass's values.
		return new UpdateListPropertyCommand(parentElem, newValues,
				subElemName, attrName, subElementPublicClass);
	}

	public static List<String> runEditLink(final IMFElement parentElem,
			String elemName, String attrName, String label,
			String descriptionDialog, Shell shell) {
		// This is a static entry point for callers without an item instance. It uses the same
		// label provider and help context and passes null for the argument between them.
		return AbstractListPropertyItem.runEditLink(parentElem, elemName, attrName, label,
				descriptionDialog, shell, WebMLElementLabelProvider.INSTANCE,
				null, HELP_CONTEXT_ID);
	}

	public final void setDescriptionDialog(String descriptionDialog) {
		this.descriptionDialog = descriptionDialog;
	}

	@Override
	protected final String getDescriptionDialog() {
		return descriptionDialog;
	}

}
