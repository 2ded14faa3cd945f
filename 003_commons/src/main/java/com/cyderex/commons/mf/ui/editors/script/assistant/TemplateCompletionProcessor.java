/*
 * Supplies content assist for template documents, choosing by partition type whether the
 * superclass's Groovy completion or the template proposals apply. computeCategories and
 * addCompletionProposals both re-partition the text of the enclosing tag partition with an inner
 * scanner. Expressions or scripts inside a runtime or DSL tag then get Groovy proposals, and other
 * spots get tags, attributes, directives or outer proposals from the editor's proposal provider.
 * The provider and the tag prefix sets are read from the editor once, at construction. A null
 * runtime or DSL prefix set turns off those tag and attribute proposals.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.helpers.DocumentHelper;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.commons.mf.ui.editors.script.scanners.InnerPartitionScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.rules.FastPartitioner;

public class TemplateCompletionProcessor extends GroovyCompletionProcessor {
    
    protected final static Category TEMPLATE_CATEGORY = new Category("Template Proposals");

    private ITemplateProposalProvider proposalProvider;
    /**
     * Generation tag prefixes, handed to the inner scanner whenever runtime tags, EL expressions
     * or DSL tags (in addCompletionProposals) are re-partitioned.
     */
    private Set<String> genTagPrefixes;
    private Set<String> rtxTagPrefixes;
    private Set<String> dslTagPrefixes;
    
    public TemplateCompletionProcessor(TemplateEditor editor, ContentAssistant contentAssistant) {
        super(editor, contentAssistant);
        this.proposalProvider = editor.getProposalProvider();
        genTagPrefixes = editor.getGenerationTagPrefixes();
        rtxTagPrefixes = editor.getRuntimeTagPrefixes();
        dslTagPrefixes = editor.getDSLTagPrefixes();
    }

    @Override
    protected Category[] computeCategories(IDocument doc, CompletionContext ctx) throws BadLocationException {
        if ("__template_expr".equals(ctx.contentType) || "__template_script".equals(ctx.contentType)) {
            return super.computeCategories(doc, ctx);
        } else if ("__template_runtime_tag".equals(ctx.contentType) || "__template_elexpr".equals(ctx.contentType)) { 
            String partition = DocumentHelper.getPartition(doc, ctx.offset);
            IDocument partitionDoc = new Document(partition);
            InnerPartitionScanner ps = new InnerPartitionScanner(TemplateEditorHelper.getDelimiters(doc), genTagPrefixes);
            IDocumentPartitioner partitioner = new FastPartitioner(ps, InnerPartitionScanner.PARTITION_TYPES);
            partitioner.connect(partitionDoc);
            partitionDoc.setDocumentPartitioner(partitioner);
            partitionDoc.computePartitioning(0, partition.length());       
            int localOffset = ctx.offset - ctx.partitionStart;
            String localType = partitionDoc.getPartition(localOffset).getType();
            if ("__template_expr".equals(localType) || "__template_script".equals(localType)) {
                return super.computeCategories(doc, ctx);
            } 
        } else if ("__template_dsl_tag".equals(ctx.contentType)) {
            String partition = DocumentHelper.getPartition(doc, ctx.offset);
            IDocument partitionDoc = new Document(partition);
            InnerPartitionScanner ps = new InnerPartitionScanner(TemplateEditorHelper.getDelimiters(doc), dslTagPrefixes);
            IDocumentPartitioner partitioner = new FastPartitioner(ps, InnerPartitionScanner.PARTITION_TYPES);
            partitioner.connect(partitionDoc);
            partitionDoc.setDocumentPartitioner(partitioner);
            partitionDoc.computePartitioning(0, partition.length());       
            int localOffset = ctx.offset - ctx.partitionStart;
            String localType = partitionDoc.getPartition(localOffset).getType();
            if ("__template_expr".equals(localType) || "__template_script".equals(localType)) {
                return super.computeCategories(doc, ctx);
            } 
        } 
        // Any other content type, and any tag position not inside an expression or script, gets
        // only the template category.
        return new Category[] { TEMPLATE_CATEGORY };
    }

    @Override
    protected void addCompletionProposals(IDocument doc, CompletionContext ctx, List<ICompletionProposal> completions, Category category) throws BadLocationException {
        // Categories from the superclass are filled there; only the template category is handled
        // here.
        if (category != TEMPLATE_CATEGORY) {
            super.addCompletionProposals(doc, ctx, completions, category);
            return;
        } 
        if ("__template_directive".equals(ctx.contentType)) {
            completions.addAll(getTemplateDirectiveProposals(doc, ctx));
            completions.addAll(getScriptLibraryProposals(doc, ctx));
       } else if ("__template_runtime_tag".equals(ctx.contentType) || 
                "__template_dsl_tag".equals(ctx.contentType) ||
                "__template_elexpr".equals(ctx.contentType)) {
            // Runtime and DSL tags are offered only when the prefix starts with "<" and begins
            // exactly at the partition start, that is, while the tag name itself is being typed.
            if (!StringUtils.isBlank(ctx.prefix) && ctx.prefix.startsWith("<") && (ctx.start == ctx.partitionStart)) {
                if (rtxTagPrefixes != null) {
                    completions.addAll(getRuntimeTagProposals(ctx.prefix, ctx.start, ctx.indentString, doc));                    
                }
                if (dslTagPrefixes != null) {
                    completions.addAll(getDslTagProposals(ctx.prefix, ctx.start, ctx.indentString, doc));                    
                }
            }
            String partition = DocumentHelper.getPartition(doc, ctx.offset);
            IDocument partitionDoc = new Document(partition);
            InnerPartitionScanner ps = new InnerPartitionScanner(TemplateEditorHelper.getDelimiters(doc), genTagPrefixes);
            IDocumentPartitioner partitioner = new FastPartitioner(ps, InnerPartitionScanner.PARTITION_TYPES);
            partitioner.connect(partitionDoc);
            partitionDoc.setDocumentPartitioner(partitioner);
            partitionDoc.computePartitioning(0, partition.length());            
            int localOffset = ctx.offset - ctx.partitionStart;
            String localType = partitionDoc.getPartition(localOffset).getType();
            // Plain text inside the tag, with nothing typed, gets only the outer proposals that
            // have no content.
            if ("__dftl_partition_content_type".equals(localType) && StringUtils.isBlank(ctx.prefix)) {
                for (OuterProposal prop : proposalProvider.getOuterProposals(doc)) {
                   if (!prop.hasContent()) {
                     completions.add(prop.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));  
                   }
                }
            }            
            if ("__template_generation_tag".equals(localType)) {
                // partitionStart plus localOffset is the cursor offset, so localStart is the
                // cursor offset less the prefix length. Nestable generation tags are offered only
                // when ctx.start equals it and the prefix starts with "<".
                int localStart = ctx.partitionStart + localOffset - ctx.prefix.length();
                if (!StringUtils.isBlank(ctx.prefix) && ctx.prefix.startsWith("<") && (ctx.start == localStart)) {
                    completions.addAll(getGenerationTagProposals(ctx.prefix, ctx.start, ctx.indentString, true, doc));
                }
                // The tag name is the local partition text up to the first space, e.g. "<g:if" for
                // <g:if test=…. Attributes already present in that text, attributes not matching
                // the prefix and hidden attributes are skipped.
                String localPartition = DocumentHelper.getPartition(partitionDoc, localOffset);
                String tagName = StringUtils.substringBefore(localPartition, " ");
                List<TagAttributeProposal> attrProposals = getTagAttributeProposal(tagName);
                for (TagAttributeProposal attr : attrProposals) {
                    if (!attr.alreadyDeclared(localPartition) && attr.matchPrefix(ctx.prefix) && attr.isVisible()) {
                        completions.add(attr.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
                    }
                }    
            } else if ("__template_runtime_tag".equals(ctx.contentType) && DocumentHelper.isAttribute(partitionDoc, localOffset)) {
                // With the cursor on a runtime tag attribute, the tag name and declared attributes
                // come from the default-content text that getBasePartition returns, not from the
                // partition under the cursor.
                String basePartition = DocumentHelper.getBasePartition(partitionDoc, "__dftl_partition_content_type");
                String tagName = StringUtils.substringBefore(basePartition, " ");
                List<TagAttributeProposal> attrProposals = getTagAttributeProposal(tagName);
                for (TagAttributeProposal attr : attrProposals) {
                    if (!attr.alreadyDeclared(basePartition) && attr.matchPrefix(ctx.prefix)) {
                        completions.add(attr.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
                    } 
                }
            } else if ("__template_dsl_tag".equals(ctx.contentType) && DocumentHelper.isAttribute(partitionDoc, localOffset)) {
                // The DSL case mirrors the runtime one; neither checks visibility, unlike the
                // generation tag attributes above.
                String basePartition = DocumentHelper.getBasePartition(partitionDoc, "__dftl_partition_content_type");
                String tagName = StringUtils.substringBefore(basePartition, " ");
                List<TagAttributeProposal> attrProposals = getTagAttributeProposal(tagName);
                for (TagAttributeProposal attr : attrProposals) {
                    if (!attr.alreadyDeclared(basePartition) && attr.matchPrefix(ctx.prefix)) {
                        completions.add(attr.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
                    } 
                }
            } else {
                // Elsewhere in the tag only nestable generation tags are offered, and replacement
                // starts at the "<" in the prefix: prefix "a<g:" at start 10 becomes "<g:" at
                // start 11. Without a "<", start moves past the prefix, and the empty prefix
                // matches every nestable tag without replacing typed text.
                String prefix = ctx.prefix;
                int start = ctx.start;
                if (StringUtils.contains(ctx.prefix, "<")) {
                    start += StringUtils.substringBeforeLast(ctx.prefix, "<").length();
                    prefix = "<" + StringUtils.substringAfter(ctx.prefix, "<");
                } else {
                    start += ctx.prefix.length(); 
                    prefix = "";
                }
                completions.addAll(getGenerationTagProposals(prefix, start, ctx.indentString, true, doc));
            }
        } else if ("__template_generation_tag".equals(ctx.contentType)) {
            // Inside a generation tag, tags of any nestability are offered while the name is typed
            // at the partition start. Attributes are filtered as for nested generation tags.
            if (!StringUtils.isBlank(ctx.prefix) && ctx.prefix.startsWith("<") && (ctx.start == ctx.partitionStart)) {
                completions.addAll(getGenerationTagProposals(ctx.prefix, ctx.start, ctx.indentString, false, doc));
            }
            String partition = DocumentHelper.getPartition(doc, ctx.offset);
            String tagName = StringUtils.substringBefore(partition, " ");
            List<TagAttributeProposal> attrProposals = getTagAttributeProposal(tagName);
            for (TagAttributeProposal attr : attrProposals) {
                if (!attr.alreadyDeclared(partition) && attr.matchPrefix(ctx.prefix) && attr.isVisible()) {
                    completions.add(attr.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
                }    
            }      
        } else if ("__dftl_partition_content_type".equals(ctx.contentType)) {
            // In plain template text, outer proposals are filtered by prefix, and directives are
            // added only where TemplateEditorHelper allows them on the line. Generation, runtime
            // and DSL tags matching the prefix follow.
            for (OuterProposal prop : proposalProvider.getOuterProposals(doc)) {
                if (prop.matchPrefix(ctx.prefix)) {
                    completions.add(prop.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc));
                }
            }
            if (TemplateEditorHelper.isDirectiveAllowed(doc, ctx.line)) {
                completions.addAll(getTemplateDirectiveProposals(doc, ctx));
            }
            completions.addAll(getGenerationTagProposals(ctx.prefix, ctx.start, ctx.indentString, false, doc));
            if (rtxTagPrefixes != null) {
                completions.addAll(getRuntimeTagProposals(ctx.prefix, ctx.start, ctx.indentString, doc));
            }
            if (dslTagPrefixes != null) {
                completions.addAll(getDslTagProposals(ctx.prefix, ctx.start, ctx.indentString, doc));
            }
        }
    }
    
    private List<IProposal> getTemplateDirectiveProposals(IDocument document, CompletionContext ctx) {
        List<IProposal> result = new ArrayList<IProposal>();
        // Directive proposals are added only when ctx.linePrefix is blank; the list is sorted by
        // the proposals' compareTo either way.
        if (StringUtils.isBlank(ctx.linePrefix)) {
            for (OuterProposal prop : proposalProvider.getTemplateDirectiveProposals()) {
                addProposal(result, prop, document, ctx);
            }
        }
        Collections.sort(result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<ICompletionProposal> getGenerationTagProposals(String prefix, int start, String indetString, boolean onlyNestable, IDocument doc) {
        List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
        for (TagProposal tag : proposalProvider.getGenerationTagProposals()) {
            // With onlyNestable set, tags not marked nestable are skipped. Each match replaces
            // prefix.length() characters from start.
            if (tag.matchPrefix(prefix) && (!onlyNestable || tag.isNestable())) {
                result.add(tag.configure(start, prefix.length(), indetString, doc));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<ICompletionProposal> getRuntimeTagProposals(String prefix, int start, String indetString, IDocument doc) {
        List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
        for (TagProposal tag : proposalProvider.getRuntimeTagProposals()) {
            if (tag.matchPrefix(prefix)) {
                result.add(tag.configure(start, prefix.length(), indetString, doc));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<ICompletionProposal> getDslTagProposals(String prefix, int start, String indetString, IDocument doc) {
        List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
        for (TagProposal tag : proposalProvider.getDslTagProposals()) {
            if (tag.matchPrefix(prefix)) {
                result.add(tag.configure(start, prefix.length(), indetString, doc));
            }
        }
        return result;
    }

    private List<TagAttributeProposal> getTagAttributeProposal(String tagName) {
        // The first generation tag whose opening tag starts with the name, ignoring case, wins,
        // and its own live list is returned. Because this is a prefix test, a name can also match
        // a longer tag listed earlier.
        for (TagProposal tagProposal : proposalProvider.getGenerationTagProposals()) {
            if (tagProposal.matchPrefix(tagName)) {
                return tagProposal.getAttributeProposals();
            }
        }
        // Otherwise, attributes of the first matching runtime tag and the first matching DSL tag
        // are merged in a TreeSet, which orders them and drops any that compare equal. An
        // unmodifiable copy is returned, and it is empty when nothing matched.
        Set<TagAttributeProposal> result = new TreeSet<TagAttributeProposal>();
        if (rtxTagPrefixes != null) {
            for (TagProposal tagProposal : proposalProvider.getRuntimeTagProposals()) {
                if (tagProposal.matchPrefix(tagName)) {
                    result.addAll(tagProposal.getAttributeProposals());
                    break;
                }
            }
        }
        if (dslTagPrefixes != null) {
            for (TagProposal tagProposal : proposalProvider.getDslTagProposals()) {
                if (tagProposal.matchPrefix(tagName)) {
                    result.addAll(tagProposal.getAttributeProposals());
                    break;
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<TagAttributeProposal>(result));
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        // Typing "<" or "#" opens content assist automatically.
        return new char[] { '<', '#' };
    }

}
