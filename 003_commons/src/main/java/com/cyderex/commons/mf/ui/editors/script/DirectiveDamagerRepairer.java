/*
 * Extends the default damage computation so that an edit which changes the document's template
 * delimiters also rebuilds highlighting. Each damage computation first reads the current
 * delimiters from the document. When they differ from the last ones seen, it reconfigures the
 * editor's runtime tag scanner and installs a new partitioner built from those delimiters and the
 * editor's tag prefixes, then defers to the default damage region.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.Map;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.ITokenScanner;

class DirectiveDamagerRepairer extends DefaultDamagerRepairer
{
  private final TemplateEditor editor;
  /**
   * Null until the first damage computation, so the first call always rebuilds the partitioner.
   */
  private Map<String, String> currentDelimiters;

  public DirectiveDamagerRepairer(TemplateEditor editor, ITokenScanner scanner)
  {
    super(scanner);
    this.editor = editor;
  }

  public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent e, boolean documentPartitioningChanged)
  {
    Map<String, String> delimiters = TemplateEditorHelper.getDelimiters(fDocument);
    // the delimiters changed: rebuild the runtime tag scanner and the document partitioner
    if (!delimiters.equals(currentDelimiters)) {
      // The old partitioner is detached from the document before its replacement is connected and
      // installed.
      fDocument.getDocumentPartitioner().disconnect();

      TemplateConfiguration tc = editor.getTemplateConfiguration();
      tc.configureRuntimeTagScanner(delimiters);

      TemplatePartitionScanner partitionScanner = new TemplatePartitionScanner(delimiters, editor.getGenerationTagPrefixes(), editor.getRuntimeTagPrefixes(), editor.getDSLTagPrefixes());

      IDocumentPartitioner partitioner = new FastPartitioner(partitionScanner, TemplatePartitionScanner.PARTITION_TYPES);

      partitioner.connect(fDocument);
      fDocument.setDocumentPartitioner(partitioner);
      currentDelimiters = delimiters;
    }
    return super.getDamageRegion(partition, e, documentPartitioningChanged);
  }
}
