/*
 * Turns a replacement pattern into the plain text to insert, a list of fields and a caret
 * position, then applies it at the range recorded by configure and shifted by offset. When the
 * text has fields, apply enters JFace linked mode so Tab walks through them, and getSelection then
 * reports the first field instead of the caret. Matching, validation and sorting all work on the
 * display string and the marker-free text, never on the pattern.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Base of the script and template completion proposals.
 * <p>
 * The text to insert is given as a replacement pattern: {@code @@text@@} marks a field the user
 * fills in after insertion ({@code @@n|text@@} puts it in field group n, so fields of one group
 * change together), and {@code $$CURSOR$$} marks where the caret goes when the fields are left;
 * without it the caret goes to the given cursor position, else to the end of the text.
 */
public abstract class AbstractProposal implements IProposal {

    private static final String FIELD_MARKER = "@@";

    private static final String CURSOR_MARKER = "$$CURSOR$$";

    protected String displayString;

    protected String proposalInfo;

    protected Image image;

    private String replacementPattern = "";

    /**
     * Starts empty, not null, so matchPrefix can upper-case it before any pattern is set.
     */
    private String replacementString = "";

    /** Fields of the replacement string: {offset, length, group}. */
    private final List<int[]> fields = new ArrayList<int[]>();

    /** Caret position in the replacement string once the proposal is applied. */
    private int cursorPosition;

    private int replacementOffset;

    private int replacementLength;

    private boolean visible = true;

    private boolean deprecated = false;

    /** The first field, selected once the fields are being filled in. */
    private Point fieldSelection;

    /**
     * Sets the text to insert; the caret ends at {@code $$CURSOR$$} or at the end of the text.
     */
    protected final void setReplacementPattern(String pattern) {
        setReplacementPattern(pattern, -1);
    }

    /**
     * Sets the text to insert with the caret position given as an index in the pattern; a
     * negative index puts it at {@code $$CURSOR$$} or at the end of the text.
     */
    protected final void setReplacementPattern(String pattern, int cursor) {
        this.replacementPattern = pattern;
        this.fields.clear();
        // Built by copying the pattern with markers stripped; every field offset and the caret are
        // indexes into this text.
        StringBuilder text = new StringBuilder();
        int cursorInText = -1;
        int markedCursor = -1;
        int i = 0;
        while (i < pattern.length()) {
            if (i == cursor) {
                cursorInText = text.length();
            }
            if (pattern.startsWith(CURSOR_MARKER, i)) {
                markedCursor = text.length();
                i += CURSOR_MARKER.length();
                continue;
            }
            int end;
            // An opening @@ without a closing one fails this test and is copied as ordinary
            // characters.
            if (pattern.startsWith(FIELD_MARKER, i)
                    && (end = pattern.indexOf(FIELD_MARKER, i + FIELD_MARKER.length())) >= 0) {
                String field = pattern.substring(i + FIELD_MARKER.length(), end);
                int group = -1;
                int bar = field.indexOf('|');
                // The prefix must be non-empty and all digits: "@@2|x@@" joins group 2, while
                // "@@|x@@" and "@@a|x@@" keep their whole body, bar included, as the field text.
                if (bar > 0 && StringUtils.isNumeric(field.substring(0, bar))) {
                    group = Integer.parseInt(field.substring(0, bar));
                    field = field.substring(bar + 1);
                }
                // Example: "run(@@arg@@)$$CURSOR$$" yields the text "run(arg)", the field {4, 3,
                // -1} and the caret at 8.
                fields.add(new int[] { text.length(), field.length(), group });
                text.append(field);
                // A cursor inside the markers stays at the start of the field.
                if (cursor > i && cursor < end + FIELD_MARKER.length()) {
                    cursorInText = text.length() - field.length();
                }
                i = end + FIELD_MARKER.length();
                continue;
            }
            text.append(pattern.charAt(i));
            i++;
        }
        this.replacementString = text.toString();
        // A cursor at or past the end of the pattern is never met by the loop, so it maps to the
        // end of the text.
        if (cursorInText < 0 && cursor >= pattern.length()) {
            cursorInText = text.length();
        }
        // An explicit cursor wins over $$CURSOR$$, which wins over the end of the text; a negative
        // cursor matches no index and so defers to the marker.
        this.cursorPosition = cursorInText >= 0 ? cursorInText
            : markedCursor >= 0 ? markedCursor : text.length();
    }

