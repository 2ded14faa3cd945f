/*
 * Routes log4j events into an Eclipse message console, building the console and its four colored
 * streams on the UI thread the first time an event arrives. append picks a writer by level,
 * flushes the previously active writer when the level changes, and hands the new writer to the
 * inherited console appender, which then formats and writes the event. The console, writers and
 * colors are set up once in init and shared by all later calls, and close releases the colors.
 */
package com.cyderex.ide.ui.console;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Log4j appender that sends each event to a shared console named "CydeRex". Each level has its
 * own colored stream, and the writer is swapped to match the event's level.
 */
public class EclipseConsoleAppender extends ConsoleAppender {

    /**
     * Indices into writers and colors; FATAL events share the ERROR slot.
     */
    private static final int ERROR = 3;

    private static final int WARN = 2;

    private static final int INFO = 1;

    private static final int DEBUG = 0;

    private MessageConsole console;

    /**
     * One writer per level index, each wrapping its own message stream of the same console; null
     * until init runs.
     */
    private Writer[] writers;

    /**
     * The writer last passed to setWriter, kept so that a change of level can be detected.
     */
    private Writer currentWriter;

    private Color[] colors;

    public EclipseConsoleAppender() {
        super();
        setLayout(new SimpleLayout());
        setName("CydeRexConsoleAppender");
    }
    
    public MessageConsole getConsole() {
        return console;
    }

    @Override
    public void append(LoggingEvent event) {
        // Setup runs through syncExec so colors and streams are created on the display thread, and
        // the logging thread blocks until that is done.
        if ( console == null ) {
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    init();
                }
            });
        }
        Writer writer = null;
        if ( event.getLevel() == Level.DEBUG ) {
            writer = writers[DEBUG];
        } else if ( event.getLevel() == Level.INFO ) {
            writer = writers[INFO];
        } else if ( event.getLevel() == Level.WARN ) {
            writer = writers[WARN];
        } else if ( event.getLevel() == Level.ERROR ) {
            writer = writers[ERROR];
        } else if ( event.getLevel() == Level.FATAL ) {
            writer = writers[ERROR];
        }
        // Levels other than DEBUG, INFO, WARN, ERROR and FATAL leave writer null, so the previous
        // writer stays in use. Switching only on a change avoids calling setWriter for every
        // event.
        if ( writer != null && writer != currentWriter ) {
            if ( currentWriter != null ) {
                try {
                    // Flushing first makes buffered text from the previous level reach its own
                    // colored stream before output for the new level begins.
                    currentWriter.flush();
                } catch ( IOException e ) {
                    // Ignore
                }
            }
            currentWriter = writer;
            setWriter(currentWriter);
        }
        super.append(event);
    }

    private void init() {
        // findConsole also assigns the console field itself.
        console = findConsole("CydeRex");
        colors = new Color[4];
        // Stream i later gets colors[i], so the color indices must match the writer indices; for
        // example, WARN at index 2 gets RGB 128,0,0.
        colors[DEBUG] = new Color(null, 128, 128, 128);
        colors[INFO] = new Color(null, 0, 0, 0);
        colors[WARN] = new Color(null, 128, 0, 0);
        colors[ERROR] = new Color(null, 255, 0, 0);
        writers = new Writer[4];
        for ( int i = 0; i < 4; i++ ) {
            MessageConsoleStream stream = console.newMessageStream();
            stream.setColor(colors[i]);
            writers[i] = new OutputStreamWriter(stream);
        }
    }

    /**
     * Reuses a registered console whose name matches and otherwise creates and registers a new
     * one. Either way the console view is shown with it.
     */
    private MessageConsole findConsole(String name) {
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        IConsole[] existing = manager.getConsoles();
        for ( int i = 0; i < existing.length; i++ ) {
            if ( name.equals(existing[i].getName()) ) {
                console = (MessageConsole)existing[i];
                break;
            }
        }
        if ( console == null ) {
            console = new MessageConsole("CydeRex", null);
            manager.addConsoles(new IConsole[] {console});
        }
        manager.showConsoleView(console);
        return console;
    }
    
    @Override
    public void close() {
        super.close();
        // colors is still null if no event was ever appended, because init never ran.
        if ( colors != null ) {
            for ( int i = 0; i < colors.length; i++ ) {
                colors[i].dispose();
            }
        }
    }
}
