package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.script.helper.ScriptHelper;
import com.cyderex.commons.mf.ui.editors.script.helpers.DocumentHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

/**
 * Proxy for the declaration of the import statements and the replacement of the
 * proposal's text.
 */
public class ImportProposalProxy extends ProposalProxy {

    /**
     * Number of characters this proxy inserted into the document before the delegate is applied.
     * It stays 0 when nothing is inserted or the import step throws.
     */
    private int gap = 0;
    private ScriptHelper scriptHelper;
    private boolean isPureScript;
    /**
     * Imports treated as already declared, in addition to those the script declares. May be null.
     */
    private Set<String> impliedImports;

    /**
     * Creates a new instance.
     * 
     * @param delegate - the non-null proposal to proxy
     * @param scriptHelper - the helper of the Script in which the proposal
     *        belongs
     */
    public ImportProposalProxy(IProposal delegate, ScriptHelper scriptHelper, Set<String> impliedImports, boolean isPureScript) {
        super(delegate);
        this.scriptHelper = scriptHelper;
        this.isPureScript = isPureScript;
        this.impliedImports = impliedImports;
    }

    /**
     * Applies the delegate proposal and declares the missing imports entry into
     * the specified <code>document</code>. The declarations are added after all
     * other imports statements or, if missing, before the first expression
     * content.
     * 
     * <p>
     * This method fails gracefully and silently in case of exceptions occurred
     * during the application of the proposal.
     * 
     * @param document - the non-null document on which to apply the proposal
     *        and declare the missing imports
     */
    public void apply(IDocument document) {
        try {
            if (delegate instanceof InnerProposal) {
                processInnerProposalImports(
                    (InnerProposal) delegate,
                    document);
            } else if (delegate instanceof ClassProposal) {
                processClassProposalImport(
                    (ClassProposal) delegate,
                    document);
            }
        } catch (Throwable t) {
            // do nothing
        }
        // This must run after the import text is inserted and before the delegate applies. The
        // delegate's offset is moved by the inserted length so its own replacement still lands on
        // the text the user was typing.
        delegate.offset(gap);
        super.apply(document);
    }

    /**
     * Applies the delegate proposal and declares the missing imports entry into
     * the document contained in the specified <code>viewer</code>. The
     * declarations are added after all other imports statements or, if missing,
     * before the first expression content.
     * 
     * <p>
     * This method fails gracefully and silently in case of exceptions occurred
     * during the application of the proposal.
     * 
     * @param viewer the non-null text viewer on which to apply the proposal and
     *        declare the missing imports
     * @see IProposal#apply(ITextViewer, char, int, int)
     */
    public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
        try {
            if (delegate instanceof InnerProposal) {
                processInnerProposalImports(
                    (InnerProposal) delegate,
                    viewer.getDocument());
            } else if (delegate instanceof ClassProposal) {
                processClassProposalImport(
                    (ClassProposal) delegate,
                    viewer.getDocument());
            }
        } catch (Throwable t) {
            // do nothing
        }
        // This is the same offset shift as in apply(IDocument), and the same ordering applies.
        delegate.offset(gap);
        super.apply(viewer, trigger, stateMask, offset);
    }

    private void processInnerProposalImports(InnerProposal prop, IDocument document) throws BadLocationException {
        InnerProposal innerProp = (InnerProposal) delegate;
        List<String> reqImports = innerProp.getRequiredImports();
        Set<String> imports = new HashSet<String>(scriptHelper.getImports());
        if (impliedImports != null) {
            imports.addAll(impliedImports);
        }
        StringBuffer buf = new StringBuffer();
        for (String clazz : reqImports) {
            // An explicit import and a wildcard on the package both count. For "java.util.List" it
            // checks "java.util.List" and "java.util.*". A name without a dot is checked against
            // itself and "Foo.*".
            if (imports.contains(clazz) || imports.contains(StringUtils.substringBeforeLast(clazz, ".") + ".*")) {
                // no need to declare the import
                continue;
            }
            buf.append("import " + clazz + "\n");
        }
        // All missing imports go in one insertion. When none are missing, an empty string is
        // inserted and gap becomes 0.
        int offset = DocumentHelper.getImportOffset(document, isPureScript);
        document.replace(offset, 0, buf.toString());
        gap = buf.length();
    }

    private void processClassProposalImport(ClassProposal cp, IDocument document) throws BadLocationException {
        Set<String> imports = new HashSet<String>(scriptHelper.getImports());
        if (impliedImports != null) {
            imports.addAll(impliedImports);
        }
        String packageName = cp.getPackage() + ".";
        String className = cp.getReplacementString();
        // For example, with package "java.util" and class "List", nothing is done if
        // "java.util.List" or "java.util.*" is already imported.
        if (imports.contains(packageName + className) || imports.contains(packageName + "*")) {
            // no need to declare the import
            return;
        }
        // An import of the same simple name from another package would clash with a new import, so
        // the name is qualified in place instead.
        boolean qualify = false;
        for (String impx : imports) {
            if (impx.endsWith("." + className)) {
                qualify = true;
                break;
            }
        }
        int offset = DocumentHelper.getImportOffset(document, isPureScript);
        // An offset of -1 means no import position was found, so this also falls back to
        // qualifying. Inserting "java.util." at the replacement offset turns "List" into
        // "java.util.List", giving gap = 10.
        if (qualify || offset == -1) {
            document.replace(cp.getReplacementOffset(), 0, packageName);
            gap = packageName.length();
        } else {
            String importDeclaration = "import " + packageName + className + "\n";
            document.replace(offset, 0, importDeclaration);
            gap = importDeclaration.length();
        }
    }

}
