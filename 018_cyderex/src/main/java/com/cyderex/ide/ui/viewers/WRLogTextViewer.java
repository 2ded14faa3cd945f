/*
 * Shows one log file as read-only text under a header label holding the file's path. The public
 * readLogFile only records a ReloadingRequest; the file is read on the next setFocus, which loads
 * it into the document, moves to the end, updates the label and then clears the request. setFocus
 * uses the text widget, so createPartControl must have run before it.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.ui.swt.StyledTextHelper;
import com.cyderex.ide.ui.views.WRLogView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.actions.ActionFactory;

public class WRLogTextViewer extends WRLogView.AbstractWRLogViewer {
	private Label fileLabel;
	private IDocument document;
	private TextViewer sourceViewer;
	/**
	 * Holds only the latest request; each readLogFile call overwrites the previous one.
	 */
	private ReloadingRequest pendingReloadingRequest;

	public WRLogTextViewer(String id, WRLogView logView) {
		super(id, logView);
	}

	public Composite createPartControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setFont(parent.getFont());
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);

		Composite headerComp = new Composite(comp, SWT.NONE);
		{
			// The header grid has four columns, but only the file label is placed in it.
			GridLayout headerLayout = new GridLayout(4, false);
			headerLayout.horizontalSpacing = 0;
			headerLayout.verticalSpacing = 0;
			headerLayout.marginHeight = 2;
			headerLayout.marginWidth = 0;
			headerLayout.marginLeft = 5;
			headerLayout.marginRight = 3;
			headerComp.setLayout(headerLayout);

			GridData gd = new GridData(GridData.FILL_HORIZONTAL);

			headerComp.setLayoutData(gd);

			this.fileLabel = new Label(headerComp, SWT.NONE);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
			gd.horizontalIndent = 0;
			gd.verticalIndent = 0;

			this.fileLabel.setLayoutData(gd);
		}

		this.sourceViewer = new TextViewer(comp, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		this.sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		this.sourceViewer.setEditable(false);
		document = new Document();
		sourceViewer.setInput(document);
		// Installs a context menu whose single entry is the log view's Find/Replace action under
		// the "group.find" group.
		StyledTextHelper.setClassicMenu(sourceViewer, Collections
				.singletonList(new StyledTextHelper.TextViewerActionInfo(
						ActionFactory.FIND.getId(), "group.find",
						this.getLogView().getFindReplaceAction(), false)));

		StyledText text = sourceViewer.getTextWidget();
		GridData gd = new GridData(GridData.FILL_BOTH);
		text.setLayoutData(gd);
		text.setEditable(false);
		// Scrolls 30 pixels per arrow step of the vertical bar.
		text.getVerticalBar().setIncrement(30);

		updateFileLabel(null);

		return comp;
	}

	private void updateFileLabel(File file) {
		this.fileLabel.setText(file != null ? file.getAbsolutePath()
				: "No Log File...");
	}

	public void notifyWebProjectChanged() {
		// NOP
	}

	@Override
	protected void doDispose() {
		// Drops the references only; the widgets are not disposed here.
		this.document = null;
		this.sourceViewer = null;
	}

	public IFindReplaceTarget getFindReplaceTarget() {
		if (this.sourceViewer != null) {
			return this.sourceViewer.getFindReplaceTarget();
		}
		return null;
	}

	public void setFocus() {
		// Applies any deferred load before focusing, then clears it so a later focus does not read
		// the file again.
		if (pendingReloadingRequest != null) {
			readLogFile(this.pendingReloadingRequest);
			this.pendingReloadingRequest = null;
		}
		sourceViewer.getTextWidget().setFocus();
	}

	public void readLogFile(File logFile, boolean reloadingSameLogFile,
			boolean automaticFile) {
		// The two flags are stored, but the private load reads only logFile.
		this.pendingReloadingRequest = new ReloadingRequest(logFile,
				reloadingSameLogFile, automaticFile);
	}

	private void readLogFile(ReloadingRequest reloadingRequest) {
		File openedFile = null;
		String txt = "";
		// A null or non-regular file leaves the text empty and the label at "No Log File...". An
		// IOException shows a "Cannot load" message as the text, and because openedFile stays null
		// the label also shows "No Log File...".
		if (reloadingRequest.logFile != null
				&& reloadingRequest.logFile.isFile()) {
			try {
				txt = FileUtils.readFileToString(reloadingRequest.logFile,
						"ISO-8859-1");
				openedFile = reloadingRequest.logFile;
			} catch (IOException e) {
				txt = "Cannot load " + reloadingRequest.logFile;
			}
		}
		this.document.set(txt);
		// Puts the caret at the end of the loaded text and scrolls down by passing the same length
		// as the top line index.
		this.sourceViewer.getTextWidget().setCaretOffset(txt.length());
		this.sourceViewer.getTextWidget().setTopIndex(txt.length());
		updateFileLabel(openedFile);
	}

	private static final class ReloadingRequest {
		private ReloadingRequest(File logFile, boolean reloadingSameLogFile,
				boolean automaticFile) {
			this.logFile = logFile;
			this.reloadingSameLogFile = reloadingSameLogFile;
			this.automaticFile = automaticFile;
		}

		private final File logFile;
		private final boolean reloadingSameLogFile;
		private final boolean automaticFile;
	}
}
