/*
 * Opens a file as a document through the JFace file provider and attaches a FastPartitioner driven
 * by ScriptPartitionScanner, so the document is partitioned from the moment it is created.
 */
package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Document provider for the script editor: the script's directive lines are partitioned apart
 * from its code.
 */
class ScriptDocumentProvider extends FileDocumentProvider {

	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = super.createDocument(element);
		if (document != null) {
			IDocumentPartitioner partitioner = new FastPartitioner(new ScriptPartitionScanner(),
					ScriptPartitionScanner.PARTITION_TYPES);
			// Connecting lets the partitioner compute the partitions of the current text before
			// the document starts routing partition queries to it.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		return document;
	}
}
