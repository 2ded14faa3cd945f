/*
 * Prints lines of text into a named Eclipse console that has one colored stream per severity code.
 * The console and its streams are created on the first printMessage call, on the UI thread, and
 * reused afterwards. dispose closes the streams and stops further printing, while the static
 * destroy removes every message console with a given name from the console manager. The colors are
 * shared by all instances.
 */
package com.cyderex.ide.ui.console;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class EclipseConsoleLogger {

    /**
     * Codes that callers pass as the stream argument of printMessage.
     */
    public static final int ERROR = 3;

    public static final int WARN = 2;

    public static final int INFO = 1;

    public static final int DEBUG = 0;

    private MessageConsoleStream errorStream;

    private MessageConsoleStream warningStream;

    private MessageConsoleStream infoStream;

    private MessageConsoleStream debugStream;

    private String consoleName;

    /**
     * Set at the end of initConsole so that setup happens once per instance.
     */
    private boolean initilized = false;

    private boolean disposed = false;

    /**
     * Created once when the class loads and shared by the streams of every instance; nothing here
     * disposes them.
     */
    private static final Color[] COLORS = new Color[4];

    static {
        COLORS[DEBUG] = new Color(null, 0, 0, 192);
        COLORS[INFO] = new Color(null, 128, 128, 128);
        COLORS[WARN] = new Color(null, 128, 0, 0);
        COLORS[ERROR] = new Color(null, 255, 0, 0);
    }

    public EclipseConsoleLogger(String consoleName) {
        super();
        this.consoleName = consoleName;
    }

    /**
     * An unknown stream code matches no branch, so the message is dropped silently, and a closed
     * stream is skipped the same way. The write runs inside syncExec, so the caller waits until
     * the line has been printed.
     */
    public void printMessage(final String message, final int stream) {
        if ( !disposed ) {
            initConsole();
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    MessageConsoleStream messageConsoleStream = null;
                    if ( stream == ERROR ) {
                        messageConsoleStream = errorStream;
                    } else if ( stream == WARN ) {
                        messageConsoleStream = warningStream;
                    } else if ( stream == INFO ) {
                        messageConsoleStream = infoStream;
                    } else if ( stream == DEBUG ) {
                        messageConsoleStream = debugStream;
                    }
                    if ( messageConsoleStream != null
                            && !messageConsoleStream.isClosed() ) {
                        messageConsoleStream.println(message);
                    }
                }
            });
        }
    }

    /**
     * The initilized check happens outside syncExec, and the flag is only set on the display
     * thread.
     */
    private void initConsole() {
        if ( initilized ) {
            return;
        }
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                // Each instance creates and registers a new console even if one with this name
                // already exists; destroy(consoleName) removes all of them. The empty dispose
                // override means disposing the console through the framework does nothing for it.
                MessageConsole console = new MessageConsole(consoleName, null) {
                    @Override
                    protected void dispose() {
                    }
                };
                console.activate();
                ConsolePlugin.getDefault().getConsoleManager()
                        .addConsoles(new IConsole[] {console});
                errorStream = console.newMessageStream();
                warningStream = console.newMessageStream();
                infoStream = console.newMessageStream();
                debugStream = console.newMessageStream();
                errorStream.setColor(COLORS[ERROR]);
                warningStream.setColor(COLORS[WARN]);
                infoStream.setColor(COLORS[INFO]);
                debugStream.setColor(COLORS[DEBUG]);
                initilized = true;
            }
        });
    }

    /**
     * Setting disposed first makes later printMessage calls return without touching the closed
     * streams. This also works before any message was printed, because closeQuietly skips null
     * streams.
     */
    public void dispose() {
        disposed = true;
        IOUtils.closeQuietly(errorStream);
        IOUtils.closeQuietly(warningStream);
        IOUtils.closeQuietly(infoStream);
        IOUtils.closeQuietly(debugStream);
    }

    /**
     * Matches are collected first and removed in one call. consoleName must not be null because
     * equals is called on it. When nothing matches, an empty array is passed to removeConsoles.
     */
    public static void destroy(String consoleName) {
        List<IConsole> consolesToDestroy = new ArrayList<IConsole>();
        for ( IConsole console : ConsolePlugin.getDefault()
                .getConsoleManager().getConsoles() ) {
            if ( console instanceof MessageConsole
                    && consoleName.equals(console.getName()) ) {
                consolesToDestroy.add(console);
            }
        }

        ConsolePlugin.getDefault().getConsoleManager()
                .removeConsoles(consolesToDestroy.toArray(new IConsole[0]));
    }
}
