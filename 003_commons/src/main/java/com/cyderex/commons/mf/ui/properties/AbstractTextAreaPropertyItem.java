/*
 * Shows a multi-line text value of a model element in a property sheet as a read-only one-line
 * summary, and lets the user edit it through links. `refresh` stores the element. The text is read
 * by evaluating `string(elemName)` on that element, and the same read drives the summary and
 * whether the copy-to-file and clear links are enabled. Link index 0 opens an edit dialog chosen
 * by content type, index 1 is copy-to-file when `canMoveToFile` is set, and the next index is
 * clear. Edit and clear both pass an `UpdateTextPropertyCommand` to the section's `valueChanged`.
 * Subclasses supply the label provider, the text node type and the copy-to-file action.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Supplier;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;
import com.cyderex.commons.mf.ui.dialogs.QueryDialog;
import com.cyderex.commons.mf.ui.dialogs.ScriptDialog;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.views.properties.PropertySheet;

public abstract class AbstractTextAreaPropertyItem extends AbstractMFPropertyItem {
	protected static final String SCRIPT_CONTENT_TYPE = "script";
	protected static final String QUERY_CONTENT_TYPE = "query";
	protected final String elemName;
	/**
	 * Set by `refresh` and read by `retrieveCurrentText` and `createClasspathInfo`; while it is
	 * null, the text reads as empty.
	 */
	protected IMFElement elem;
	private final String contentType;
	private final boolean canMoveToFile;
	/**
	 * Stays null unless `canMoveToFile` is true and link index 1 has been created, which is why
	 * every use checks for null.
	 */
	private ImageHyperlink moveToFileLink;
	private ImageHyperlink clearLink;
	/**
	 * Only the script dialog uses this; a null or empty id falls back to that dialog's default
	 * help id.
	 */
	private String helpId;

	public AbstractTextAreaPropertyItem(String labelText, String elemName,
			String contentType, boolean canMoveToFile, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.elemName = elemName;
		this.canMoveToFile = canMoveToFile;
		this.contentType = contentType;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		this.elem = model;
		// The second argument is a set of separator characters and empty tokens are dropped, so
		// "a\r\n\r\nb" gives ["a", "b"] and blank lines are not counted.
		String[] lines = StringUtils
				.split(retrieveCurrentText(), "\r\n");
		// Text that is empty or holds only line breaks yields no lines, and the field is cleared.
		if (lines.length > 0) {
			String str = lines[0];
			// The first line is cut to the width minus 4 characters, and " [..]" is added when
			// more lines follow; with a width of 40, a long first line becomes at most 36
			// characters ending in "...".
			if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 4) {
				str = StringUtils.abbreviate(str,
						IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH - 4)
						+ (lines.length > 1 ? " [..]" : "");
			}
			((Text) ctrl).setText(str);
		} else {
			((Text) ctrl).setText("");
		}
		// The links exist only after `createImageHyperlink` has run; here they are enabled just by
		// whether the new text is non-blank.
		if (moveToFileLink != null) {
			moveToFileLink.setToolTipText(getMoveToFileLinkToolTip());
			refreshMoveToFileLink(true);
		}
		if (clearLink != null) {
			refreshClearLink(true);
		}
	}

	@Deprecated
	public final ImageHyperlink getMoveToFileLink() {
		return moveToFileLink;
	}

	public final void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	protected String getMoveToFileLinkToolTip() {
		return "Copy to File";
	}

	/**
	 * This is final so that the copy and clear links always follow the buttons' editable state.
	 */
	@Override
	protected final void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		refreshMoveToFileLink(btnEditable);
		refreshClearLink(btnEditable);
	}

	/**
	 * The link is disabled when the item is not editable or the text is blank, since there would
	 * be nothing to copy.
	 */
	protected final void refreshMoveToFileLink(boolean btnEditable) {
		if (moveToFileLink != null) {
			String currentText = retrieveCurrentText();
			moveToFileLink.setEnabled(btnEditable
					&& !StringUtils.isBlank(currentText));
		}
	}

	protected final void refreshClearLink(boolean btnEditable) {
		if (clearLink != null) {
			String currentText = retrieveCurrentText();
			clearLink.setEnabled(btnEditable
					&& !StringUtils.isBlank(currentText));
		}
	}

	/**
	 * For example, with `elemName` "description" the expression is `string(description)`; a null
	 * element gives "".
	 */
	protected final String retrieveCurrentText() {
		return (elem != null) ? elem.valueOf(new StringBuilder("string(")
				.append(elemName).append(')').toString()) : "";
	}

	/**
	 * Maps link positions: with `canMoveToFile`, 0 is edit, 1 is copy and 2 is clear; without it,
	 * 0 is edit and 1 is clear. Any other index gets null.
	 */
	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		if (index == 0) {
			final ImageHyperlink editLink = createTextHyperlink(parent,
					propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					editLinkRun(propSection, editLink.getShell());
				}
			});
			return editLink;
		} else if (canMoveToFile && index == 1) {
			moveToFileLink = createImageHyperlink(parent, propSection,
					getMoveToFileLinkToolTip(), MFImages.MOVE_TO_FILE.get(),
					MFImages.MOVE_TO_FILE.getDisabled());
			moveToFileLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					moveToFileLinkRun(propSection);
				}
			});
			return moveToFileLink;
		} else if ((!canMoveToFile && index == 1)
				|| (canMoveToFile && index == 2)) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Clearing writes "" through the same command type as an edit, labelled "Clear
					// <label>".
					propSection.valueChanged("",
							new UpdateTextPropertyCommand(AbstractTextAreaPropertyItem.this.elem, "",
									AbstractTextAreaPropertyItem.this.elemName,
									getTextNodePublicType(), false), new StringBuilder("Clear ").append(
									getLabelText()).toString());
				}
			});
			return clearLink;
		}
		return null;
	}

	protected ImageHyperlink createTextHyperlink(Composite parent,
			final MFPropertySection propSection) {
		return createImageHyperlink(parent, propSection, "Edit",
				MFImages.EDIT.get(), MFImages.EDIT.getDisabled());
	}
	
	protected abstract AbstractMFElementLabelProvider getMFElementLabelProvider();

	/**
	 * Classpath info and proposals are wrapped in suppliers, so they are only computed if the
	 * script dialog asks for them. A null command means no change.
	 */
	protected void editLinkRun(MFPropertySection propSection, Shell shell) {
		IMFElement model = propSection.getSingleModel();
		String currentText = retrieveCurrentText();
		String modelLabel = getMFElementLabelProvider().getText(model);
		Command cmd = editLinkRun(model, elemName, modelLabel, currentText, contentType, getTextNodePublicType(), shell,
		new Supplier<IClasspathInfo>() {
			@Override
			public IClasspathInfo get() {
				return createClasspathInfo();
			}
		}, new Supplier<IScriptProposalProvider>() {
			@Override
			public IScriptProposalProvider get() {
				return getScriptProposalProvider();
			}
		}, helpId);
		if (cmd != null) {
			propSection.valueChanged("", cmd,  new StringBuilder("Change ").append(
					getLabelText()).toString());
		}
	}
	
	/**
	 * Static so that it can be used without an item instance. It returns a command only when the
	 * dialog was confirmed with different text, and null on cancel or unchanged text.
	 */
	public static Command editLinkRun(IMFElement model, String elemName, String modelLabel, String currentText, String contentType,
			final Class<? extends IMFElement> textPublicType, Shell shell, final Supplier<IClasspathInfo> createClasspathInfoSupplier ,
			final Supplier<IScriptProposalProvider> proposalProviderSupplier, String helpId) {
		// If the dialog is cancelled, `newText` still equals `currentText`, so no command is
		// produced.
		String newText = currentText;
		if ("script".equals(contentType)) {
			ScriptDialog dialog = new ScriptDialog(shell, "Script",  new StringBuilder("Edit the script for '").append(modelLabel).append("':").toString(),
					currentText) {
				@Override
				protected IClasspathInfo getClasspathInfo() {
					return createClasspathInfoSupplier.get();
				}
				
				@Override
				protected IScriptProposalProvider getProposalProvider() {
					return proposalProviderSupplier.get();
				}
			};
			dialog.setHelpContextId(StringUtils.defaultIfEmpty(helpId, "com.cyderex.ide.ui.ScriptPropertyItemDialog"));
			if (dialog.open() == Dialog.OK) {
				// `defaultString` turns a null dialog result into "" so that the comparison below
				// never sees null.
				newText = StringUtils.defaultString(dialog.getScript());
			}
		} else if ("query".equals(contentType)) {
			QueryDialog dialog = new QueryDialog(shell, "Query",  new StringBuilder("Edit the query for '").append(modelLabel).append("':").toString(),
					currentText);
			dialog.setHelpContextId("com.cyderex.commons.mf.ui.QueryPropertyItemDialog");
			if (dialog.open() == Dialog.OK) {
				newText = StringUtils.defaultString(dialog.getScript());
			}
		} else {
			MultiLineInputDialog dialog = new MultiLineInputDialog(shell, "Text",  new StringBuilder("Edit the text for '").append(modelLabel).append("':").toString(),
					currentText);
			dialog.setHelpContextId("com.cyderex.ide.ui.TextPropertyItemDialog");
			if (dialog.open() == Dialog.OK) {
				newText = StringUtils.defaultString(dialog.getValue());
			}
		}
		// When the property sheet is the active view after the dialog closes, focus goes back to
		// the active editor.
		if (Workbenches.getActiveView() instanceof PropertySheet) {
			Workbenches.getActivePage().activate(Workbenches.getActiveEditor());
		}
		// `currentText` must not be null here; `retrieveCurrentText` supplies "" for a missing
		// element.
		if (!currentText.equals(newText)) {
			return new UpdateTextPropertyCommand(model, newText, elemName, textPublicType, false);
		}
		
		return null;
	}

	protected abstract void moveToFileLinkRun(MFPropertySection propSection);

	protected abstract Class<? extends IMFElement> getTextNodePublicType();

	/**
	 * Needs `elem` to be set by an earlier `refresh`, since it dereferences it to reach the root
	 * element.
	 */
	private final IClasspathInfo createClasspathInfo() {
		return MFUIPlugin.createClasspathInfo(elem
				.getRootElement());
	}
	
	/**
	 * Returns null by default, meaning no script proposals unless a subclass overrides it.
	 */
	protected IScriptProposalProvider getScriptProposalProvider() {
		return null;
	}

	@Override
	protected final Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		// A single-line widget, which is why `refresh` shows only a summary of the first line.
		return propSection.getWidgetFactory().createText(parent, "",
				SWT.SINGLE);
	}

	/**
	 * The control is always disabled whatever the argument is; editing goes only through the
	 * links.
	 */
	@Override
	protected final void setEnabledCtrl(boolean ctrlEditable) {
		super.setEnabledCtrl(false);
	}
}
