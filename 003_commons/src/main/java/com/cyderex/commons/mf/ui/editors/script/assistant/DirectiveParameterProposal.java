/*
 * Proposes a value for a directive parameter, such as the last item in a comma-separated list
 * after a directive written with "#" or "#?". A static regex splits the text before the caret into
 * the directive and the partial value being typed. A proposal is valid only for its own directive
 * names and only when its value starts with that partial text. configure moves the replacement
 * start to just after the directive or the last comma.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.editors.script.helpers.DocumentHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class DirectiveParameterProposal extends AbstractProposal {
	private static final Pattern PARTIAL_DIRECTIVE_PATTERN;

	private Set<String> directiveNames;

	static {
		// Group 1 is the directive, including its marker; group 2 is the partial last value. With
		// "  #include a, b, c", group 1 is "#include" and group 2 is "c".
		String pattern = "^\\s*(";
		pattern += "(?:" + Pattern.quote("#") +
			       "|" + Pattern.quote("#?") + ")";
		pattern += "[^\\s";
		for (char ch : "#".toCharArray()) {
			pattern += ch;
		}
		for (char ch : "#?".toCharArray()) {
			pattern += ch;
		}
		pattern += "]+)";

		pattern += "\\s+" + "(?:[^,]+,)*\\s*([^,\\s]*)$";
		PARTIAL_DIRECTIVE_PATTERN = Pattern.compile(pattern);

	}

	public DirectiveParameterProposal(String[] directiveNames, String value) {
		this.directiveNames = new HashSet<String>();
		for (String name : directiveNames) {
			this.directiveNames.add(name);
		}
		// The display text is trimmed, but the replacement pattern keeps the value untrimmed.
		displayString = value.trim();
		setReplacementPattern(value);
	}

	@Override
	public ICompletionProposal configure(int offset, int length, String indentString, IDocument doc) {
		try {
			String linePrefix = DocumentHelper.getLinePrefix(doc, offset);
			// Uses the first directive name found in the set's iteration order, then moves index
			// past the last comma after it.
			for (String direcitive : directiveNames) {
				int index = linePrefix.indexOf(direcitive);
				if (index >= 0) {
					index += direcitive.length();
					for (int i=index; i<linePrefix.length(); ++i) {
						char ch = linePrefix.charAt(i);
						if (ch == ',')
							index = i+1;
					}
					
					IRegion region = doc.getLineInformationOfOffset(offset);
					// Adds the line start to turn the position in the line prefix into a document
					// offset. The +1 skips one character after the name or comma, so in "#inc a,
					// b" the start lands on "b".
					int newOffset = region.getOffset() + index + 1;
					
					// The length grows by the gap between the given offset and newOffset, so the
					// replaced region ends where it did before.
					return super.configure(newOffset, 
							length + (offset - newOffset), 
							indentString, 
							doc);
				}
			}
		} catch (BadLocationException ex) {
		}
		return null;
	}

	@Override
	protected final boolean isValidProposal(IDocument document, int offset) {
		try {
			String linePrefix = DocumentHelper.getLinePrefix(document, offset);

			Matcher m = PARTIAL_DIRECTIVE_PATTERN.matcher(linePrefix);
			if (!m.find())
				return false;

			if (!directiveNames.contains(m.group(1)))
				return false;

			String prefix = m.group(2);
			// An empty partial value, right after the directive or a comma, matches every value.
			return isValuePrefix(prefix);
		} catch (BadLocationException ex) {
			return false;
		}
	}

	/**
	 * Checks if the given string is a prefix for the value match
	 * 
	 * @param prefix
	 * @return true if the replacement string starts with the given prefix
	 */
	protected boolean isValuePrefix(String prefix) {
		return getReplacementString().startsWith(prefix);
	}

}
