/*
 * Wraps an Eclipse message console that prints coloured, optionally timestamped messages and can
 * show terminate and close toolbar actions. printMessage only queues a message and schedules a
 * timer task. The task drains the queue for about a second per run, reschedules itself if messages
 * remain, and keeps runs at least MIN_TIME apart. Each message is split on ANSI colour escape
 * sequences, and each chunk is written on the SWT display thread to a per-colour stream. The
 * constructor registers the console with the console manager; destroy closes the streams, removes
 * the console and cancels the timer.
 */
package com.cyderex.commons.mf.ui.console;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.internal.console.IOConsolePage;
import org.eclipse.ui.part.IPageBookViewPage;

public class EclipseConsole {

    /**
     * FIFO of pending messages, appended to by printMessage callers and drained on the timer
     * thread.
     */
    private static final class MessagesQueue {

        private static final class InfoMessage {
            private String message;
            private final Priority priority;

            public InfoMessage(String message, Priority priority) {
                this.message = message;
                this.priority = priority;
            }
        }

        private final Queue<InfoMessage> messagesBuffer = new ConcurrentLinkedQueue<MessagesQueue.InfoMessage>();

        public void append(String message, Priority priority) {
            messagesBuffer.add(new InfoMessage(message, priority));
            if (DEBUG) {
                System.out.println("Append adding new info " + messagesBuffer.size());
            }
        }

        /**
         * Returns null once the queue is empty, which ends the drain loop in PrintMessagesTask.
         */
        public InfoMessage next() {
            if (isEmpty()) {
                return null;
            }
            return messagesBuffer.poll();
        }

        public boolean isEmpty() {
            return messagesBuffer.isEmpty();
        }
    }

    private final MessagesQueue fMessagesQueue = new MessagesQueue();

    /**
     * End time of the last drain run; null until the first run, so the first message waits only
     * the 100 ms floor.
     */
    private Long lastPrintTime = null;

    /**
     * Non-null while a print task is scheduled or running, which keeps schedulePrintMessage from
     * scheduling a second one.
     */
    private PrintMessagesTask fPrintMessagesTask;

    private final Timer fPrintMessagesTimer = new Timer();

    /**
     * Each level's colour is used for its text and as the fallback when an escape code is not
     * mapped.
     */
    public enum Priority {
        DEBUG(new Color(null, 0, 0, 192)), INFO(new Color(null, 128, 128, 128)), WARN(new Color(null,
            128,
            0,
            0)), ERROR(new Color(null, 255, 0, 0));

        final Color color;

        Priority(Color color) {
            this.color = color;
        }
    }

    /** Maps ANSI foreground color codes to console colors. */
    private static Map<Integer, Color> COLOR_PALETTE = new HashMap<Integer, Color>();

    static {
        // Codes 30 to 37 are the ANSI foreground colours; those mapped to a priority colour share
        // that priority's stream.
        COLOR_PALETTE.put(30, Priority.INFO.color);
        COLOR_PALETTE.put(31, Priority.ERROR.color);
        COLOR_PALETTE.put(32, new Color(null, 0, 170, 0));
        COLOR_PALETTE.put(33, Priority.WARN.color);
        COLOR_PALETTE.put(34, Priority.DEBUG.color);
        COLOR_PALETTE.put(35, Priority.ERROR.color);
        COLOR_PALETTE.put(36, new Color(null, 0, 170, 170));
        COLOR_PALETTE.put(37, new Color(null, 192, 192, 192));
    }

    /** Start of an ANSI escape sequence (ESC followed by '['). */
    private static final String MSG_SEP = Character.toString((char) 27) + "[";

    /**
     * Minimum gap, in milliseconds, between the end of one print run and the start of the next.
     */
    private static final long MIN_TIME = 2000;

    /**
     * The name serves as label, tooltip and id; exceptions thrown by execute are logged by
     * ConsoleAction.run.
     */
    public interface ActionHandler {
        String getActionName();

        void execute(EclipseConsole console, Action action) throws Exception;
    }

