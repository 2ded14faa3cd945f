/*
 * Palette tool entry that stands for a group of creation tools and shows the group's current
 * entry. A click opens a borderless popup shell at the button with one push button per sub entry.
 * Choosing a sub entry by click or by drag makes it the group's current entry and the active tool;
 * the group's change notification then swaps this part's model and refreshes it. The popup closes
 * when the mouse leaves it, on any key in the palette, on a choice, when a new popup opens, or
 * when another tool becomes active. Sub button images are owned here and disposed with the popup.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.dnd.GraphicalViewerTransfer;
import com.cyderex.commons.mf.ui.palette.FloatingMenuPaletteEntry;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.palette.PaletteListener;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class FloatingMenuToolEntryEditPart extends CustomToolEntryEditPart
		implements KeyListener, FloatingMenuPaletteEntry.CurrentToolEntryListener, PaletteListener {

	/**
	 * Images created for the popup's sub buttons; cleared by disposeImage when the popup is
	 * disposed or replaced.
	 */
	private final Set<Image> images = new HashSet<Image>();

	/**
	 * The popup shown now or last; only one is kept at a time.
	 */
	private Shell lastShell;

	/**
	 * Guards init so the listeners on the palette viewer are added only once.
	 */
	private boolean initDone = false;

	private boolean updateCurrentToolEntry = true;

	private final FloatingMenuPaletteEntry floatingMenuPaletteEntry;

	public FloatingMenuToolEntryEditPart(FloatingMenuPaletteEntry paletteEntry) {
		// The group's current entry is the first model; the listener added next keeps the model in
		// step with later changes.
		super(paletteEntry.getCurrentToolEntry());
		this.floatingMenuPaletteEntry = paletteEntry;
		this.floatingMenuPaletteEntry.addCurrentToolEntryListener(this);
	}

	private FloatingMenuPaletteEntry getFloatingMenuPaletteEntry() {
		return floatingMenuPaletteEntry;
	}

	private void init() {
		// Deferred from the constructor to the first click, when the palette viewer can be
		// reached; later calls return at once.
		if (initDone) {
			return;
		}
		Control paletteViewerControl = getPaletteViewer().getControl();
		paletteViewerControl.addKeyListener(this);
		getPaletteViewer().addPaletteListener(this);
		initDone = true;
	}

	@Override
	public void refresh() {
		// Parts without a root skip refreshing, since currentToolEntryChanged may call this at any
		// time.
		if (getRoot() == null) {
			return;
		}
		super.refresh();
	}
	
	private void disposeLastShell() {

		try {

			if (lastShell != null && !lastShell.isDisposed()) {
				// forceShellClosed acts only on a visible shell, but lastShell is cleared after
				// the call either way.
				forceShellClosed(lastShell);
				lastShell = null;
			}
		} catch (Throwable e1) {
			Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
		}

	}

	private void disposeImage() {
		try {
			for (Image img : images) {
				if (img != null && !img.isDisposed()) {
					img.dispose();
				}
			}
			// Cleared after disposal so the same images are not disposed twice.
			images.clear();
		} catch (Throwable e1) {
			Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void notifyShellClosed(final Clickable button) { 
	}

	private static final void forceShellClosed(Shell shell) {
		try {
			// Null, disposed or hidden shells are left alone. A visible shell is hidden and
			// disposed, and disposal fires the shell's Dispose listener, which frees the sub
			// button images.
			if (shell == null || shell.isDisposed() || !shell.isVisible()) {
				return;
			}
			shell.setVisible(false);
			shell.dispose();
		} catch (Throwable e1) {
			Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	protected void buttonCreationPerformed(final Clickable button) {
		try {
			init();
			// Any earlier popup and its images are released before a new one is built.
			disposeLastShell();

			disposeImage();

			final FloatingMenuPaletteEntry floatingMenuPaletteEntry = getFloatingMenuPaletteEntry();

			// NO_TRIM gives a popup without title bar or border, parented to the active workbench
			// shell.
			final Shell shell = new Shell(Workbenches.getActiveShell(), SWT.NO_TRIM);
			lastShell = shell;
			// The sub button images are released together with the popup.
			shell.addListener(SWT.Dispose, new Listener() {

				@Override
				public void handleEvent(Event event) {
					disposeImage();
				}
			});
			shell.setBackground(ColorConstants.menuBackgroundSelected);
			GridLayout gridLayout = DialogUtils.createSimpleGridLayout();
			gridLayout.marginWidth = 4;
			gridLayout.marginHeight = 4;
			shell.setLayout(gridLayout);

			GridData compositeGridData = new GridData(SWT.FILL, SWT.FILL, true, true);

			final Composite composite = DialogUtils.createComposite(shell, SWT.NONE);
			composite.setLayoutData(compositeGridData);

			List<ToolEntry> toolEntryList = floatingMenuPaletteEntry.getToolEntryList();
			// The grid is sized from the number of sub entries, one button per entry.
			GridLayout compositeGridLayout = DialogUtils.createSimpleGridLayout(toolEntryList.size(), false);
			composite.setLayout(compositeGridLayout);

			for (ToolEntry subToolEntry : toolEntryList) {
				final Button subButton = new Button(composite, SWT.PUSH);
				subButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				configureButton(subButton, subToolEntry, floatingMenuPaletteEntry, shell, button);
			}

			shell.pack();

			// The location is copied so the button's own bounds are not changed. It is then
			// translated to absolute figure coordinates and converted from the viewer control to
			// display coordinates.
			Point buttonLocation = button.getLocation().getCopy();
			button.translateToAbsolute(buttonLocation);
			
			org.eclipse.swt.graphics.Point point = new org.eclipse.swt.graphics.Point(buttonLocation.x, buttonLocation.y);
			point = getPaletteViewer().getControl().toDisplay(point);
			// Clamped so the popup never starts at a negative position, e.g. display point (-3,
			// 10) becomes (0, 10).
			shell.setLocation(Math.max(0,point.x), Math.max(0,point.y));

			shell.addListener(SWT.MouseExit, new Listener() {

				@Override
				public void handleEvent(Event event) {
					try {
						if (shell.isDisposed() || !shell.isVisible()) {
							return;
						}
						Rectangle eventBounds = event.getBounds();
						Rectangle compositeBounds = composite.getBounds();
						// An exit whose position lies within the composite, edges included, keeps
						// the popup open. With composite bounds (4, 4, 100, 30), a point at (50,
						// 20) keeps it and a point at (120, 20) closes it.
						if (eventBounds.x >= compositeBounds.x
								&& eventBounds.x <= (compositeBounds.width + compositeBounds.x)
								&& eventBounds.y >= compositeBounds.y
								&& eventBounds.y <= (compositeBounds.height + compositeBounds.y)) {
							return;
						}
						disposeLastShell();
					} catch (Throwable e1) {
						Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
					}
				}
			});

			Listener closeListener = new Listener() {

				@Override
				public void handleEvent(Event event) {
					try {
						notifyShellClosed(button);
					} catch (Throwable e1) {
						Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
					}
				}
			};

			// Deactivation, hiding and closing are all routed to notifyShellClosed.
			shell.addListener(SWT.Deactivate, closeListener);
			shell.addListener(SWT.Hide, closeListener);
			shell.addListener(SWT.Close, closeListener);

			// Shown only after layout and positioning; the superclass call then activates the
			// group's current entry while the popup stays open.
			shell.setVisible(true);

			// from super
			super.buttonCreationPerformed(button);
		} catch (Throwable e1) {
			Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
		} finally {
			// If building failed or the popup is already gone, no shell owns the images, so they
			// are freed here.
			if (lastShell == null || lastShell.isDisposed()) {
				disposeImage();
			}
		}
	}

	private void configureButton(final Button subButton, final ToolEntry subToolEntry,
			final FloatingMenuPaletteEntry floatingMenuPaletteEntry, final Shell shell, final Clickable button) {
		// Each sub entry must create an MFCreationTool; this instance is the one passed through
		// drag and drop, and whether it unloads when finished is read once here.
		final MFCreationTool tool = (MFCreationTool) subToolEntry.createTool();
		final boolean unloadWhenFinished = tool.unloadWhenFinished2();

		// The tooltip falls back to the label when the description is null or empty.
		subButton.setToolTipText(StringUtils.defaultIfEmpty(subToolEntry.getDescription(), subToolEntry.getLabel()));

		// Each sub entry needs a small icon; the created image is tracked so disposeImage can free
		// it.
		Image img = subToolEntry.getSmallIcon().createImage();
		this.images.add(img);
		subButton.setImage(img);

		DragSource dragSource = new DragSource(subButton, DND.DROP_MOVE);
		dragSource.setTransfer(new Transfer[] { GraphicalViewerTransfer.INSTANCE });
		dragSource.addDragListener(new DragSourceListener() {
			@Override
			public void dragStart(DragSourceEvent event) {
				// The transfer singleton holds the tool for the length of the drag and is cleared
				// in dragFinished.
				GraphicalViewerTransfer.INSTANCE.setCreationTool(tool);
				Workbenches.getActiveShell().setFocus();
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = GraphicalViewerTransfer.INSTANCE.getCreationTool();
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				GraphicalViewerTransfer.INSTANCE.setCreationTool(null);
				// A finished drag also selects the sub entry, then clears the active tool when the
				// tool unloads when finished.
				performSubButton(subToolEntry, button);
				if (unloadWhenFinished) {
					getPaletteViewer().setActiveTool(null);
				}
			}
		});

		subButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				performSubButton(subToolEntry, button);
			}
		});
	}

	private void performSubButton(final ToolEntry subToolEntry, final Clickable button) {
		try {
			// The popup is closed first. When updateCurrentToolEntry is set, the chosen entry
			// becomes the group's current entry, and the main button is then marked selected after
			// the tool is activated.
			disposeLastShell();

			if (updateCurrentToolEntry) {
				this.floatingMenuPaletteEntry.setCurrentToolEntry(subToolEntry);
			}
			getPaletteViewer().setActiveTool(subToolEntry);

			if (updateCurrentToolEntry) {
				button.setSelected(true);
			}
		} catch (Throwable e1) {
			Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Any key pressed or released in the palette control closes the popup.
		forceShellClosed(lastShell);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		forceShellClosed(lastShell);
	}

	@Override
	public void currentToolEntryChanged(ToolEntry oldToolEntry, ToolEntry newToolEntry) {
		// The new entry becomes the model so the main button shows it; refresh does nothing while
		// the part is detached.
		setModel(newToolEntry);
		refresh();
	}

	@Override
	public void activeToolChanged(PaletteViewer palette, ToolEntry tool) {
		// Activating the group's own current entry, as buttonCreationPerformed does, keeps the
		// popup open; any other tool closes it.
		if (this.floatingMenuPaletteEntry.getCurrentToolEntry() != tool) {
			forceShellClosed(lastShell);
		}
	}
}
