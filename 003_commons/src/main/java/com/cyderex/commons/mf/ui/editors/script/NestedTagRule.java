/*
 * Matches a tag from its start sequence to its end sequence while skipping end markers that belong
 * to nested content. endSequenceDetected tracks the nesting depth of generation tags opened by '<'
 * plus a prefix and closed by '/>'. It also tracks whether the scanner is inside an expression or
 * script section bounded by the configured delimiters, and inside quoted values of nested tags.
 * The end sequence counts only when all of that is clear; while any of it is set, a line delimiter
 * ends the match instead.
 */
package com.cyderex.commons.mf.ui.editors.script;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.PatternRule;

class NestedTagRule extends PatternRule
{
  /**
   * Sorting longest first lets a two-character delimiter match before a one-character delimiter it
   * begins with.
   */
  private Comparator<char[]> fLineDelimiterComparator = new DecreasingCharArrayLengthComparator();
  private char[][] fLineDelimiters;
  private char[][] fSortedLineDelimiters;
  private int nestingLevel = 0;
  private boolean inExpr = false;
  private boolean inQuot = false;
  private boolean inApos = false;
  private Set<String> generationTagPrefixes;
  private char nestedStart = '<';
  private char quot = '"';
  private char apos = '\'';
  private char[] nestedEndSequence;
  private char[] startExprSequence;
  private char[] endExprSequence;
  private char[] startScriptSequence;
  private char[] endScriptSequence;

  public NestedTagRule(String startSequence, String endSequence, IToken token, Set<String> generationTagPrefixes, Map<String, String> delimiters)
  {
    super(startSequence, endSequence, token, '\000', true);
    this.generationTagPrefixes = generationTagPrefixes;

    // The delimiters map must hold all four keys, or the constructor throws a
    // NullPointerException.
    this.nestedEndSequence = "/>".toCharArray();
    this.startExprSequence = delimiters.get("expressionStartDelimiter").toCharArray();
    this.endExprSequence = delimiters.get("expressionEndDelimiter").toCharArray();
    this.startScriptSequence = delimiters.get("sectionStartDelimiter").toCharArray();
    this.endScriptSequence = delimiters.get("sectionEndDelimiter").toCharArray();
  }

  protected boolean endSequenceDetected(ICharacterScanner scanner)
  {
    char[][] originalDelimiters = scanner.getLegalLineDelimiters();

    int count = originalDelimiters.length;

    if ((this.fLineDelimiters == null) || (originalDelimiters.length != count))
    {
      this.fSortedLineDelimiters = new char[count][];
    } else {
      // Counts down over delimiters identical by reference to the cached ones; zero means nothing
      // changed and the sorted copy is reused.
      while ((count > 0) && (this.fLineDelimiters[(count - 1)] == originalDelimiters[(count - 1)])) {
        count--;
      }
    }

    if (count != 0)
    {
      this.fLineDelimiters = originalDelimiters;
      System.arraycopy(this.fLineDelimiters, 0, this.fSortedLineDelimiters, 0, this.fLineDelimiters.length);
      Arrays.sort(this.fSortedLineDelimiters, this.fLineDelimiterComparator);
    }
    try
    {
      // the end sequence only counts outside nested generation tags, expressions and quoted attribute values
      int c;
      while ((c = scanner.read()) != -1) {
        // A start delimiter enters expression state and an end delimiter leaves it. Start
        // delimiters are tested first.
        if ((c == this.startExprSequence[0]) || (c == this.endExprSequence[0]) || (c == this.startScriptSequence[0]) || (c == this.endScriptSequence[0]))
        {
          if ((!sequenceDetected(scanner, this.startExprSequence, false)) && (!sequenceDetected(scanner, this.startScriptSequence, false))) {
            if ((sequenceDetected(scanner, this.endExprSequence, false)) || (sequenceDetected(scanner, this.endScriptSequence, false)))
              this.inExpr = false;
          }
          else this.inExpr = true;
        }
        // For example, with prefix g:, reading '<' followed by 'g:' raises the depth by one.
        if ((c == this.nestedStart) && (nestedTagDetected(scanner))) this.nestingLevel += 1;
        // Quotes toggle only inside nested tags, and one kind is ignored inside the other, so the
        // apostrophe in "it's" leaves inApos unchanged.
        if ((c == this.apos) && (this.nestingLevel > 0) && (!this.inQuot)) {
          this.inApos = (!this.inApos);
        } else if ((c == this.quot) && (this.nestingLevel > 0) && (!this.inApos)) {
          this.inQuot = (!this.inQuot);
        }
        if ((!this.inExpr) && (c == this.nestedEndSequence[0]) && (this.nestingLevel > 0) && (sequenceDetected(scanner, this.nestedEndSequence, false))) {
          this.nestingLevel -= 1;
        }
        // For example, with end '>' and prefix g:, the text a="<g:y/>"> consumes '/>' as the
        // nested close, and only the final '>' ends the tag.
        if ((c != this.fEndSequence[0]) || (this.nestingLevel > 0) || (this.inExpr) || (this.inQuot) || (this.inApos))
        {
          if ((this.nestingLevel <= 0) && (!this.inExpr) && (!this.inQuot) && (!this.inApos))
            continue;
          for (int i = 0; i < this.fSortedLineDelimiters.length; i++) {
            if ((c == this.fSortedLineDelimiters[i][0]) && (sequenceDetected(scanner, this.fSortedLineDelimiters[i], true)))
            {
              return true;
            }
          }
        }
        else if (sequenceDetected(scanner, this.fEndSequence, true))
        {
          return true;
        }
      }
    }
    finally
    {
      // Reset in finally so the next scan starts clean even after an exception.
      this.nestingLevel = 0;
      this.inExpr = false;
      this.inQuot = false;
      this.inApos = false;
    }
    scanner.unread();

    return false;
  }

  /**
   * Checks the characters after an already-read '<' against each prefix; a null prefix set never
   * detects nesting.
   */
  private boolean nestedTagDetected(ICharacterScanner scanner)
  {
    if (this.generationTagPrefixes != null) {
      for (String prefix : this.generationTagPrefixes) {
        char[] sequence = new StringBuilder().append(this.nestedStart).append(prefix).toString().toCharArray();
        if (sequenceDetected(scanner, sequence, false))
          return true;
      }
    }
    return false;
  }

  private static class DecreasingCharArrayLengthComparator
    implements Comparator<char[]>
  {
    @Override
    public int compare(char[] o1, char[] o2)
    {
      return o2.length - o1.length;
    }
  }
}
