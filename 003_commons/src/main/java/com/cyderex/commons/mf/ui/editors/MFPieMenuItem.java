/*
 * Builds one entry of a popup pie menu in the graph editor. Each item holds a data model (a
 * palette tool entry or a Runnable), an image and an optional shape region, and createControl
 * turns it into a borderless shell holding a small self-painted button. Clicking or dragging that
 * button either activates the tool in the editor's edit domain or runs the Runnable, and the
 * previous menu shell (lastShell) is hidden and disposed. Subclasses decide through isAvailableFor
 * whether the item applies to a given edit part. OpenPropertyAction is a Runnable that gets its
 * element set before running and drops it afterwards.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public abstract class MFPieMenuItem {
	/**
	 * Composite that draws itself: a background fill, the image centred in a left column
	 * buttonSize.x pixels wide, and an optional label to the right of that column with a grey
	 * shadow.
	 */
	static final class MFPieMenuItemControl extends Composite {
		private static long cnt = 0;
		/**
		 * Each instance takes the next value of the shared static counter, and toString appends it
		 * so individual controls can be told apart in logs.
		 */
		private final long debugId = cnt++;

		Image img;

		String label;

		/**
		 * Pixel height of one text row, used to centre the label vertically.
		 */
		final int CHAR_HEIGHT = DialogUtils.convertHeightInCharsToPixels(this, 1);

		public MFPieMenuItemControl(final Shell parentShell, final Point buttonSize) {
			super(parentShell, SWT.NONE);
			addPaintListener(new PaintListener() {

				@Override
				public void paintControl(final PaintEvent e) {
					// Any failure while painting goes to the editor's paint-exception logger
					// instead of leaving the SWT paint event.
					try {
						doPaintControl(e);
					} catch (Throwable e2) {
						MFGraphEditor.logPaintException(e2);
					}
				}

				private void doPaintControl(final PaintEvent e) {
					final GC gc = e.gc;

					// getBounds is in parent coordinates, so x and y are reset to paint in local
					// coordinates. Width and height are each grown by one pixel before the fill.
					final Rectangle bounds = getBounds();
					bounds.x = 0;
					bounds.y = 0;
					++bounds.width;
					++bounds.height;

					gc.setBackground(parentShell.getBackground());
					gc.fillRectangle(bounds);

					if (img != null) {
						final Rectangle imgBounds = img.getBounds();
						// The image is centred horizontally within the button width, not the whole
						// control, and vertically within the full height. For example, a 16-pixel
						// button with a 12-pixel image draws at x = 2.
						gc.drawImage(img, (buttonSize.x - imgBounds.width) / 2, (bounds.height - imgBounds.height) / 2);
					}

					if (!Strings.isNullOrEmpty(label)) {
						gc.setFont(FontHelper.GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT);
						// The label starts just right of the image column. With a height of 17 and
						// CHAR_HEIGHT of 13, y = 2.
						final Point pt = new Point(buttonSize.x, (bounds.height - CHAR_HEIGHT) / 2);
						gc.setForeground(e.display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
						// The shadow is drawn first, one pixel right and two down, then the black
						// text is drawn transparently on top of it.
						gc.drawText(label, pt.x + 1, pt.y + 2);
						gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
						gc.drawText(label, pt.x, pt.y, true);
					}
				}

			});
		}

		final void setImage(final Image img) {
			this.img = img;
		}

		final void setText(final String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return super.toString() + ".debugId=" + debugId;
		}

	}

	public static final int CONTROL_GAP = 1;

	/**
	 * Width and height hints, in pixels, for every pie menu button.
	 */
	public static final Point CONTROL_SIZE = new Point(16, 16);

	/**
	 * A Runnable whose work needs an element. Callers set it with setElement before run, and run
	 * always clears it afterwards.
	 */
	public static abstract class OpenPropertyAction implements Runnable {
		private IMFElement element;

		public void setElement(IMFElement element) {
			this.element = element;
		}

		@Override
		public final void run() {
			// If setElement was not called, execute receives null. reset runs only when execute
			// returns normally.
			execute(element);
			reset();

		}

		protected abstract void execute(IMFElement element);

		public void reset() {
			setElement(null);
		}
	}

	/**
	 * The runtime type of this object selects the button's behaviour in createControl: a creation
	 * entry starts on drag, a connection entry on mouse down, and a Runnable is run on mouse down.
	 */
	final Object dataModel;
	final Image img;
	final Region region;

	MFPieMenuItem(final Object dataModel, final Image img, final Region region) {
		this.dataModel = dataModel;
		this.img = img;
		this.region = region;
	}

	/**
	 * Only OpenPropertyAction models hold state that needs clearing; other models are left
	 * untouched.
	 */
	protected final void dispose() {
		if (dataModel instanceof OpenPropertyAction) {
			((OpenPropertyAction) dataModel).reset();
		}
	}

	abstract boolean isAvailableFor(MFGraphEditor graphEditor, GraphicalEditPart editPart);

	/**
	 * The new shell gets the same parent as lastShell, so lastShell must not be null here even
	 * though the runner checks it later. The returned shell is packed to the button size and
	 * clipped to region when one is given.
	 */
	final Shell createControl(final MFGraphEditor graphEditor, final Shell lastShell, final GraphicalEditPart editPart) {
		final Shell shell = new Shell((Shell) lastShell.getParent(), SWT.NO_TRIM);
		shell.setLayout(DialogUtils.createSimpleGridLayout());

		final GridData subButtonGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		subButtonGridData.widthHint = CONTROL_SIZE.x;
		subButtonGridData.heightHint = CONTROL_SIZE.y;
		final MFPieMenuItemControl subButton = new MFPieMenuItemControl(shell, new Point(subButtonGridData.widthHint,
				subButtonGridData.heightHint));
		subButton.setLayoutData(subButtonGridData);

		final GraphToolBarToolEntryButton.ISubToolEntryRunner subToolEntryRunner = new GraphToolBarToolEntryButton.ISubToolEntryRunner() {

			@Override
			public void disposeLastShell() {
				// Errors while closing the old shell are logged rather than thrown, so the action
				// that triggered the close still runs.
				try {
					if (lastShell != null) {
						if (!lastShell.isDisposed()) {
							lastShell.setVisible(false);
							lastShell.dispose();
						}
					}
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}

			@Override
			public final void performSubButton(final ToolEntry subToolEntry) {
				try {
					// The menu closes first. If the editor has no viewer yet, nothing else
					// happens.
					disposeLastShell();

					final MFScrollingGraphicalViewer graphicalViewer = graphEditor.getGraphicalViewer();
					if (graphicalViewer == null) {
						return;
					}

					final Tool tool = subToolEntry.createTool();
					final MFEditDomain editDomain = (MFEditDomain) graphicalViewer.getEditDomain();
					editDomain.setActiveTool(tool);
					// Focus moves to the canvas so the newly active tool receives the following
					// mouse and key events.
					graphicalViewer.getControl().setFocus();

					final Object model = editPart.getModel();

					// For a connection tool on a model element, the connection is started at that
					// element in code. The tool is then marked as started programmatically, with
					// an add cursor.
					if (tool instanceof MFConnectionCreationTool && model instanceof IMFElement) {
						final MFConnectionCreationTool connectionCreationTool = (MFConnectionCreationTool) tool;
						connectionCreationTool.setDefaultCursor(SharedCursors.CURSOR_TREE_ADD);
						AbstractConnectionAction.moveAndClick(connectionCreationTool, (IMFElement) model, null, editDomain,
								graphicalViewer);
						connectionCreationTool.enableStartedProgrammatically(true);
					}
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}
		};

		// Any key pressed or released on the button closes the previous menu shell.
		subButton.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(final KeyEvent e) {
				subToolEntryRunner.disposeLastShell();
			}

			@Override
			public void keyPressed(final KeyEvent e) {
				subToolEntryRunner.disposeLastShell();
			}
		});

		subButton.setImage(img);

		if (dataModel instanceof ToolEntry) {
			// The tooltip falls back to the entry's label when its description is null or empty.
			subButton.setToolTipText(StringUtils.defaultIfEmpty(((ToolEntry) dataModel).getDescription(),
					((ToolEntry) dataModel).getLabel()));

			if (dataModel instanceof MFCreationToolEntry) {
				new GraphToolBarToolEntryButton.MFCreationToolDragSourceListener(graphEditor) {

					@Override
					protected void perform(final ToolEntry subToolEntry, final Object event) {
						subToolEntryRunner.performSubButton(subToolEntry);
					}

					@Override
					protected ToolEntry getToolEntry() {
						return (ToolEntry) MFPieMenuItem.this.dataModel;
					}

				}.addDragListener(subButton);
			} else if (dataModel instanceof MFConnectionCreationToolEntry) {
				subButton.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseDown(MouseEvent e) {
						subToolEntryRunner.performSubButton((ToolEntry) dataModel);
					}
				});
			}
		} else if (dataModel instanceof Runnable) {
			// The previous shell is closed in finally, so the menu goes away even when the
			// Runnable throws; the error is logged.
			subButton.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					try {
						((Runnable) dataModel).run();
					} catch (final Throwable e1) {
						Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
					} finally {
						subToolEntryRunner.disposeLastShell();
					}
				}
			});
		}

		shell.pack();

		// The region, when present, gives the shell its non-rectangular shape after packing.
		if (region != null) {
			shell.setRegion(region);
		}

		return shell;
	}

}
