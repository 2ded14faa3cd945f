package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;

/**
 * A proposal that completes a part of expression within an expression.
 */
public class InnerProposal extends AbstractProposal {

    /**
     * This is the default icon, used when the constructor receives a null image.
     */
    private static final Image FUNCTION_IMAGE =
        JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.methpub_obj.gif");

    private String legalContentType;
    private boolean indentText;
    private int selectionStart;
    private int selectionRegion;
    private List<String> requiredImports = new ArrayList<String>();
    private String value;

    public InnerProposal(
        String name,
        String value,
        Image image,
        int selectionStart,
        int selectionRegion,
        String contentType,
        String descr,
        boolean indent) {
        displayString = name;
        proposalInfo = descr;
        this.value = value;
        this.legalContentType = contentType;
        this.image = image == null ? FUNCTION_IMAGE : image;
        this.selectionStart = selectionStart;
        this.selectionRegion = selectionRegion;
        indentText = indent;
    }

    public ICompletionProposal configure(int offset, int length, String indentString, IDocument doc) {
        String replString = value;
        if (indentText) {
            replString = getIndentedString(replString, indentString);
        }
        // selectionStart is shifted by however many characters indentation added. For example, a
        // 20-character value indented to 26 characters moves a start of 5 to 11.
        setReplacementPattern(replString, selectionStart + (replString.length() - value.length()));
        return super.configure(offset, length, indentString, doc);
    }

    public boolean matchContentType(String contentType) {

        // With no declared content type, the proposal fits everywhere. Otherwise only "expr"
        // matches "__template_expr" and only "script" matches "__template_script". Every other
        // pair is rejected, even identical strings.
        if (StringUtils.isEmpty(legalContentType))
            return true;

        if (contentType.equals("__template_expr") && legalContentType.equals("expr"))
            return true;

        if (contentType.equals("__template_script") && legalContentType.equals("script"))
            return true;

        return false;
    }

    protected int getSelectionRegion() {
        return selectionRegion;
    }

    /**
     * Inner proposals sort by display string. Against any other proposal kind they compare as
     * equal.
     */
    public int compareTo(IProposal prop) {
        if (prop instanceof InnerProposal) {
            return displayString.compareTo(((InnerProposal) prop).displayString);
        }
        return 0;
    }

    /**
     * Adds a class to the list of required import statements.
     * 
     * <p>
     * Subclass may use this method to add a specific import declaration to be
     * requested when the proposal is applied.
     * 
     * @param clazz the non-null qualified name of the class to add
     */
    public void addImportClass(String clazz) {
        // Duplicates are ignored, so each class yields at most one import line.
        if (!requiredImports.contains(clazz))
            requiredImports.add(clazz);
    }

    /**
     * Returns the list of classes required by this proposal and for
     * which an import statement should be added if missing.
     * 
     * <p>
     * This method is called by {@link ImportProposalProxy} when applying this
     * proposal to a document.
     * 
     * @return a non-null list
     */
    public List<String> getRequiredImports() {
        // The list is read-only; additions must go through addImportClass.
        return ListUtils.unmodifiableList(requiredImports);
    }
}
