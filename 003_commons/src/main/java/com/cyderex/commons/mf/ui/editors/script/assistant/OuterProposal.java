/*
 * Builds a proposal that is inserted outside an expression block. Its value is a template: at
 * configure time the placeholders $SS, $SE, $ES and $EE are replaced with the section and
 * expression delimiters read from the document, and the text is optionally re-indented. Proposals
 * sort by a three-level priority first, then by label.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;

/**
 * A proposal that completes part of expression outside an existing expression
 * block.
 */
public class OuterProposal extends AbstractProposal {

    private int priority;
    private boolean indentText;
    private String value;

    /**
     * Creates a new instance.
     * 
     * @param label - the display string to be used in the completion dialog
     * @param value - the content to insert
     * @param descr - the proposal description, if any
     * @param image - the image to show in the completion dialog
     * 
     * @throws NullPointerException if <code>priority</code> is null
     */
    public OuterProposal(
        String label,
        String value,
        String descr,
        Image image,
        String priority,
        boolean indent) {
        displayString = label;
        proposalInfo = descr;
        this.value = value;
        this.image = image;

        // "high" maps to 1, "medium" to 2, and any other text to 3. A null priority throws
        // NullPointerException here.
        if (priority.equals("high"))
            this.priority = 1;
        else if (priority.equals("medium"))
            this.priority = 2;
        else
            this.priority = 3;

        indentText = indent;
    }

    public ICompletionProposal configure(int offset, int length, String indentString, IDocument doc) {
        Map<?, ?> delimiters = TemplateEditorHelper.getDelimiters(doc);
        String scriptStart = (String) delimiters.get("sectionStartDelimiter");
        String scriptEnd = (String) delimiters.get("sectionEndDelimiter");
        String exprStart = (String) delimiters.get("expressionStartDelimiter");
        String exprEnd = (String) delimiters.get("expressionEndDelimiter");

        String replString = value;

        // Each placeholder is swapped for the matching delimiter from the document. If a delimiter
        // is missing from the map, StringUtils.replace with a null replacement leaves that
        // placeholder as it is.
        replString = StringUtils.replace(replString, "$SS", scriptStart);
        replString = StringUtils.replace(replString, "$SE", scriptEnd);
        replString = StringUtils.replace(replString, "$ES", exprStart);
        replString = StringUtils.replace(replString, "$EE", exprEnd);

        // Indentation runs after substitution, so the delimiters inserted above are indented along
        // with the rest of the text.
        if (indentText) {
            replString = getIndentedString(replString, indentString);
        }
        setReplacementPattern(replString);
        return super.configure(offset, length, indentString, doc);
    }

    public int compareTo(IProposal prop) {

        if (prop instanceof OuterProposal) {
            // Lower priority numbers sort first. A "high" proposal (1) compared with a "medium"
            // one (2) gives -1; a tie falls back to label order.
            int diff = priority - ((OuterProposal) prop).priority;
            if (diff != 0) {
                return diff;
            }
            return displayString.compareTo(((OuterProposal) prop).displayString);
        }
        // Any proposal that is not an OuterProposal counts as smaller, so this proposal sorts
        // after it.
        return 1;
    }

    public boolean hasContent() {
        String text = getReplacementString();

        // Returns true only when something besides the four placeholders and whitespace remains. A
        // value such as "$SS\n$SE" therefore has no content.
        text = StringUtils.remove(text, "$SS");
        text = StringUtils.remove(text, "$SE");
        text = StringUtils.remove(text, "$ES");
        text = StringUtils.remove(text, "$EE");

        return !StringUtils.isBlank(text);
    }

}