    /**
     * The pattern as set, with its field and cursor markers.
     */
    public final String getReplacementPattern() {
        return replacementPattern;
    }

    public String getReplacementString() {
        return replacementString;
    }

    /**
     * Indents every line after the first with the given string.
     */
    protected final String getIndentedString(String text, String indentString) {
        // Example: "a\nb" with the indent "  " gives "a\n  b"; the first line is left alone, and
        // an empty or null indent returns the text unchanged.
        if (StringUtils.isEmpty(indentString)) {
            return text;
        }
        return StringUtils.replace(text, "\n", "\n" + indentString);
    }

    public ICompletionProposal configure(int start, int prefixLength, String indentString, IDocument document) {
        // Records the start of the typed prefix and its length so apply replaces exactly what was
        // typed.
        this.replacementOffset = start;
        this.replacementLength = prefixLength;
        return this;
    }

    public void offset(int offset) {
        // Shifts the recorded start by a delta: 10 shifted by 3 becomes 13, which apply and
        // getSelection then use.
        this.replacementOffset += offset;
    }

    public final int getReplacementOffset() {
        return replacementOffset;
    }

    /**
     * Matches, ignoring case, the start of the display string or of the inserted text; a null or
     * empty prefix matches every proposal.
     */
    public boolean matchPrefix(String prefix) {
        if (StringUtils.isEmpty(prefix)) {
            return true;
        }
        // Both sides are upper-cased, so "sel" matches a display string "Select"; a null display
        // string leaves only the inserted text to match.
        String upper = prefix.toUpperCase();
        return (displayString != null && displayString.toUpperCase().startsWith(upper))
            || replacementString.toUpperCase().startsWith(upper);
    }

