/*
 * Extends the Groovy completion processor for script editing. In directive sections it offers
 * script directives, library names and parameter types; elsewhere it adds directive proposals to
 * the inherited Groovy proposals. The proposal provider is captured at construction, and so is the
 * classpath info when it is a ScriptClasspathInfo. Without that classpath info, parameter-type
 * proposals and library imports are skipped. The addExternalImports override lets packages
 * imported by included libraries count as already-known imports.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.script.helper.ScriptHelper;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptEditor;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Content assist processor for script editor. Computes the completion
 * proposals and context information for a given document location.
 */
public class ScriptCompletionProcessor extends GroovyCompletionProcessor {

    private IScriptProposalProvider proposalProvider;
    /**
     * Stays null unless the classpath info is a ScriptClasspathInfo. getParameterTypeProposals and
     * addExternalImports check it before using it.
     */
    private ScriptClasspathInfo scriptClasspathInfo = null;

    /**
     * Creates a new instance.
     * 
     * @param editor - the editor that installs the processor (must not be null)
     * @param contentAssistant - the content assistant using the processor
     * 
     * @throws NullPointerException if <code>editor</code> is null
     */
    public ScriptCompletionProcessor(ScriptEditor editor, ContentAssistant contentAssistant) {
        super(editor, contentAssistant);
        // Both the provider and the classpath info come from the editor, so the editor must not be
        // null.
        this.proposalProvider = editor.getProposalProvider();

        IClasspathInfo classpathInfo = editor.getClasspathInfo();
        if (classpathInfo != null && classpathInfo instanceof ScriptClasspathInfo) {
            this.scriptClasspathInfo = (ScriptClasspathInfo) classpathInfo;
        }
    }

    /**
     * Variant without an editor that takes the provider and classpath info directly.
     */
    public ScriptCompletionProcessor(IScriptProposalProvider proposalProvider,
        IClasspathInfo classpathInfo,
        ContentAssistant contentAssistant) {
        super(proposalProvider, classpathInfo, contentAssistant);
        this.proposalProvider = proposalProvider;
        if (classpathInfo != null && classpathInfo instanceof ScriptClasspathInfo) {
            this.scriptClasspathInfo = (ScriptClasspathInfo) classpathInfo;
        }
    }

    @Override
    protected void addCompletionProposals(
        IDocument document,
        CompletionContext ctx,
        List<ICompletionProposal> proposals, Category category) throws BadLocationException {
        // Inside a directive section the base class's Groovy proposals are skipped. Only
        // directive-related proposals are offered, and only when the inherited isRuntimeCode flag
        // is set.
        if ("__script_directive".equals(ctx.contentType)) {
            if (isRuntimeCode) {
                proposals.addAll(getScriptDirectiveProposals(document, ctx));
                proposals.addAll(getScriptLibraryProposals(document, ctx));
                proposals.addAll(getParameterTypeProposals(document, ctx));
            }
        } else {
            // Outside directive sections the base proposals come first, followed by directive
            // proposals when isRuntimeCode is set.
            super.addCompletionProposals(document, ctx, proposals, category);
            if (isRuntimeCode) {
                proposals.addAll(getScriptDirectiveProposals(document, ctx));
            }
        }
    }

    protected List<IProposal> getScriptDirectiveProposals(
        IDocument document,
        CompletionContext ctx) {
        List<IProposal> result = new ArrayList<IProposal>();
        // Directives are offered only when the text before the cursor on the line is blank, that
        // is, at the start of a line or after whitespace only.
        if (StringUtils.isBlank(ctx.linePrefix)) {
            for (InnerProposal prop : proposalProvider.getScriptDirectiveProposals()) {
                addProposal(result, prop, document, ctx);
            }
        }
        // Ordered by each proposal's own compareTo.
        Collections.sort(result);
        return result;
    }

    protected List<IProposal> getParameterTypeProposals(
        IDocument document,
        CompletionContext ctx) {
        List<IProposal> result = new ArrayList<IProposal>();
        // One ParameterTypeProposal is made per registered type name. Without a
        // ScriptClasspathInfo the result is empty.
        if (scriptClasspathInfo != null) {
            for (Map.Entry<String, IGroovyParameterAdapter.IType> type : scriptClasspathInfo.getScriptParameterTypes()
                .entrySet()) {
                addProposal(
                    result, new ParameterTypeProposal(type.getKey(), type.getValue()), document,
                    ctx);
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    protected void addExternalImports(Set<String> imports, ScriptHelper scriptHelper, IDocument document, CompletionContext ctx) {
        if (scriptClasspathInfo != null) {
            // For every included library the classpath info knows, its imported packages are added
            // to the import set. Unknown library names are skipped.
            for (String libName : scriptHelper.getAllIncludedLibraries()) {
                ICodeUnit library = scriptClasspathInfo.getScriptLibrary(libName);
                if (library != null) {
                    imports.addAll(library.getImportedPackages());
                }
            }
        }
    }

    /**
     * Content assist starts automatically after '.' and after '#'.
     */
    public char[] getCompletionProposalAutoActivationCharacters() {
        return new char[] { '.', "#".charAt(0) };
    }
}
