/*
 * Creates template documents and prepares them for partition-based editing. After the inherited
 * provider loads a document, the delimiters are read from its text. They are passed to the
 * editor's configuration so that its tag scanners use them, and are then used to build the
 * partition scanner that is connected to the document.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Document provider for the template editor 
 */
class TemplateDocumentProvider extends FileDocumentProvider {

	/**
	 * The editor it is associated with
	 */
	private final TemplateEditor editor;

	/**
	 * Create a template document provider
	 * @param editor
	 */
	public TemplateDocumentProvider(TemplateEditor editor) {
		this.editor = editor;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.FileDocumentProvider#createDocument(java.lang.Object)
	 */
	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = super.createDocument(element);
		if (document != null) {
			Map<String, String> delimiters = TemplateEditorHelper
					.getDelimiters(document);
			// The editor's configuration must already exist here, because it is dereferenced
			// without a null check.
			TemplateConfiguration tc = editor
					.getTemplateConfiguration();
			// The scanners are configured with the same delimiters as the partitioner, before the
			// partitioner is attached, so that highlighting and partitioning agree.
			tc.configureRuntimeTagScanner(delimiters);
			TemplatePartitionScanner partitionScanner = new TemplatePartitionScanner(
					delimiters, editor.getGenerationTagPrefixes(), editor
							.getRuntimeTagPrefixes(), editor
							.getDSLTagPrefixes());
			IDocumentPartitioner partitioner = new FastPartitioner(
					partitionScanner, TemplatePartitionScanner.PARTITION_TYPES);
			// The partitioner is connected to the document first and then installed on it.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		return document;
	}
}
