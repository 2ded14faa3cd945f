/*
 * Configures an ElementTreeSelectionDialog fluently. Each setter stores its value and returns the
 * builder. build() requires the shell, title, message, both providers, the root, the selection
 * mode and the comparator, and throws a NullPointerException for the first one missing. It then
 * creates a new dialog, applies the stored settings and returns it without opening it. settingsKey
 * and validator are optional. The dialog subclass reads the builder's autoExpandLevel only when
 * its tree viewer is created, so a later autoExpandLevel call on the same builder still affects a
 * dialog that has been built but not yet opened.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

import javax.annotation.Nullable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public final class TreeSelectionDialogBuilder {

	private Shell shell;

	/**
	 * Stays null until multiSelection() or singleSelection() is called, and build() rejects null.
	 */
	private Boolean multiSelection;

	private String settingsKey;

	private String title;

	/**
	 * Default prompt; the ampersand marks the mnemonic character. Passing null to message() makes
	 * build() fail.
	 */
	private String message = "&Select one or more items:";

	private Object root;

	private ILabelProvider labelProvider;

	private ITreeContentProvider contentProvider;

	private ViewerComparator comparator;

	private ISelectionStatusValidator validator;
	
	/**
	 * With the JFace default of 0 the tree is not expanded automatically.
	 */
	private int autoExpandLevel = 0;
	

	public TreeSelectionDialogBuilder() {
		super();
	}

	public TreeSelectionDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public TreeSelectionDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public TreeSelectionDialogBuilder message(String message) {
		this.message = message;
		return this;
	}

	/**
	 * A null key leaves the dialog's size and position unpersisted.
	 */
	public TreeSelectionDialogBuilder settingsKey(@Nullable String settingsKey) {
		this.settingsKey = settingsKey;
		return this;
	}

	public TreeSelectionDialogBuilder labelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public TreeSelectionDialogBuilder contentProvider(
			ITreeContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		return this;
	}

	public TreeSelectionDialogBuilder root(Object root) {
		this.root = root;
		return this;
	}

	public TreeSelectionDialogBuilder multiSelection() {
		this.multiSelection = true;
		return this;
	}

	public TreeSelectionDialogBuilder singleSelection() {
		this.multiSelection = false;
		return this;
	}

	public TreeSelectionDialogBuilder comparator(ViewerComparator comparator) {
		this.comparator = comparator;
		return this;
	}

	public TreeSelectionDialogBuilder validator(
			ISelectionStatusValidator validator) {
		this.validator = validator;
		return this;
	}
	
	/**
	 * @param autoExpandLevel ALL_LEVELS just means, that all levels are expanded
	 */
	public TreeSelectionDialogBuilder autoExpandLevel(int autoExpandLevel) {
		this.autoExpandLevel = autoExpandLevel;
		return this;
	}	

	public ElementTreeSelectionDialog build() {
		// Only validator and settingsKey may be null; every other value is checked here.
		Preconditions.checkNotNull(shell);
		Preconditions.checkNotNull(title);
		Preconditions.checkNotNull(message);
		Preconditions.checkNotNull(labelProvider);
		Preconditions.checkNotNull(contentProvider);
		Preconditions.checkNotNull(root);
		Preconditions.checkNotNull(multiSelection);
		Preconditions.checkNotNull(comparator);
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, labelProvider, 
				contentProvider) {

			// The dialog calls this override when it builds its area, and it reads autoExpandLevel
			// at that moment.
			protected org.eclipse.jface.viewers.TreeViewer doCreateTreeViewer(org.eclipse.swt.widgets.Composite parent, int style){
	            TreeViewer treeViewer = super.doCreateTreeViewer(parent, style);
	            treeViewer.setAutoExpandLevel(autoExpandLevel);
	            return treeViewer;
	        }			

		}; 
		dialog.setAllowMultiple(multiSelection);
		dialog.setTitle(title);
		dialog.setComparator(comparator);
		// Location and size are stored in the plugin's dialog settings that
		// Dialogs.getDialogSettings returns for settingsKey.
		if (settingsKey != null) {
			dialog.setDialogBoundsSettings(Dialogs.getDialogSettings(
					CommonUIPlugin.getDefault(), settingsKey),
					Dialog.DIALOG_PERSISTLOCATION | Dialog.DIALOG_PERSISTSIZE);
		}
		dialog.setMessage(message);
		// The root is the viewer input, so the content provider's elements for it form the top
		// level of the tree.
		dialog.setInput(root);
		// An unset validator is passed on as null.
		dialog.setValidator(validator);
		return dialog;
	}
}
