/*
 * Turns a roles model root into the bytes this diff viewer works with. The instance method first
 * lets any save processor registered for the compare manager's model id adjust the live model. The
 * static helper then serializes a detached copy of the model's DOM, carrying over processing
 * instructions and applying the roles persister's save-time processing. Finally it renders the
 * copy as XML and converts it to bytes. An IOException is reported in a dialog rather than thrown
 * to the caller.
 */
package com.cyderex.bpm.roles.ui.compare;

import com.cyderex.bpm.roles.ui.BPMRolesModelPersister;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ContentsHelper;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.IMFSaveProcessor;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.swt.widgets.Composite;

/**
 * A structure diff viewer for BPMRoles compare.
 * 
 */
public final class BPMRolesStructureDiffViewer extends MFStructureDiffViewer {

	/**
	 * Create an instance of {@link BPMRolesStructureDiffViewer}.
	 * 
	 * @param parent
	 * @param configuration
	 * @param compareManager
	 */
	public BPMRolesStructureDiffViewer(Composite parent,
			CompareConfiguration configuration,
			final IMFCompareManager compareManager) {
		super(parent, configuration, compareManager);
	}

	protected byte[] getContents(IMFRootElement rootElement) {
		try {
			IMFSaveProcessor saveProcessor = MFUIRegistry
					.getSaveProcessor(getCompareManager().getModelId());
			// Models without a registered processor skip this step. The processor works on the
			// model itself, before any copy is taken.
			if (saveProcessor != null) {
				saveProcessor.process(rootElement);
			}
			return getContents(
					rootElement,
					MFRegistry.getModelFactory(getCompareManager().getModelId())
							.getRootConstructorQualifiedNames());
		} catch (IOException e) {
			ExceptionDialog
					.openException(getControl().getShell(),
							"Save problems",
							"Unable to save the project",
							e);
			// Callers get null instead of an exception, so they must handle a null result.
			return null;
		}
	}

	private static final byte[] getContents(IMFRootElement inputModel,
			List<String> rootConstructorQualifiedNames) throws IOException {
		Map<String, IMFClipboardHandler> clipboardHandlers = Collections
				.unmodifiableMap(ContentsHelper.createClipboardHandlersMap(
						inputModel, rootConstructorQualifiedNames));
		Element model = ((MFElement) inputModel).getDOMElement();
		Document document = DocumentFactory.getInstance().createDocument(
				model.createCopy());
		// The new document starts with just the copied root, so the source document's processing
		// instructions are added one by one, keeping their order.
		for (Object pio : model.getDocument().processingInstructions()) {
			ProcessingInstruction pi = (ProcessingInstruction) pio;
			document.addProcessingInstruction(pi.getTarget(), pi.getText());
		}
		// The persister's save processing runs on the copy before the XML string is produced from
		// its root.
		BPMRolesModelPersister.processSavingDocument(document);
		ContentsHelper contentsHelper = new ContentsHelper(
				document.getRootElement(), rootConstructorQualifiedNames,
				clipboardHandlers, inputModel.getModelId());
		String content = contentsHelper.toXMLString();
		return MFPlugin.getContents(content);
	}
}
