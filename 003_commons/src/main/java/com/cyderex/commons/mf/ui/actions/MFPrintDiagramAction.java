/*
 * Prints the diagram of the active graph editor across one or more printer pages. doPrint scales
 * the figure size from display DPI to printer DPI and takes a start offset from the subclass. It
 * then opens a setup dialog that returns the logo, the column and row grid, the offsets and a
 * scale. It trims the figure bounds by the offset and runs a cancellable progress dialog that
 * prints each grid cell as its own print job, on the display thread. postProcessFigure runs in the
 * finally block, so it is also called when the setup dialog is cancelled and preProcessFigure
 * never ran.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.ExportImageDialog;
import com.cyderex.commons.mf.ui.dialogs.MFPrintSetupDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public abstract class MFPrintDiagramAction extends MFPrintAction {

	public MFPrintDiagramAction(IWorkbenchPart part) {
		super(part);
	}

	protected abstract String getPrintSetupDialogHelpId();

	/**
	 * Opens the modal setup dialog with the figure size in printer pixels, the start offset and
	 * the DPI factors. Any close other than OK yields null, which doPrint treats as a cancel.
	 */
	private final MFPrintSetupDialog.MFPrintSetupData getPrintSetupData(Shell shell,
			Printer printer, EditPartViewer editPartViewer, Dimension figureSize, int offsetX,
			int offsetY, float factorX, float factorY) {
		MFPrintSetupDialog printSetupDialog = new MFPrintSetupDialog(shell,
				printer, editPartViewer, figureSize, offsetX, offsetY, factorX, factorY, getPrintSetupDialogHelpId());
		if (printSetupDialog.open() == Window.OK) {
			return printSetupDialog.getResult();
		} else {
			return null;
		}
	}

	@Override
	protected void doPrint(PrinterData printerData) {
		Shell shell = Workbenches.getActiveShell();
		MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
		// With no active graph editor there is nothing to print: an error dialog is shown with an
		// empty Exception and no printer is created.
		if (graphEditor == null) {
			final String eMSG = "Cannot print diagram";
			ExceptionDialog.openException(shell, "Error", eMSG,
					new Exception());
			return;
		}
		EditPartViewer editPartViewer = graphEditor.getGraphicalViewer();
		Pair<IFigure, Display> pair = ExportDiagramImageAction
				.getFigure(graphEditor);
		Display display = pair.second;
		IFigure figure = pair.first;
		Printer printer = null;
		Image logoImage = null;
		try {
			printer = new Printer(printerData);
			Point printerDPI = printer.getDPI();
			Point displayDPI = display.getDPI();
			// Ratio of printer to screen resolution on each axis. For example, a 600 DPI printer
			// and a 96 DPI display give 6.25, so a figure 400 pixels wide is passed to the dialog
			// as 2500 printer pixels.
			float dpiScaleFactorX = printerDPI.x * 1.0F / displayDPI.x;
			float dpiScaleFactorY = printerDPI.y * 1.0F / displayDPI.y;
			// A copy is taken because these bounds are shifted and shrunk below, and the figure's
			// own bounds must stay unchanged.
			Rectangle figureBounds = figure.getBounds().getCopy();
			
			Dimension figureSize = new Dimension((int)(figureBounds.width * dpiScaleFactorX), (int)(figureBounds.height * dpiScaleFactorY));
			org.eclipse.draw2d.geometry.Point figureBoundsOffset = getFigureBoundsOffset();
			// Subclasses may return null for no offset, which is replaced by the origin.
			if (figureBoundsOffset == null) {
				figureBoundsOffset = new org.eclipse.draw2d.geometry.Point(0, 0);
			}
			MFPrintSetupDialog.MFPrintSetupData printSetupData = getPrintSetupData(shell,
					printer, editPartViewer, figureSize, figureBoundsOffset.x, figureBoundsOffset.y, dpiScaleFactorX, dpiScaleFactorY);
			// A null result means the dialog was cancelled; returning here still runs the finally
			// block.
			if (printSetupData == null) {
				return;
			}
			ExportImageDialog.Data data = printSetupData.data;
			logoImage = printSetupData.getLogoImage();
			int columns = printSetupData.getColumns();
			int rows = printSetupData.getRows();
			// The dialog's offsets replace the start values in the same Point, which is later
			// handed to every page.
			figureBoundsOffset.x = printSetupData.getFigureBoundsOffsetX();
			figureBoundsOffset.y = printSetupData.getFigureBoundsOffsetY();
			// preProcessFigure is called only once the user has confirmed the setup, before the
			// bounds are adjusted and printing starts.
			preProcessFigure(figure);
			// Moves the origin by the offset and shrinks the size by the same amount, but never
			// below the offset itself. Example: x 0, width 1000 and offset 300 give x 300, width
			// 700; with width 200 the result is width 300, not -100.
			figureBounds.x += figureBoundsOffset.x;
			figureBounds.width -= figureBoundsOffset.x;
			figureBounds.width = Math.max(figureBounds.width, figureBoundsOffset.x);
			figureBounds.y += figureBoundsOffset.y;
			figureBounds.height -= figureBoundsOffset.y;
			figureBounds.height = Math.max(figureBounds.height, figureBoundsOffset.y);
			
			org.eclipse.swt.graphics.Rectangle printerClipArea = printer
					.getClientArea();
			// The printer's printable client area, as a draw2d Rectangle, is the size of one
			// printed cell.
			Rectangle clipArea = new Rectangle(printerClipArea.x,
					printerClipArea.y, printerClipArea.width,
					printerClipArea.height);
			float scale = printSetupData.getScale();
			String directValue = Integer.valueOf(2).toString();
			if("".equals(directValue))
			{
				MFDebugHelper.printOutRemove();
				return;
			}
			final org.eclipse.draw2d.geometry.Point figureBoundsOffsetCopy = figureBoundsOffset;
			final Image logoImageCopy = logoImage;
			// Scales is built from both DPI factors and the user's scale; the drawing code reads
			// its scaleX and scaleY.
			final Scales scales = new Scales(dpiScaleFactorX, dpiScaleFactorY,
					scale);
			printSplittedDiagramImage(figure, display, figureBounds, clipArea,
					columns, rows, printer, scales, figureBoundsOffsetCopy, logoImageCopy, data);
		} finally {
			// Cleanup runs on every exit, including the cancel return. Failures while disposing
			// the logo image or the printer are only logged or printed, so postProcessFigure is
			// still reached.
			try {
			    if (logoImage != null) {
			        logoImage.dispose();
			        logoImage = null;
			    }
            } catch (Throwable e) {
                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            }
			try {
				if (printer != null) {
					printer.dispose();
				}
			} catch (Throwable e) {
				if (DEBUG_EXCEPTION) {
					e.printStackTrace();
				}
			}
			postProcessFigure(figure);
		}
	}

	protected abstract void postProcessFigure(IFigure figure);

	protected abstract org.eclipse.draw2d.geometry.Point getFigureBoundsOffset();

	protected abstract void preProcessFigure(IFigure figure);

	/**
	 * Runs the page loop in a forked, cancellable progress dialog with one tick per cell, rows
	 * outer and columns inner. Cell (c, r) starts c clip widths and r clip heights past the scaled
	 * figure origin. Example: clip width 4800, c = 2, figure x 300 and scaleX 6.25 give a start x
	 * of 9600 + 1875 = 11475.
	 */
	private static final void printSplittedDiagramImage(final IFigure figure,
			final Display display, final Rectangle figureBounds,
			final Rectangle clipArea, final int columns, final int rows,
			final Printer printer, final Scales scales, final org.eclipse.draw2d.geometry.Point figureBoundsOffset, final Image logoImage, final ExportImageDialog.Data data) {
		try {
			Shell shell = Workbenches.getActiveShell();
			// Holds a failure from the worker thread, which run cannot rethrow as is; it is shown
			// in a dialog once the progress dialog has closed.
			final Throwable[] trs = new Throwable[1];
			final float clipAreaWidth = clipArea.width;
			final float clipAreaHeight = clipArea.height;
			new ProgressMonitorDialog(shell).run(true, true,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							monitor.beginTask("Printing image", rows * columns);
							try {
								long start = System.currentTimeMillis();
								int i = 0;
								for (int r = 0; r < rows; ++r) {
									for (int c = 0; c < columns; ++c) {
										// Cancellation is checked before each cell; cells already
										// sent to the printer stay printed.
										if (monitor.isCanceled()) {
											return;
										}
										int clipAreaX = (int) (clipAreaWidth
												* c + figureBounds.x * scales.scaleX);
										int clipAreaY = (int) (clipAreaHeight
												* r + figureBounds.y * scales.scaleY);
										IProgressMonitor subMonitor = new SubProgressMonitor(
												monitor, 1);
										try {
											// cellInfo carries the cell position in x and y and
											// the grid size in width and height, for the header
											// drawing.
											Rectangle cellInfo = new Rectangle(c, r, columns, rows);
											printDiagramImage(display, figure,
													new Rectangle(clipAreaX,
															clipAreaY,
															(int) clipAreaWidth,
															(int) clipAreaHeight),
													printer, scales, cellInfo, figureBoundsOffset, logoImage, data);
										} finally {
											subMonitor.done();
										}
										++i;
									}
								}
							} catch (Throwable e) {
								// Any failure ends the whole loop, so the remaining cells are
								// skipped.
								trs[0] = e;
							} finally {
								monitor.done();
							}
						}
					});
			if (trs[0] != null) {
				Throwable e = trs[0];
				ExceptionDialog.openException(shell, "Create Image Error",
						e.getMessage(), e);
			}
		} catch (Throwable e) {
			// Failures of the progress dialog itself, such as an interrupted run, are only logged.
			Logs.logError(e, e.getMessage(), MFUIPlugin.getDefault()
					.getBundle());
		}
	}

	/**
	 * Printer and GC calls run on the display thread through syncExec, which blocks the worker
	 * until the page is done. A failure is captured in the array and rethrown on the calling
	 * thread so the loop can stop.
	 */
	protected static final void printDiagramImage(final Display display,
			final IFigure figure, final Rectangle clipArea,
			final Printer printer, final Scales scales, final Rectangle cellInfo, final org.eclipse.draw2d.geometry.Point figureBoundsOffset, final Image logoImage, final ExportImageDialog.Data data)
			throws Throwable {
		final Throwable[] tr = new Throwable[1];
		display.syncExec(new Runnable() {
			public void run() {
				try {
					printImage(figure, clipArea, printer, scales, cellInfo, figureBoundsOffset, logoImage, data);
				} catch (Throwable e) {
					tr[0] = e;
				}
			}
		});
		if (tr[0] != null) {
			throw tr[0];
		}
	}

	/**
	 * Each call opens its own print job holding one page, so a grid of rows by columns becomes
	 * that many separate jobs. If startJob returns false, nothing is printed and no error is
	 * raised. Any failure is rethrown wrapped with a fixed message.
	 */
	private static final void printImage(final IFigure figure,
			Rectangle clip, final Printer printer, final Scales scales, final Rectangle cellInfo, final org.eclipse.draw2d.geometry.Point figureBoundsOffset, final Image logoImage, final ExportImageDialog.Data data) throws Throwable {
		GC gc = null;
		Graphics g = null;
		OutputStream outStream = null;
		try {
			Assert.isNotNull(printer, "Warning: No printer.");
			if (printer.startJob("Printing Diagram")) {
				gc = new GC(printer);
				// If startPage fails, the job is still ended, without a page.
				if (printer.startPage()) {
					drawFigure(gc, figure, clip, scales, cellInfo, logoImage, data);
					printer.endPage();
				}
				gc.dispose();
				printer.endJob();
			}
		} catch (Throwable e) {
			if (DEBUG_EXCEPTION) {
				e.printStackTrace();
			}
			throw new Exception("Unable to print diagram", e);
		} finally {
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
		}
	}

	/**
	 * Draws in two separate passes on one SWTGraphics. The first draws the header at the origin in
	 * scaled space, with the clip size divided back by the scale, e.g. 4800 / 6.25 = 768. The
	 * second draws the figure shifted by minus the cell origin and scaled, so only the part under
	 * this cell lands on the page. Each pass pushes and restores state so its translation and
	 * scale do not carry into the other.
	 */
	public static final void drawFigure(GC gc, IFigure figure, Rectangle clip,
			Scales scales, Rectangle cellInfo, Image logoImage, ExportImageDialog.Data data) {
		Graphics g = null;
		try {
			g = new SWTGraphics(gc);
			g.pushState();
			try {
				Rectangle scaledClip = clip.getCopy();
				scaledClip.y = 0;
				scaledClip.x = 0;
				scaledClip.width = (int) (scaledClip.width / scales.scaleX);
				scaledClip.height = (int) (scaledClip.height / scales.scaleY);
				g.scale(scales.scaleX, scales.scaleY);
				ExportDiagramImageAction.drawHeader(g, scaledClip, cellInfo, new org.eclipse.draw2d.geometry.Point(), logoImage, data);
			} finally {
				g.restoreState();
				g.popState();
			}
			g.pushState();
			try {
				// clip.x and clip.y are in printer pixels, computed in the loop from the scaled
				// figure origin.
				g.translate(-clip.x, -clip.y);
				g.scale(scales.scaleX, scales.scaleY);
				figure.paint(g);
			} finally {
				g.restoreState();
				g.popState();
			}
		} finally {
			try {
				if (g != null) {
					g.dispose();
				}
			} catch (Throwable e) {
				if (DEBUG_EXCEPTION) {
					e.printStackTrace();
				}
			}
		}
	}

}
