/*
 * Fluent builder for EclipseConsole: a name is required, while an image, terminate and cancel
 * handlers and a timestamp format are optional. build removes any registered console with the same
 * name, then creates the new console, which registers itself. DEFAULT_INSTANCE is built when the
 * class is initialized, so its console is registered at that time.
 */
package com.cyderex.commons.mf.ui.console;

import com.cyderex.commons.mf.ui.MFImages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

@SuppressWarnings("deprecation")
public class EclipseConsoleBuilder {

    public final static EclipseConsole DEFAULT_INSTANCE = newConsole("Model Studio") //$NON-NLS-1$
            .image(MFImages.WR.getDescriptor()).build();

    public static EclipseConsoleBuilder newConsole(String name) {
        return new EclipseConsoleBuilder(name);
    }

    private final String name;

    private ImageDescriptor image;

    private EclipseConsole.ActionHandler terminateHandler;

    /**
     * Passed to EclipseConsole as the close handler, shown with the remove image.
     */
    private EclipseConsole.ActionHandler cancelHandler;

    /**
     * Null means messages get no timestamp prefix.
     */
    private String timeFormat;

    private EclipseConsoleBuilder(String name) {
        this.name = name;
    }

    public EclipseConsoleBuilder image(ImageDescriptor image) {
        this.image = image;
        return this;
    }

    public EclipseConsoleBuilder withTerminate(EclipseConsole.ActionHandler handler) {
        this.terminateHandler = handler;
        return this;
    }

    public EclipseConsoleBuilder withCancel(EclipseConsole.ActionHandler handler) {
        this.cancelHandler = handler;
        return this;
    }

    public EclipseConsoleBuilder logTime(String timeFormat) {
        this.timeFormat = timeFormat;
        return this;
    }

    /**
     * Matching consoles are removed from the console manager; they are not destroyed here.
     */
    public EclipseConsole build() {
        // consoles with the same name are replaced by the new one
        List<IConsole> consolesToDestroy = new ArrayList<IConsole>();
        for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
            if (name.equals(console.getName())) {
                consolesToDestroy.add(console);
            }
        }
        ConsolePlugin.getDefault().getConsoleManager().
            removeConsoles(consolesToDestroy.toArray(new IConsole[0]));

        return new EclipseConsole(name, image, terminateHandler, cancelHandler, timeFormat);
    }
}
