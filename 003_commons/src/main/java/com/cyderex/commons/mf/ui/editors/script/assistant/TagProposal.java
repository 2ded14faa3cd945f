/*
 * Describes a tag that completion can insert. The constructor builds an opening tag that already
 * holds the required attributes and, for tags with a body, a matching closing tag. configure turns
 * these into the replacement text and caret position for the current indentation, unless a default
 * replacement string was set. matchPrefix compares typed text against the opening tag. The
 * attribute list and the assistant info (brackets flag and Variable elements) are kept for callers
 * that offer attributes and variables.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;

public class TagProposal extends AbstractProposal {

    private final String tagName;
    private final List<TagAttributeProposal> attributes;
    private final String openTag;
    private final String closeTag;
    private final boolean renderBody;
    private boolean nestable = false;
    private boolean hasBrackets = false;
    private List<Element> variables = null;
    private String defaultReplacementString;

    public TagProposal(String prefix, String name, boolean renderBody, List<TagAttributeProposal> attributes, Image image, String descr) {
        this.attributes = new ArrayList<TagAttributeProposal>();
        this.displayString = name;
        if (!prefix.equals("")) {
            this.displayString = prefix + ":" + name;
        }
        // removeStart drops a leading "<" only if the display string has one, and matchName adds
        // "<" back before comparing.
        this.tagName = StringUtils.removeStart(this.displayString, "<");
        if (attributes!=null) {
            this.attributes.addAll(attributes);
        }
        this.proposalInfo = descr;
        this.image = image;
        this.renderBody = renderBody;

        StringBuffer buf = new StringBuffer();
        buf.append("<");
        buf.append(this.displayString);
        if (attributes!=null) {
            int attrIndex = 0; 
            for (TagAttributeProposal attr : attributes) {
                if (attr.isRequired()) {
                    buf.append(" ");
                    // Placeholder numbers count only required attributes, in list order. With
                    // required a and c around an optional b, a gets @@0| and c gets @@1|.
                    String attrRepl = StringUtils.replace(attr.getReplacementPattern(), "@@0|", "@@" + Integer.toString(attrIndex++) + "|");
                    buf.append(attrRepl);
                }
            }
        }
        // With a body, prefix "g" and name "each" give the closing tag </g:each>. Without a body
        // the tag ends in /> and closeTag stays null, which hasBody reads as having no body.
        if (renderBody) {
            buf.append(">");
            this.openTag = buf.toString();
            this.closeTag = "</" + this.displayString + '>';
        } else {
            buf.append("/>");
            this.openTag = buf.toString();
            this.closeTag = null;            
        }
    }
    
    public void addTagAttributeProposal(TagAttributeProposal proposal){
    	this.attributes.add(proposal);
    }
    
    @Override
    public ICompletionProposal configure(int offset, int length, String indentString, IDocument doc) {
        // A default replacement string, when set, replaces the generated text and is only
        // re-indented.
        if (StringUtils.isBlank(defaultReplacementString)) {
            StringBuffer buf = new StringBuffer(openTag);
            int pos = openTag.length();
            if (renderBody) {
                buf.append('\n');
                buf.append(indentString + "  ");
                buf.append('\n');
                buf.append(indentString);
                buf.append(closeTag);
                // The caret lands at the end of the indented blank line inside the body, because
                // the newline and the two spaces add 3 past the indent. For example, openTag <g:x>
                // (5 chars) with an empty indent gives position 8.
                pos += indentString.length();
                pos += 3;
            }
            setReplacementPattern(buf.toString(), pos);
        } else {
            setReplacementPattern(getIndentedString(defaultReplacementString, indentString));
        }
        return super.configure(offset, length, indentString, doc);
    }

    public List<TagAttributeProposal> getAttributeProposals() {
        return this.attributes;
    }

    public boolean isNestable() {
        return nestable;
    }

    public void setNestable(boolean nestable) {
        this.nestable = nestable;
    }

    public boolean hasBody() {
        return !StringUtils.isBlank(closeTag);
    }

    @Override
    public int compareTo(IProposal prop) {
        // Only TagProposals are ordered, by display string; any other proposal compares as equal.
        if (prop instanceof TagProposal) {
            return displayString.compareTo(((TagProposal) prop).displayString);
        }
        return 0;
    }

    @Override
    public boolean matchPrefix(String prefix) {
        if (prefix == null || "".equals(prefix))
            return true;
        // The match ignores case and runs against the whole opening tag, so a non-empty prefix
        // must start with "<" to match. An empty prefix matches every tag.
        if (openTag != null && openTag.toUpperCase().startsWith(prefix.toUpperCase()))
            return true;
        return false;
    }
    
    public void setAssistantInfo(Element assistantInfo) {
        // hasBrackets is true only when the attribute reads exactly "true". variables holds the
        // child Variable elements and stays null until this is called.
        hasBrackets = "true".equals(assistantInfo.valueOf("@hasBrackets"));
        variables = assistantInfo.selectNodes("Variable");
    }

    public String getTagName() {
        return tagName;
    }

    public boolean hasBrackets() {
        return hasBrackets;
    }

    public List<Element> getVariables() {
        return variables;
    }

    public boolean matchName(String tagName) {
        return tagName.equals("<" + this.tagName);
    }

    public void setDefaultReplacementString(String defaultReplacementString) {
        this.defaultReplacementString = defaultReplacementString;
    }
}
