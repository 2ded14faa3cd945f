/*
 * Configures and creates a CheckedTreeSelectionDialog from fluent setter calls. Each setter only
 * stores its value. build() checks the required values and creates an anonymous dialog subclass
 * whose select-all and deselect-all buttons are passed to Listeners.replaceWithBusyListeners. It
 * then copies the stored values onto that dialog.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.widgets.Listeners;

import javax.annotation.Nullable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public final class CheckedTreeSelectionDialogBuilder {

	private Shell shell;
	private String settingsKey;
	private String title;
	/**
	 * Default prompt; the ampersand marks the mnemonic character of the label text.
	 */
	private String message = "&Select one or more items:"; //$NON-NLS-1$
	private Object root;
	private ILabelProvider labelProvider;
	private ITreeContentProvider contentProvider;
	private ViewerComparator comparator;
	private ISelectionStatusValidator validator;
	/**
	 * Boxed so that null means the caller never chose a mode, which build() rejects.
	 */
	private Boolean containerMode;

	public CheckedTreeSelectionDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder message(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Null leaves the dialog's size and location unpersisted.
	 */
	public CheckedTreeSelectionDialogBuilder settingsKey(@Nullable String settingsKey) {
		this.settingsKey = settingsKey;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder labelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder contentProvider(ITreeContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		return this;
	}
	
	public CheckedTreeSelectionDialogBuilder root(Object root) {
		this.root = root;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder comparator(ViewerComparator comparator) {
		this.comparator = comparator;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder validator(ISelectionStatusValidator validator) {
		this.validator = validator;
		return this;
	}
	
	public CheckedTreeSelectionDialogBuilder containerMode(boolean containerMode) {
		this.containerMode = containerMode;
		return this;
	}

	/**
	 * Throws NullPointerException if the shell, title, message, label provider, content provider,
	 * root, comparator or container mode is unset.
	 */
	public CheckedTreeSelectionDialog build() {
		Preconditions.checkNotNull(shell);
		Preconditions.checkNotNull(title);
		Preconditions.checkNotNull(message);
		Preconditions.checkNotNull(labelProvider);
		Preconditions.checkNotNull(contentProvider);
		Preconditions.checkNotNull(labelProvider);
		Preconditions.checkNotNull(root);
		Preconditions.checkNotNull(comparator);
		Preconditions.checkNotNull(containerMode);
		
		final CheckedTreeSelectionDialog dialog = new CheckedTreeSelectionDialog(
				shell, labelProvider, contentProvider) {
			@Override
			protected Composite createSelectionButtons(Composite composite) {
				// The buttons are looked up only after the superclass has created them. The
				// Selection and DefaultSelection listeners of each button are handed to
				// Listeners.replaceWithBusyListeners.
				Composite comp = super.createSelectionButtons(composite);
				Button selectButton = getButton(IDialogConstants.SELECT_ALL_ID);
				Listeners.replaceWithBusyListeners(selectButton, SWT.Selection);
				Listeners.replaceWithBusyListeners(selectButton, SWT.DefaultSelection);
				Button deselectButton = getButton(IDialogConstants.DESELECT_ALL_ID);
				Listeners
						.replaceWithBusyListeners(deselectButton, SWT.Selection);
				Listeners.replaceWithBusyListeners(deselectButton,
						SWT.DefaultSelection);
				return comp;
			}
		};
		dialog.setTitle(title);
		dialog.setComparator(comparator);
		// With a key, the dialog's size and location are stored in and restored from the settings
		// that Dialogs.getDialogSettings returns for the common UI plug-in and that key.
		if (settingsKey != null) {
			dialog.setDialogBoundsSettings(Dialogs.getDialogSettings(
					CommonUIPlugin.getDefault(), settingsKey), Dialog.DIALOG_PERSISTSIZE | Dialog.DIALOG_PERSISTLOCATION);
		}
		dialog.setMessage(message);
		// The root is the viewer input; the content provider derives the tree from it.
		dialog.setInput(root);
		dialog.setValidator(validator);
		dialog.setContainerMode(containerMode);
		return dialog;
	}

}