    /**
     * Swallows any Throwable so destroy still reaches every stream.
     */
    public static void closeQuietly(MessageConsoleStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable t) {
        }
    }

    private class ConsoleAction extends Action {
        private final ActionHandler handler;
        private final CommonImage image;

        public ConsoleAction(ActionHandler hanlder, CommonImage image) {
            this.handler = hanlder;
            this.image = image;
        }

        @Override
        public ImageDescriptor getImageDescriptor() {
            return image.getDescriptor();
        }

        @Override
        public ImageDescriptor getDisabledImageDescriptor() {
            return image.getDisabledDescriptor();
        }

        @Override
        public String getToolTipText() {
            return handler.getActionName();
        }

        @Override
        public String getText() {
            return handler.getActionName();
        }

        /**
         * Example: an action named "Stop all" gets the id
         * com.cyderex.commons.mf.ui.console.EclipseConsoleBuilder.console.Stop_all.
         */
        @Override
        public String getId() {
            String name = handler.getActionName().replace(' ', '_');
            return EclipseConsoleBuilder.class.getName() + ".console." + name;
        }

        @Override
        public void run() {
            try {
                handler.execute(EclipseConsole.this, this);
            } catch (Throwable t) {
                Logs.logError(t, "Unable execute action", MFUIPlugin.getDefault().getBundle());
            }
        }
    }

    private final MessageConsole console;

    private final ConsoleAction terminateAction;

    private final ConsoleAction closeAction;

    private final String timeFormat;

    /**
     * One stream per colour, created lazily on the display thread by getStreamFor and closed in
     * destroy.
     */
    private final Map<Color, MessageConsoleStream> streams = Maps.newHashMap();

    /**
     * When true, each printed message activates the console.
     */
    private boolean autoFocus = true;

    private static boolean DEBUG = "" //$NON-NLS-1$
        .equals("xxxxx"); //$NON-NLS-1$

    EclipseConsole(String consoleName,
                   ImageDescriptor image,
                   ActionHandler terminateHandler,
                   ActionHandler closeHandler,
                   String timeFormat) {
        this.timeFormat = timeFormat;
        if (terminateHandler != null) {
            terminateAction = new ConsoleAction(terminateHandler, CommonImage.STOP);
            // Terminate starts disabled; beginSession enables it.
            terminateAction.setEnabled(false);
        } else {
            terminateAction = null;
        }
        if (closeHandler != null) {
            closeAction = new ConsoleAction(closeHandler, CommonImage.REMOVE);
        } else {
            closeAction = null;
        }
        console = new MessageConsole(consoleName, image) {
            @Override
            public IPageBookViewPage createPage(IConsoleView view) {
                IOConsolePage page = new IOConsolePage(this, view) {
                    @Override
                    protected void configureToolBar(IToolBarManager mgr) {
                        super.configureToolBar(mgr);
                        if (terminateAction != null) {
                            mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, terminateAction);
                        }
                        if (closeAction != null) {
                            mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, closeAction);
                        }
                    }
                };
                // The page is read-only, so the user cannot type into the console.
                page.setReadOnly();
                return page;
            }
        };

        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {console});
        console.initialize();
    }

    public EclipseConsole setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    public MessageConsole getConsole() {
        return console;
    }

    @SuppressWarnings("deprecation")
    public void destroy() {
        for (MessageConsoleStream stream : streams.values()) {
            closeQuietly(stream);
        }
        console.destroy();
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] {console});
        fPrintMessagesTimer.cancel();
    }

    /**
     * Clears earlier output and enables terminate; nothing in this class disables it again.
     */
    public EclipseConsole beginSession() {
        console.clearConsole();
        if (terminateAction != null) {
            terminateAction.setEnabled(true);
        }
        return this;
    }

    private final boolean DIM_MON = ""
                    .equals("xxx");

    final private class PrintMessagesTask extends TimerTask {

        /** Maximum time, in milliseconds, spent printing in a single run. */
        private static final long PRINT_DIMENSION = 1000;
        private final long id;
        /**
         * Delay the task was scheduled with, used only by the assertion.
         */
        private final long fRemaining;

        private PrintMessagesTask(long remaining) {
            super();
            id = PRINT_MESSAGES_TASK_CNT++;
            this.fRemaining = remaining;
            assert fRemaining >= 0;
        }

        @Override
        public void run() {
            try {
                long t = System.currentTimeMillis();
                MessagesQueue.InfoMessage infoMessage = null;
                long size = 0;
                while ((infoMessage = fMessagesQueue.next()) != null) {
                    doPrintMessage(infoMessage.message, infoMessage.priority);
                    if (DIM_MON) {
                        size += infoMessage.message.length();
                    }
                    long dt = System.currentTimeMillis() - t;
                    // The budget is checked after each message, so a run can exceed
                    // PRINT_DIMENSION by the time taken by its last message.
                    if (dt > PRINT_DIMENSION) {
                        break;
                    }
                }
                if (DIM_MON) {
                    System.out.println("Printed " + size + " bytes in " //$NON-NLS-1$//$NON-NLS-2$
                        + (System.currentTimeMillis() - t));
                }
                // Set before rescheduling, so the next run waits about MIN_TIME from now.
                lastPrintTime = System.currentTimeMillis();
                // Cleared first, so schedulePrintMessage can create the follow-up task.
                fPrintMessagesTask = null;
                if (fMessagesQueue.isEmpty()) {
                    if (DEBUG) {
                        System.out.println("Task " + id + " completed!");
                    }
                    return;
                } else {
                    if (DEBUG) {
                        System.out.println("Task " + id + " rescheduled");
                    }
                    schedulePrintMessage();
                    return;
                }
            } catch (Exception e) {
                // Clearing the task lets the next printMessage schedule a new one; messages left
                // in the queue wait for that call.
                fPrintMessagesTask = null;
                Logs.logError(e, MFPlugin.getDefault().getBundle());
            }
        }
    }

    private static long PRINT_MESSAGES_TASK_CNT = 0;

    /**
     * Delay examples: last run ended 500 ms ago gives 1500 ms; 3000 ms ago gives 0, raised to 100;
     * no run yet gives 100.
     */
    private void schedulePrintMessage() {
        long t = System.currentTimeMillis();
        long remaining;
        if (lastPrintTime != null) {
            long dt = t - lastPrintTime;
            remaining = Math.max(MIN_TIME - dt, 0);
        } else {
            remaining = 0;
        }
        remaining = Math.max(remaining, 100);

        if (fPrintMessagesTask == null) {
            fPrintMessagesTask = new PrintMessagesTask(remaining);
            if (DEBUG) {
                System.out.println("Task " + fPrintMessagesTask.id + " with delay " + remaining);
            }
            try {
                fPrintMessagesTimer.purge();
                // Timer.schedule throws once destroy has cancelled the timer; the error is logged
                // and rethrown unchecked.
                fPrintMessagesTimer.schedule(fPrintMessagesTask, remaining);
            } catch (Exception e) {
                Logs.logError(e.getLocalizedMessage() + " Task: " + fPrintMessagesTask.id);
                Throwables.propagate(e);
            }
        } else {
            if (DEBUG && "".equals("xxxx")) {
                System.out.println("Task " + fPrintMessagesTask.id + " already scheduled");
            }
        }
    }

    /**
     * Null or empty messages are dropped; others appear only after the scheduled task runs, at
     * least 100 ms later.
     */
    public void printMessage(String message, Priority priority) {
        if (Strings.isNullOrEmpty(message)) {
            return;
        }

        fMessagesQueue.append(message, priority);
        schedulePrintMessage();
    }

    /**
     * Runs on the timer thread; output itself is handed to the display thread by append.
     */
    private void doPrintMessage(String message, Priority priority) {
        if (DEBUG) {
            System.out.println("Print message");
        }
        if (autoFocus) {
            console.activate();
        }
        if (timeFormat != null) {
            // A new formatter with Locale.US is created for each message; the timestamp uses the
            // priority colour.
            append('[' + new SimpleDateFormat(timeFormat, Locale.US).format(new Date())
                + "] ", priority.color);
        }
        Color color = priority.color;
        try {
            // split the message on ANSI color sequences, merging adjacent chunks of the same color
            String text = message;
            int index = text.indexOf(MSG_SEP);
            StringBuilder sb = null;
            Color currentColor = null;
            while (index > -1) {
                String txt = text.substring(0, index);
                if (sb == null) {
                    sb = new StringBuilder(txt);
                    currentColor = color;
                } else if (Objects.equal(currentColor, color)) {
                    sb.append(txt);
                } else {
                    append(sb.toString(), currentColor);
                    sb = new StringBuilder(txt);
                    currentColor = color;
                }
                // The style spans from ESC[ through the next 'm'; the colour it selects applies to
                // the following chunk.
                String style = text.substring(index, text.indexOf('m', index) + 1);
                text = text.substring(index + style.length());
                index = text.indexOf(MSG_SEP);
                color = computeColor(style, priority);

            }
            String txt = text + '\n';

            // Without any escape sequence, sb and currentColor stay null, so the else branch
            // appends the whole line in the priority colour.
            if (Objects.equal(currentColor, color)) {
                sb.append(txt);
                append(sb.toString(), color);
            } else {
                if (sb != null) {
                    append(sb.toString(), currentColor);
                }
                append(txt, color);
            }
        } catch (Throwable t) {
            // On any failure, the raw message, escape sequences included, is printed in the
            // priority colour.
            append(message + '\n', priority.color);
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
        }
    }

    private void doAppend(String text, Color color) {
        try {
            MessageConsoleStream stream = getStreamFor(color);
            stream.setColor(color);
            stream.print(text);
        } catch (Exception e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
    }

    /**
     * Streams are keyed by colour, so chunks in the same colour reuse one stream.
     */
    private MessageConsoleStream getStreamFor(Color color) {
        MessageConsoleStream stream = streams.get(color);
        if (stream == null) {
            streams.put(color, stream = console.newMessageStream());
        }
        return stream;
    }

    /**
     * asyncExec queues the write on the display thread and returns at once; chunks are queued in
     * the order they are produced.
     */
    private void append(final String text, final Color color) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                doAppend(text, color);
            }
        });
    }

    /**
     * Parses the number between '[' and 'm': "ESC[32m" gives 32, which is green; "ESC[1;31m" fails
     * to parse and "ESC[0m" is not in the palette, so both fall back to the priority colour.
     */
    private static Color computeColor(String style, Priority priority) {
        if (!Strings2.isBlank(style)) {
            try {
                style = style.substring(style.indexOf('[') + 1, style.indexOf('m'));
                Integer index = Integer.parseInt(style);
                if (COLOR_PALETTE.containsKey(index)) {
                    return COLOR_PALETTE.get(index);
                }
            } catch (Throwable t) {

            }
        }
        return priority.color;
    }

    /**
     * Returns a new stream that is not kept in streams, so destroy does not close it; the caller
     * must close it.
     */
    public MessageConsoleStream getStream(Priority priority) {
        MessageConsoleStream stream = console.newMessageStream();
        stream.setColor(priority.color);
        return stream;
    }
}
