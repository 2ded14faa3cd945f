/*
 * Describes one attribute that completion can insert into a tag. The constructor builds its
 * name="…" text once, and configure re-indents that text each time the proposal is placed in the
 * document. TagProposal reads the required flag and this pattern to put required attributes into
 * its opening tag.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class TagAttributeProposal extends AbstractProposal {

    private final boolean required;
    private String defaultReplacementString;

    public TagAttributeProposal(String name, String valueType, boolean required, String descr) {
        this.displayString = name;
        this.proposalInfo = descr;
        this.required = required;
        StringBuilder sb = new StringBuilder();
        // The value type goes between an @@0| marker and a closing @@, and TagProposal renumbers
        // that 0. For name "test" and type "Boolean" the pattern is test="@@0|Boolean@@".
        sb.append(name).append("=\"@@0|");
        if (valueType!=null) {
            sb.append(valueType);
        }
        defaultReplacementString = sb.append("@@\"").toString();
        setReplacementPattern(defaultReplacementString);
        this.image = required ? MFImages.ATTRIBUTE_REQUIRED.get() : MFImages.ATTRIBUTE.get();
    }

    @Override
    public ICompletionProposal configure(int offset, int length, String indentString, IDocument doc) {
        setReplacementPattern(getIndentedString(defaultReplacementString, indentString));
        return super.configure(offset, length, indentString, doc);
    }

    public boolean isRequired() {
        return this.required;
    }

    public boolean alreadyDeclared(String partition) {
        // The name must follow a space and be followed by =, a space, > or />, so for name "in"
        // the text <g:each in=… matches but index= does not.
        if (partition.indexOf(' ' + displayString + '=') > 0)
            return true;
        if (partition.indexOf(' ' + displayString + ' ') > 0)
            return true;
        if (partition.indexOf(' ' + displayString + '>') > 0)
            return true;
        if (partition.indexOf(' ' + displayString + "/>") > 0)
            return true;
        return false;
    }

    public void setDefaultReplacementString(String defaultReplacementString) {
        this.defaultReplacementString = defaultReplacementString;
    }
    
}
