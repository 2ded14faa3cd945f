/*
 * Ends linked-mode field editing when one character, chosen at construction, is typed; any other
 * keystroke gets no exit flags and is handled as usual.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import org.eclipse.jface.text.link.ILinkedModeListener;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.swt.events.VerifyEvent;

/**
 * Leaves the fields of an inserted text when the given character is typed, for example ')'
 * after the arguments of a method call: the caret jumps to the exit position and the character
 * is not typed again.
 */
public class CharacterExitPolicy implements LinkedModeUI.IExitPolicy {

    private final char exitCharacter;

    public CharacterExitPolicy(char exitCharacter) {
        this.exitCharacter = exitCharacter;
    }

    public LinkedModeUI.ExitFlags doExit(LinkedModeModel model, VerifyEvent event, int offset, int length) {
        if (event.character == exitCharacter) {
            // UPDATE_CARET moves the caret to the exit position, and false cancels the keystroke
            // so the character is not inserted a second time.
            return new LinkedModeUI.ExitFlags(ILinkedModeListener.UPDATE_CARET, false);
        }
        return null;
    }
}