    public boolean matchContentType(String contentType) {
        return true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * The description, computed once by {@link #doGetAdditionalProposalInfo()} when none was
     * given; deprecated proposals say so first.
     */
    public String getAdditionalProposalInfo() {
        // A null result is not cached, so doGetAdditionalProposalInfo runs again on the next call.
        if (proposalInfo == null) {
            proposalInfo = doGetAdditionalProposalInfo();
        }
        if (deprecated) {
            // Example: deprecated with the info "x" gives "<b>Deprecated.</b><br><br>x"; with no
            // info only the bold line is shown.
            return "<b>Deprecated.</b>" + (proposalInfo != null ? "<br><br>" + proposalInfo : "");
        }
        return proposalInfo;
    }

    protected String doGetAdditionalProposalInfo() {
        return null;
    }

    public IContextInformation getContextInformation() {
        return null;
    }

    /**
     * Length of the text selected at the caret once the proposal is applied.
     */
    protected int getSelectionRegion() {
        return 0;
    }

    public Point getSelection(IDocument document) {
        if (fieldSelection != null) {
            return fieldSelection;
        }
        // The point is offset and length: applied at 20 with the caret at 8 and no region, it is
        // (28, 0).
        return new Point(replacementOffset + cursorPosition, getSelectionRegion());
    }

    public void apply(IDocument document) {
        try {
            document.replace(replacementOffset, replacementLength, replacementString);
        } catch (BadLocationException e) {
            // the document changed under the proposal: nothing is inserted
        }
    }

    /**
     * Replaces what was typed since the proposal was configured and, when the text has fields,
     * lets the user fill them in with the tab key.
     */
    public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
        IDocument document = viewer.getDocument();
        // Text typed after configure extends the range so it is replaced too: configured at 10
        // with length 2 and applied at 15, the length becomes 5.
        if (offset > replacementOffset + replacementLength) {
            replacementLength = offset - replacementOffset;
        }
        apply(document);
        // Cleared so a selection from an earlier application is not reported for a text without
        // fields.
        fieldSelection = null;
        if (fields.isEmpty()) {
            return;
        }
        try {
            LinkedModeModel model = new LinkedModeModel();
            List<LinkedPositionGroup> groups = new ArrayList<LinkedPositionGroup>();
            List<Integer> groupIds = new ArrayList<Integer>();
            // Sequence numbers follow the field order of the pattern, which is the order Tab
            // visits them.
            int sequence = 0;
            for (int[] field : fields) {
                LinkedPosition position = new LinkedPosition(document, replacementOffset + field[0], field[1],
                    sequence++);
                // Fields of one numbered group share a LinkedPositionGroup, so typing in one edits
                // them all; fields without a group (-1) each get their own.
                int index = field[2] >= 0 ? groupIds.indexOf(field[2]) : -1;
                if (index >= 0) {
                    groups.get(index).addPosition(position);
                } else {
                    LinkedPositionGroup group = new LinkedPositionGroup();
                    group.addPosition(position);
                    groups.add(group);
                    groupIds.add(field[2]);
                }
            }
            for (LinkedPositionGroup group : groups) {
                model.addGroup(group);
            }
            // Unlike tryInstall, this does not back out when another linked mode on the document
            // conflicts.
            model.forceInstall();
            LinkedModeUI ui = new LinkedModeUI(model, viewer);
            // The exit position is the caret position, and the sequence Integer.MAX_VALUE makes it
            // the last stop after every field.
            ui.setExitPosition(viewer, replacementOffset + cursorPosition, 0, Integer.MAX_VALUE);
            LinkedModeUI.IExitPolicy exitPolicy = getLinkedModeExitPolicy(document);
            if (exitPolicy != null) {
                ui.setExitPolicy(exitPolicy);
            }
            // Tab wraps from the last field back to the first unless this linked mode is nested in
            // another.
            ui.setCyclingMode(LinkedModeUI.CYCLE_WHEN_NO_PARENT);
            ui.enter();
            // The first field is selected, ready to be typed over.
            int[] first = fields.get(0);
            // Reported by getSelection, which the content assistant asks after applying, so the
            // first field ends up selected.
            fieldSelection = new Point(replacementOffset + first[0], first[1]);
        } catch (BadLocationException e) {
            // the fields fall outside the document: the text stays without them
        }
    }

    /**
     * How typing leaves the fields of the inserted text; null for the default.
     */
    protected LinkedModeUI.IExitPolicy getLinkedModeExitPolicy(IDocument document) {
        return null;
    }

    public void selected(ITextViewer viewer, boolean smartToggle) {
    }

    public void unselected(ITextViewer viewer) {
    }

    /**
     * Still valid while what was typed from the replacement offset on is a prefix of this proposal.
     */
    public boolean validate(IDocument document, int offset, DocumentEvent event) {
        return isValidProposal(document, offset);
    }

    protected boolean isValidProposal(IDocument document, int offset) {
        // Typing before the replacement offset, for example after backspacing past the prefix,
        // drops the proposal.
        if (offset < replacementOffset) {
            return false;
        }
        try {
            // Example: configured at 10 with the caret at 13 after typing "Sel", the proposal
            // stays while matchPrefix("Sel") holds.
            return matchPrefix(document.get(replacementOffset, offset - replacementOffset));
        } catch (BadLocationException e) {
            return false;
        }
    }

    /**
     * Proposals sort by display string.
     */
    public int compareTo(IProposal proposal) {
        // A null display string compares as empty and so sorts first.
        return StringUtils.defaultString(displayString).compareTo(
            StringUtils.defaultString(proposal.getDisplayString()));
    }

    @Override
    public String toString() {
        return displayString;
    }
}
