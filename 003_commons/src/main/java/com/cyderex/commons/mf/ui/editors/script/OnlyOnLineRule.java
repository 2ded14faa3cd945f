/*
 * Matches from a start sequence to the end of its line, but only when nothing except whitespace
 * precedes the start on that line. A match also ends at end of input.
 */
package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

class OnlyOnLineRule extends EndOfLineRule
{
  public OnlyOnLineRule(String startSequence, IToken token)
  {
    super(startSequence, token);
    this.fBreaksOnEOF = true;
  }

  protected IToken doEvaluate(ICharacterScanner scanner, boolean resume)
  {
    if (resume) {
      if (endSequenceDetected(scanner)) {
        return this.fToken;
      }
    } else {
      int c = scanner.read();
      if (c == this.fStartSequence[0]) {
        if (sequenceDetected(scanner, this.fStartSequence, false)) {
          boolean indentValid = true;
          scanner.unread();
          int col = scanner.getColumn();
          int indentChar;
          // the start sequence may only be preceded by whitespace on its line
          if (col > 0) {
            // Rewinds to the line start and rereads up to the recorded column, marking the indent
            // invalid on any non-whitespace character. The following read restores the position.
            while (scanner.getColumn() > 0) {
              scanner.unread();
            }
            while (scanner.getColumn() < col) {
              indentChar = scanner.read();
              if (!Character.isWhitespace(indentChar)) {
                indentValid = false;
              }
            }
          }
          scanner.read();
          if ((indentValid) && (endSequenceDetected(scanner))) {
            return this.fToken;
          }
        }
      }
    }
    // Every failed attempt pushes back one character before returning UNDEFINED.
    scanner.unread();

    return Token.UNDEFINED;
  }
}
