/*
 * Attaches a TextChangeHelper, whose textChanged records the field's text, to Text widgets on a
 * new shell per test. The tests fire focus and key events by hand and check which edits get
 * committed. The field helper wires both the Enter listener and the general listener to each
 * widget.
 */
package com.cyderex.commons.mf.ui.properties;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The property fields commit the user's edits when the field loses the focus or on Enter, and
 * never the text the program puts in them (runs under Xvfb).
 */
public class TextChangeHelperTest {

    private Shell shell;

    /**
     * Texts passed to textChanged, in order; the assertions compare the whole list.
     */
    private final List<String> committed = new ArrayList<String>();

    private TextChangeHelper helper;

    @Before
    public void setUp() {
        shell = new Shell(Display.getDefault());
        helper = new TextChangeHelper() {
            @Override
            public void textChanged(Control control) {
                committed.add(((Text) control).getText());
            }
        };
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    /**
     * Each call adds a new widget to the shell, with the Enter listener registered before the
     * general one.
     */
    private Text field(int style) {
        Text text = new Text(shell, style);
        helper.startListeningForEnter(text);
        helper.startListeningTo(text);
        return text;
    }

    private static void enter(Text text) {
        Event event = new Event();
        // Only the character is set; a carriage return is the key the helper treats as Enter.
        event.character = SWT.CR;
        text.notifyListeners(SWT.KeyDown, event);
    }

    @Test
    public void userEditIsCommittedOnceOnFocusOut() {
        Text text = field(SWT.SINGLE);
        // setText outside startNonUserChange counts as a user edit.
        text.setText("typed");
        text.notifyListeners(SWT.FocusOut, new Event());
        // A second focus-out with no change since the first must not commit again.
        text.notifyListeners(SWT.FocusOut, new Event());
        assertEquals(List.of("typed"), committed);
    }

    @Test
    public void programSetTextIsNeverCommitted() {
        Text text = field(SWT.SINGLE);
        // Text set between startNonUserChange and finishNonUserChange belongs to the program, so
        // the later focus-out commits nothing.
        helper.startNonUserChange();
        text.setText("from model");
        helper.finishNonUserChange();
        text.notifyListeners(SWT.FocusOut, new Event());
        assertEquals(List.of(), committed);
    }

    @Test
    public void enterCommitsSingleLineFieldsOnly() {
        Text single = field(SWT.SINGLE);
        Text multi = field(SWT.MULTI);
        single.setText("a");
        multi.setText("b");
        enter(single);
        // Enter in the multi-line field commits nothing, so only "a" is recorded although both
        // fields changed.
        enter(multi);
        assertEquals(List.of("a"), committed);
    }
}
