/*
 * Serialises one side of a business-object compare to bytes. The optional save processor runs
 * first. The root DOM element is then copied into a fresh dom4j document along with its processing
 * instructions, the persister's saving step is applied, and ContentsHelper renders the XML. An
 * IOException is reported in a dialog and yields null.
 */
package com.cyderex.bpm.bo.ui.compare;

import com.cyderex.bpm.bo.ui.BPMBOModelPersister;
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

public final class BPMBOStructureDiffViewer extends MFStructureDiffViewer {

	public BPMBOStructureDiffViewer(Composite parent, CompareConfiguration configuration,
			IMFCompareManager compareManager) {
		super(parent, configuration, compareManager);
	}

	@Override
	protected byte[] getContents(IMFRootElement rootElement) {
		try {
			IMFSaveProcessor processor = MFUIRegistry.getSaveProcessor(getCompareManager().getModelId());
			// The save processor is optional; with none registered for the model id the root is
			// serialised as it is.
			if (processor != null)
				processor.process(rootElement);
			return getContents(rootElement, MFRegistry.getModelFactory(getCompareManager().getModelId())
					.getRootConstructorQualifiedNames());
		} catch (IOException e) {
			// The error is shown to the user and null is returned, so callers must cope with a
			// missing byte array.
			ExceptionDialog.openException(getControl().getShell(), "Save problems", "Unable to save the project", e);
			return null;
		}
	}

	private static final byte[] getContents(IMFRootElement inputModel, List<String> folderQualifiedNames)
			throws IOException {
		// The handler map is built from the live model and wrapped read-only, so ContentsHelper
		// cannot change it.
		Map<String, IMFClipboardHandler> clipboardHandlersMap = Collections.unmodifiableMap(ContentsHelper
				.createClipboardHandlersMap(inputModel, folderQualifiedNames));

		// Copy the input model's DOM into a new document.
		Element rootElement = ((MFElement) inputModel).getDOMElement();
		// The deep copy lets processSavingDocument alter the document without touching the live
		// model's DOM.
		Document doc = DocumentFactory.getInstance().createDocument(rootElement.createCopy());

		// Copy ProcessingInstruction from document into the new document
		for (Object obj : rootElement.getDocument().processingInstructions()) {
			ProcessingInstruction processingInstruction = (ProcessingInstruction) obj;
			doc.addProcessingInstruction(processingInstruction.getTarget(), processingInstruction.getText());
		}
		BPMBOModelPersister.processSavingDocument(doc);

		String content = new ContentsHelper(doc.getRootElement(), folderQualifiedNames, clipboardHandlersMap,
				inputModel.getModelId()).toXMLString();
		return MFPlugin.getContents(content);
	}

}
