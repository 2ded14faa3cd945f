/*
 * Exports the diagram in the active graph editor as one or more PNG or JPEG files, with an
 * optional header of title, author and company text and a logo. selectionChanged resolves the
 * active editor's input element and caches a candidate file name, and run needs that name before
 * it opens the export dialog. createImage extends the figure bounds upward to fit the header and
 * asks for a smaller tile size while the platform cannot allocate an image that large. It then
 * splits the figure into a grid of tiles and confirms overwrites per file. A forked progress
 * dialog drives the tile loop, and each tile is painted on the UI thread through syncExec.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.ExportImageDialog;
import com.cyderex.commons.mf.ui.dialogs.MFMultipleInputDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Base for model-specific export actions; subclasses supply the model id, help id, bounds offset
 * and optional figure pre- and post-processing, and candidateFileName carries state from
 * selectionChanged into run.
 */
public abstract class ExportDiagramImageAction extends LazySelectionAction
        implements IWorkbenchWindowActionDelegate {

    public static final boolean DEBUG = false;

    /**
     * When set, createImage prints the stack trace of each exception it catches before wrapping or
     * ignoring it.
     */
    private static boolean DEBUG_EXCEPTION = false;

    /**
     * Ids of the width and height fields in the dimension dialog; each DimValidator reads its
     * field through the same id.
     */
    private static final String WIDTH_FIELD_ID = "WIDTH_FIELD_ID";

    private static final String HEIGHT_FIELD_ID = "HEIGHT_FIELD_ID";

    /**
     * The label is shown in the export dialog, and the ImageFormat supplies both the file
     * extension and the SWT save code.
     */
    public static final DiagramFormat PNG_DIAGRAM_FORMAT =
            new DiagramFormat("PNG (slower, provides the best quality)",
                    MFUIPlugin.ImageFormat.PNG);
    public static final DiagramFormat JPEG_DIAGRAM_FORMAT =
            new DiagramFormat("JPEG (faster, may degrade quality)",
                    MFUIPlugin.ImageFormat.JPEG);

    static {
        // Registers the header font under the key "ExportDiagramImageAction.HEADER_FONT"; this
        // block must stay above HEADER_FONT, because static initializers run in text order and the
        // lookup below needs the entry.
        FontHelper.FONT_REGISTRY.put(
                new StringBuilder(ExportDiagramImageAction.class
                        .getSimpleName()).append(".HEADER_FONT").toString(),
                new FontData[] { new FontData("Arial", 18, SWT.BOLD) });
    }
    /**
     * Shared by all exports; drawHeader sets it for the header text, and updateFigureBoundsOffset
     * uses its FontData height, registered as 18, per text line.
     */
    public static final Font HEADER_FONT = FontHelper.FONT_REGISTRY
            .get(new StringBuilder(ExportDiagramImageAction.class
                    .getSimpleName()).append(".HEADER_FONT").toString());

    /**
     * Project name of the file that holds the selected model's root element, set by
     * calculateEnabled; null disables the action and makes run return at once.
     */
    private String candidateFileName;

    public ExportDiagramImageAction() {
        // Starts with no selection; selectionChanged sets it from the active graph editor.
        super(null);
    }

    /**
     * Formats offered in the export dialog, in display order; subclasses may override to change
     * the list.
     */
    protected DiagramFormat[] getDiagramFormats() {
        return new DiagramFormat[] { PNG_DIAGRAM_FORMAT, JPEG_DIAGRAM_FORMAT };
    }

    /**
     * Returns null for a null model or when any step of the lookup throws, so an element that is
     * not in a project file disables the action.
     */
    protected String getCandidateFileName(IMFElement model) {
        if (model == null) {
            return null;
        }
        try {
            return MFPlugin.getDefault()
                    .getFile(model.getRootElement()).getProject().getName();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Workbench delegate entry point; the IAction argument is not used.
     */
    public void run(IAction action) {
        run();
    }

    public void init(IWorkbenchWindow window) {
    }

    public void update() {
    }

    /**
     * Ignores the selection passed in and uses the active graph editor's input element instead, so
     * the action follows the editor; with no graph editor the selection becomes null and the
     * action is disabled.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
        selection = null;
        if (graphEditor != null) {
            selection = new StructuredSelection(
                    graphEditor.getGraphEditorInputElement());
        }
        setSelection(selection);
        boolean enabled = calculateEnabled();
        if (action != null) {
            action.setEnabled(enabled);
        }
    }

    /**
     * Refreshes candidateFileName as a side effect, so run sees the file name for the latest
     * selection.
     */
    protected boolean calculateEnabled() {
        candidateFileName = getCandidateFileName(
                SelectionHelper.getModelElement(getSelection(), true));
        if (candidateFileName != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns quietly if no file name is cached, no graph editor is active, the dialog is
     * cancelled, or the dialog yields no data or format; only a completed dialog increments the
     * usage statistics.
     */
    public final void run() {
        MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
        if (candidateFileName == null || graphEditor == null) {
            return;
        }
        DiagramFormat[] diagramFormats = getDiagramFormats();
        String[] labels = new String[diagramFormats.length];
        for (int i = 0; i < diagramFormats.length; i++) {
            labels[i] = diagramFormats[i].label;
        }
        ExportImageDialog dialog =
                new ExportImageDialog(Workbenches.getActiveShell(),
                        candidateFileName, diagramFormats, getHelpId());
        dialog.create();
        dialog.getShell().setText("Generate Diagram Image");
        if (dialog.open() != Window.OK) {
            return;
        }
        ExportImageDialog.Data data = dialog.getData();
        if (data == null) {
            return;
        }
        DiagramFormat diagramFormat = data.getDiagramFormat();
        if (diagramFormat == null) {
            return;
        }
        // update statistics count
        UsageStatisticsManager.INSTANCE
                .incrementDiagramGenerationCounter(getModelId());

        // create image
        createImage(graphEditor, diagramFormat, data);
    }

    /**
     * Key under which the usage statistics counter is incremented.
     */
    protected abstract String getModelId();

    public abstract String getHelpId();

    // returns the printable layers figure of the editor with its display
    public static Pair<IFigure, Display> getFigure(MFGraphEditor editor) {
        // Uses the printable layers, so the export leaves out the viewer's handle and feedback
        // layers; the display comes from the viewer's control and is later used for syncExec.
        Display display =
                ((EditPartViewer) editor.getAdapter(EditPartViewer.class))
                        .getControl().getDisplay();
        EditPartViewer viewer =
                (EditPartViewer) editor.getAdapter(EditPartViewer.class);
        LayerManager lm = (LayerManager) viewer.getEditPartRegistry()
                .get(LayerManager.ID);
        IFigure figure = lm.getLayer(LayerConstants.PRINTABLE_LAYERS);
        return new Pair<IFigure, Display>(figure, display);
    }

    /**
     * Offset applied to the figure bounds before export; null is treated as (0,0), and the
     * returned Point is then changed in place by updateFigureBoundsOffset.
     */
    protected abstract Point getFigureBoundsOffset();

    /**
     * Appends a newline after each of title, author and company, so the result always contains
     * three newlines; it counts as blank only when all three values are empty or whitespace.
     */
    private static final String getTopLeftText(
            final ExportImageDialog.Data data) {
        StringBuffer topLeftStringBuffer = new StringBuffer();
        topLeftStringBuffer.append(data.getTitle() + "\n");
        topLeftStringBuffer.append(data.getAuthor() + "\n");
        topLeftStringBuffer.append(data.getCompany() + "\n");
        return topLeftStringBuffer.toString();
    }

    /**
     * Loads the logo on the default display and returns null for a blank path, a path that is not
     * a regular file, or any load failure; the caller owns the image and must dispose it, as
     * createImage does in its finally block.
     */
    public static final Image createLogoImage(
            final ExportImageDialog.Data data) {
        try {
            if (StringUtils.isBlank(data.getLogoFilePath())) {
                return null;
            }
            File logoFile = new File(data.getLogoFilePath());
            if (!logoFile.isFile()) {
                return null;
            }
            return new Image(Display.getDefault(), data.getLogoFilePath());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Lowers the offset's y by the taller of the header text block and the logo; for example, the
     * text always has three newlines, giving 3 + 1 = 4 lines, so 4 * 18 + 20 padding = 92, and
     * with a 50-pixel logo y drops by 92.
     */
    public static final void updateFigureBoundsOffset(
            final Point figureBoundsOffset,
            final ExportImageDialog.Data data, final Image logoImage) {
        int topLeft;
        String topLeftText = getTopLeftText(data);
        if (StringUtils.isNotBlank(topLeftText)) {
            topLeft = (StringUtils.countMatches(topLeftText, "\n") + 1)
                    * HEADER_FONT.getFontData()[0].getHeight();
            // padding
            topLeft += 20;
        } else {
            topLeft = 0;
        }
        int logoHeight = logoImage != null ? logoImage.getBounds().height : 0;
        // For a zero offset this makes y negative, which createImage uses to extend the exported
        // area above the figure.
        figureBoundsOffset.y -= Math.max(topLeft, logoHeight);
    }

    /**
     * Runs the whole export: bounds, tile size, file names, overwrite prompts and the
     * progress-driven tile loop; the finally block disposes the logo and calls postProcessFigure
     * on every exit, early returns included.
     */
    private void createImage(MFGraphEditor editor,
            DiagramFormat diagramFormat, final ExportImageDialog.Data data) {
        Pair<IFigure, Display> figurePair = getFigure(editor);
        Display display = figurePair.second;
        final IFigure figure = figurePair.first;
        Image logoImage = createLogoImage(data);
        try {
            // Called inside the try block, so postProcessFigure runs even when this hook throws.
            preProcessFigure(figure, diagramFormat);
            final Shell shell = Workbenches.getActiveShell();
            // Copied, so the changes below leave the figure's own bounds as they are.
            final Rectangle figureBounds = figure.getBounds().getCopy();
            Point figureBoundsOffset = getFigureBoundsOffset();
            if (figureBoundsOffset == null) {
                figureBoundsOffset = new Point(0, 0);
            }
            updateFigureBoundsOffset(figureBoundsOffset, data, logoImage);
            // update figure bounds
            figureBounds.x += figureBoundsOffset.x;
            // Moves x by offset.x and narrows the width by the same amount, keeping the right
            // edge; the same pattern with the negative y moves the top up and grows the height, so
            // y 0 and height 600 become -92 and 692.
            figureBounds.width -= figureBoundsOffset.x;
            figureBounds.width = Math.max(figureBounds.width,
                    figureBoundsOffset.x);
            figureBounds.y += figureBoundsOffset.y;
            figureBounds.height -= figureBoundsOffset.y;
            figureBounds.height = Math.max(figureBounds.height,
                    figureBoundsOffset.y);
            // get target path
            String choosenFileName = data.getTargetPath();
            // A null target path ends the export, and the finally block still runs.
            if (choosenFileName == null) {
                return;
            }
            // clip area
            final Dimension clipDim =
                    new Dimension(figureBounds.width, figureBounds.height);
            // check clip area
            Dimension candidateDim = new Dimension(clipDim);
            // If the platform cannot allocate an image of the full size, the user picks a tile
            // size, starting from 4760 x 7700, and the prompt repeats until canInitImage accepts
            // the size.
            if (!MFUIPlugin.canInitImage(display, candidateDim)) {
                // propose a standard dimension
                candidateDim = new Dimension(4760, 7700);
                clipDim.setSize(candidateDim);
                boolean first = true;
                // The first prompt reports the full figure size; later prompts report the last
                // size that was rejected.
                do {
                    // creates dimension dialog
                    Dimension dialogDim = new Dimension(
                            first ? figureBounds.getSize() : clipDim);
                    MFMultipleInputDialog dialog =
                            new MFMultipleInputDialog(shell,
                                    "Choose Image Dimension",
                                    new StringBuilder(
                                            "Due to operating system limitations, it is not possible to create")
                                                    .append("\nan image with the specified dimension (")
                                                    .append(dialogDim.width)
                                                    .append("x")
                                                    .append(dialogDim.height)
                                                    .append(").").append("\nPlease specify new dimension.")
                                                    .toString());
                    DimValidator widthDimValidator =
                            new DimValidator(dialog, WIDTH_FIELD_ID);
                    DimValidator heightDimValidator =
                            new DimValidator(dialog, HEIGHT_FIELD_ID);
                    dialog.addTextField(WIDTH_FIELD_ID, "Width:",
                            Integer.toString(clipDim.width), false,
                            widthDimValidator);
                    dialog.addTextField(HEIGHT_FIELD_ID, "Height:",
                            new StringBuilder()
                                    .append(Integer
                                            .toString(clipDim.height))
                                                    .toString(),
                            false, heightDimValidator);
                    // Cancelling this dialog aborts the whole export.
                    if (dialog.open() != Window.OK) {
                        return;
                    }
                    // get and set new dimensions
                    if (widthDimValidator.validate()
                            && heightDimValidator.validate()) {
                        // set new dimension
                        clipDim.width = widthDimValidator.getValue();
                        clipDim.height = heightDimValidator.getValue();
                        first = false;
                    }
                } while (!MFUIPlugin.canInitImage(display, clipDim));
            }
            // clip area
            final Rectangle clipArea =
                    new Rectangle(0, 0, clipDim.width, clipDim.height);
            // grid dimension
            final int columns =
                    (int) Math.ceil((float) figureBounds.width / clipDim.width);
            final int rows =
                    (int) Math.ceil((float) figureBounds.height / clipDim.height);
            // baseFileName and fileName
            String baseFileName =
                    choosenFileName
                            .toLowerCase().indexOf(new StringBuilder("")
                                    .append('.').append(
                                            diagramFormat.extensionFile.toLowerCase())
                                            .toString()) > 0
                                                    ? choosenFileName
                                                            .substring(0,
                                                                    choosenFileName
                                                                            .lastIndexOf(
                                                                                    '.'))
                                                    : choosenFileName;
            // The final name always ends with the format's own extension, for example
            // "Diagram.png".
            choosenFileName = new StringBuilder("").append(baseFileName)
                    .append('.').append(diagramFormat.extensionFile).toString();
            // files
            final int fileSize = rows * columns;
            final File[] files = new File[fileSize];
            // check files
            boolean yesToAll = false, noToAll = false;
            // Number of digits in the tile count, used to zero-pad tile indices: 12 tiles give
            // "Diagram.00.png" to "Diagram.11.png".
            final int len =
                    new StringBuilder().append(files.length).toString().length();
            for (int i = 0; i < files.length; i++) {
                File file = null;
                // A single tile keeps the plain name, without an index.
                if (files.length == 1) {
                    file = new File(choosenFileName);
                } else {
                    file = new File(new StringBuilder("").append(baseFileName)
                            .append('.')
                            .append(StringUtils.leftPad(
                                    new StringBuilder().append(i).toString(),
                                    len, '0'))
                            .append('.').append(diagramFormat.extensionFile)
                            .toString());
                }
                // Asks about each existing file unless a to-all choice is already in effect; a
                // null entry marks a tile that the painting loop skips.
                if (file.isFile()) {
                    if (noToAll) {
                        file = null;
                    } else if (!yesToAll) {
                        MessageDialog dialog =
                                new MessageDialog(shell,
                                        "File already exists", null,
                                        new StringBuilder(
                                                "Do you want to overwrite exiting file: \n")
                                                        .append(file.getAbsolutePath())
                                                        .toString(),
                                        MessageDialog.QUESTION,
                                        new String[] { IDialogConstants.YES_LABEL,
                                                IDialogConstants.YES_TO_ALL_LABEL,
                                                IDialogConstants.NO_LABEL,
                                                IDialogConstants.NO_TO_ALL_LABEL },
                                        0);
                        // The result is the index of the pressed button in the label array; any
                        // other value, such as the one returned when the dialog is closed, reaches
                        // default and keeps the file, as YES does.
                        int openRes = dialog.open();
                        switch (openRes) {
                        // YES
                        case 0:
                            break;
                        // YES_TO_ALL
                        case 1:
                            // Keeps this file and stops asking about later existing files.
                            yesToAll = true;
                            break;
                        // NO
                        case 2:
                            file = null;
                            break;
                        // NO_TO_ALL
                        case 3:
                            // Skips this file and every later existing file without asking.
                            noToAll = true;
                            file = null;
                            break;
                        default:
                            break;
                        }
                    }
                }
                files[i] = file;
            }
            try {
                // Final copies, so the anonymous runnable can capture them.
                final Point figureBoundsOffset2 = figureBoundsOffset;
                final Image logoImage2 = logoImage;
                // Holds a failure from the forked runnable, so it can be shown after run returns.
                final Throwable[] trs = new Throwable[1];
                ProgressMonitorDialog monitor =
                        new ProgressMonitorDialog(shell);
                // Forked and cancelable: the loop runs off the UI thread, and createDiagramImage
                // sends each tile's painting back to the display thread.
                monitor.run(true, true, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        // One unit of work per tile, each used up by a SubProgressMonitor of 1;
                        // skipped tiles use none, so the bar may not reach its end.
                        monitor.beginTask("Creating image", fileSize);
                        try {
                            long start = System.currentTimeMillis();
                            for (int r = 0, i = 0; r < rows; r++) {
                                for (int c = 0; c < columns; c++, i++) {
                                    File file = files[i];
                                    if (file == null) {
                                        continue;
                                    }
                                    // Cancellation is checked only between tiles, and tiles
                                    // already written stay on disk.
                                    if (monitor.isCanceled()) {
                                        return;
                                    }
                                    // Tile origin in figure coordinates; for example, column 2 of
                                    // 4760-wide tiles with bounds x of -10 starts at 9510.
                                    clipArea.x = (clipArea.width * c)
                                            + figureBounds.x;
                                    clipArea.y = (clipArea.height * r)
                                            + figureBounds.y;
                                    IProgressMonitor subMonitor =
                                            new SubProgressMonitor(monitor, 1);
                                    // Packs column and row into x and y and the grid size into
                                    // width and height; drawHeader uses these to find the top-left
                                    // and top-right tiles.
                                    Rectangle cellInfo = new Rectangle(c, r,
                                            columns, rows);
                                    try {
                                        createDiagramImage(display, figure,
                                                clipArea, figureBounds, file,
                                                diagramFormat, cellInfo,
                                                figureBoundsOffset2,
                                                logoImage2, data,
                                                subMonitor);
                                    } finally {
                                        subMonitor.done();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // The first failure stops all remaining tiles.
                            trs[0] = e;
                        } finally {
                            monitor.done();
                        }
                    }
                });
                // Shown after the progress dialog has closed, back on the calling thread.
                if (trs[0] != null) {
                    Throwable e = trs[0];
                    ExceptionDialog.openException(shell,
                            "Create Image Error", e.getMessage(), e);
                }
            } catch (Throwable e) {
                // Failures of the progress dialog itself, such as an interruption, are only
                // logged.
                Logs.logError(e, e.getMessage(),
                        MFUIPlugin.getDefault().getBundle());
            }
        } finally {
            try {
                if (logoImage != null) {
                    logoImage.dispose();
                    logoImage = null;
                }
            } catch (Throwable e) {
                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            }
            // Always paired with preProcessFigure, whichever path left the try block.
            postProcessFigure(figure, diagramFormat);
        }
    }

    /**
     * Paints one tile synchronously on the display thread, where SWT images and GCs must be used,
     * and rethrows on the calling thread any Throwable caught inside the runnable.
     */
    protected final void createDiagramImage(final Display display,
            final IFigure figure, final Rectangle clipArea,
            final Rectangle figureBounds, final File file,
            DiagramFormat diagramFormat, final Rectangle cellInfo,
            final Point figureBoundsOffset, final Image logoImage,
            final ExportImageDialog.Data data, IProgressMonitor subMonitor)
            throws Throwable {
        final Throwable[] tr = new Throwable[1];
        final MFUIPlugin.ImageFormat format = diagramFormat.format;
        display.syncExec(new Runnable() {
            public void run() {
                try {
                    createImage(display, figure, clipArea, file,
                            format.code, cellInfo, figureBoundsOffset,
                            logoImage, data);
                } catch (Throwable e) {
                    tr[0] = e;
                }
            }
        });
        if (tr[0] != null) {
            throw tr[0];
        }
    }

    protected void preProcessFigure(IFigure figure,
            DiagramFormat diagramFormat) {
    }

    protected void postProcessFigure(IFigure figure,
            DiagramFormat diagramFormat) {
    }

    /**
     * Reads one dimension field from the dialog by id and accepts only positive integers; it keeps
     * the parsed value so getValue can return it after the dialog closes.
     */
    private static class DimValidator implements MFMultipleInputDialog.Validator {

        private MFMultipleInputDialog dialog;
        private String id;
        private int value = 0;

        DimValidator(MFMultipleInputDialog dialog, String id) {
            this.id = id;
            this.dialog = dialog;
        }

        public boolean validate() {
            try {
                // Non-numeric text throws NumberFormatException, which is caught below as invalid;
                // a non-positive number is stored but rejected.
                value = Integer.parseInt(dialog.getValue(id));
                if (value > 0) {
                    return true;
                }
                return false;
            } catch (Throwable e) {
                return false;
            }
        }

        /**
         * Returns the last parsed value, which is meaningful only after validate returned true.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Draws the header text only on the top-left tile and the logo only on the top-right tile,
     * right-aligned to the tile width; both are drawn at the offset, which the translation from
     * createImage moves to the image's top edge.
     */
    public static final void drawHeader(Graphics g, Rectangle clip,
            Rectangle cellInfo, Point figureBoundsOffset, Image logoImage,
            final ExportImageDialog.Data data) {
        if (cellInfo.x == 0 && cellInfo.y == 0) {
            String topLeftText = getTopLeftText(data);
            if (topLeftText.trim().length() > 0) {
                g.setFont(HEADER_FONT);
                g.drawText(topLeftText, figureBoundsOffset.x,
                        figureBoundsOffset.y);
            }
        }
        if (logoImage != null && cellInfo.x == cellInfo.width - 1
                && cellInfo.y == 0) {
            g.drawImage(logoImage, clip.width - logoImage.getBounds().width,
                    figureBoundsOffset.y);
        }
    }

    /**
     * Creates an image the size of the clip, paints the figure shifted so the tile's origin is at
     * the image origin, draws the header, and saves the image to the file using the given SWT
     * format code; any failure is rethrown as an Exception that names the file.
     */
    private static final void createImage(Device device, IFigure figure,
            Rectangle clip, File file, int format, Rectangle cellInfo,
            Point figureBoundsOffset, Image logoImage,
            final ExportImageDialog.Data data) throws Throwable {
        Image image = null;
        GC gc = null;
        Graphics g = null;
        OutputStream outStream = null;
        try {
            // Creates missing parent directories before the stream is opened.
            file.getParentFile().mkdirs();
            outStream = new BufferedOutputStream(new FileOutputStream(file));
            image = new Image(device, clip.width, clip.height);
            gc = new GC(image);
            g = new SWTGraphics(gc);
            // The translations add up: with this shift and the one after the paint, the net shift
            // is (-offset.x, -offset.y), so anything drawn at the offset lands at the image's
            // top-left corner.
            g.translate(clip.x * -1, clip.y * -1);
            figure.paint(g);
            // revert
            g.translate(clip.x - figureBoundsOffset.x,
                    clip.y - figureBoundsOffset.y);
            // draw header
            drawHeader(g, clip, cellInfo, figureBoundsOffset, logoImage, data);
            // Encodes the pixel data taken from the image through getImageData.
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.data = new ImageData[] { image.getImageData() };
            imageLoader.save(outStream, format);
        } catch (Throwable e) {
            if (DEBUG_EXCEPTION) {
                e.printStackTrace();
            }
            throw new Exception(
                    new StringBuilder("Unable to create image:").append(file)
                            .toString(),
                    e);
        } finally {
            // Closes the stream first, then disposes each resource in its own guarded block, so
            // one failure does not skip the others.
            IOUtils.closeQuietly(outStream);
            try {
                if (g != null) {
                    g.dispose();
                }
            } catch (Throwable e) {
                if (DEBUG_EXCEPTION) {
                    e.printStackTrace();
                }
            }
            try {
                if (gc != null) {
                    gc.dispose();
                }
            } catch (Throwable e) {
                if (DEBUG_EXCEPTION) {
                    e.printStackTrace();
                }
            }
            try {
                if (image != null) {
                    image.dispose();
                }
            } catch (Throwable e) {
                if (DEBUG_EXCEPTION) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks canInitImage for sizes 680*d by 1100*d, with d from 20 down to 2, stops at the first
     * size the current display accepts, then prints "End!".
     */
    public static void test() {
        for (int d = 20; d > 1; d--) {
            if (MFUIPlugin.canInitImage(Display.getCurrent(),
                    new Dimension(680 * d, 1100 * d))) {
                break;
            }
        }
        System.out.println("End!");
    }

    /**
     * Pairs the label shown in the export dialog with the extension used for file names and the
     * format whose code is passed to ImageLoader.save.
     */
    public static class DiagramFormat {

        public final String label;
        public final String extensionFile;
        public final MFUIPlugin.ImageFormat format;

        /**
         * Uses the format's own label and extension.
         */
        public DiagramFormat(MFUIPlugin.ImageFormat format) {
            this(format.label, format);
        }

        /**
         * Uses a custom label with the format's own extension.
         */
        public DiagramFormat(String label, MFUIPlugin.ImageFormat format) {
            this(label, format, format.extension);
        }

        public DiagramFormat(String label, MFUIPlugin.ImageFormat format,
                String extensionFile) {
            this.label = label;
            this.format = format;
            this.extensionFile = extensionFile;
        }
    }
}
