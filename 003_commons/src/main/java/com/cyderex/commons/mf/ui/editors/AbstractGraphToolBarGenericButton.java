/*
 * Self-painted toolbar button built on a transparent SWT Composite. The constructor creates the
 * control, routes non-empty tooltips to a virtual tooltip, installs hover highlighting and a
 * dispose hook, sets the initial enabled state and registers with the editor for editing-state
 * changes. Painting is done by the nested paint listener, which reads flags the button keeps as
 * control data. Disposing the widget runs dispose, which unregisters from the editor.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTip;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class AbstractGraphToolBarGenericButton
		implements
			IMFEditingStateListener {

	/**
	 * Key of a Boolean control-data flag that the hover listener sets and the painter reads; the
	 * value is the class's toString plus a suffix.
	 */
	public final static String HIGHLIGHTING_BUTTON = AbstractGraphToolBarGenericButton.class
			.toString() + ".HIGHLITING_BUTTON";

	public final String buttonId;
	private Control control;
	/**
	 * Background images drawn at (0,0): the first when the button is checked, the second when
	 * neither checked nor hovered.
	 */
	private final Image toolButtonSelectedImage, toolButtonUnselectedImage;
	private MFGraphEditor graphEditor;

	public AbstractGraphToolBarGenericButton(String buttonId, Composite parent,
			Image toolButtonSelectedImage, Image toolButtonUnselectedImage,
			MFGraphEditor graphEditor) {
		this(buttonId, parent, toolButtonSelectedImage,
				toolButtonUnselectedImage, graphEditor, true);
	}

	public AbstractGraphToolBarGenericButton(String buttonId, Composite parent,
			Image toolButtonSelectedImage, Image toolButtonUnselectedImage,
			MFGraphEditor graphEditor, boolean initialiEnabledState) {
		super();
		this.buttonId = buttonId;
		this.graphEditor = graphEditor;
		this.toolButtonSelectedImage = toolButtonSelectedImage;
		this.toolButtonUnselectedImage = toolButtonUnselectedImage;
		// Non-empty tooltip text is stored as control data under the ToolTipProvider key instead
		// of going to the native tooltip. Empty or null text still goes to the native setter.
		this.control = new Composite(parent, DialogUtils.TRANSPARENT_STYLE) {
			@Override
			public void setToolTipText(String newToolTip) {
				if (StringUtils.isEmpty(newToolTip)) {
					super.setToolTipText(newToolTip);
				} else {
					setData(VirtualToolTip.ToolTipProvider.class.getName(), newToolTip);
				}
			}
		};
		VirtualToolTip.setVirtualToolTip(this.control, new VirtualToolTip.ToolTipProvider() {
			@Override
			public String getToolTip(Control control, Point p) {
				// If no text was stored, the provider answers with an empty string rather than
				// null.
				Object toolTip = control
						.getData(VirtualToolTip.ToolTipProvider.class.getName());
				if (toolTip == null) {
					toolTip = "";
				}
				return (String) toolTip;
			}
		});
		this.control.setFont(parent.getFont());
		// Ties cleanup to the widget, so disposing the control unregisters this button from the
		// editor.
		this.control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});

		addHighlightingListener(getControl());
		// The initial state is set before registration; editingStateChanged compares against it
		// and acts only on a change.
		this.control.setEnabled(initialiEnabledState);
		this.graphEditor.addEditingStateListener(this);
	}

	protected final MFGraphEditor getGraphEditor() {
		return this.graphEditor;
	}

	/**
	 * The editor is nulled after removal, so a second call does not unregister again. Afterwards
	 * getControl returns null and isDisposed is true.
	 */
	protected void dispose() {
		if (this.graphEditor != null) {
			this.graphEditor.removeEditingStateListener(this);
			this.graphEditor = null;
		}
		control = null;
	}

	public final boolean isDisposed() {
		// True when either reference has been cleared or the SWT widget itself is disposed.
		return control == null || control.isDisposed() || graphEditor == null;
	}

	public final Control getControl() {
		return this.control;
	}

	protected final void redrawButton() {
		try {
			// Redraws the whole area of the composite two levels above the button, including its
			// children. Any failure, such as a missing parent, is logged and not thrown.
			Composite parent = getControl().getParent().getParent();
			Rectangle bounds = parent.getBounds();
			parent.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
		} catch (Throwable throwable) {
			Logs.logError(throwable, MFUIPlugin.getDefault().getBundle());
		}
	}

	protected static abstract class AbstractGraphToolBarGenericButtonListener
			implements
				PaintListener {
		/**
		 * Errors from the button or from painting are handed to MFGraphEditor.logPaintException,
		 * so a faulty paint does not propagate out of the listener.
		 */
		protected abstract AbstractGraphToolBarGenericButton getButton();

		@Override
		public void paintControl(PaintEvent e) {
			try {
				AbstractGraphToolBarGenericButton btn = getButton();
				doPaintControl(e, btn);
			} catch (Throwable throwable) {
				MFGraphEditor.logPaintException(throwable);
			}
		}

		private static final void doPaintControl(PaintEvent e,
				AbstractGraphToolBarGenericButton btn) {
			Control control = btn.getControl();
			boolean highlighting = Boolean.TRUE
					.equals(control.getData(HIGHLIGHTING_BUTTON));
			boolean checked = Boolean.TRUE
					.equals(control.getData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED));
			GC gc = e.gc;
			Rectangle bounds = control.getBounds();
			// Zeroing the origin puts the rectangle in the control's own coordinates for filling
			// and centering.
			bounds.x = 0;
			bounds.y = 0;
			// Checked wins over hover. A checked button always shows the selected image; a hovered
			// unchecked one is filled with the highlight colour instead of the unselected image.
			if (checked) {
				gc.drawImage(btn.toolButtonSelectedImage, 0, 0);
			} else {
				if (highlighting) {
					gc.setBackground(MFGraphEditor.TOOLBAR_BTN_HIGHLIGHTING_COLOR);
					gc.fillRectangle(bounds);
				} else {
					gc.drawImage(btn.toolButtonUnselectedImage, 0, 0);
				}
			}
			Image img = (Image) control.getData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_IMG);
			if (img != null) {
				final Rectangle imgBounds = img.getBounds();
				// Centres the icon with integer division: a 24x24 button with a 16x16 icon draws
				// it at (4,4), and a width of 25 still gives x = 4.
				gc.drawImage(img, (bounds.width - imgBounds.width) / 2,
						(bounds.height - imgBounds.height) / 2);
			}
			if (!control.isEnabled()) {
				// cover the button with a checkerboard of dots to show it disabled
				gc.setForeground(gc.getBackground());
				// Even rows start at x=0 and odd rows at x=1, stepping by 2. Row 0 gets x=0,2,4…
				// and row 1 gets x=1,3,5…, drawn in the GC's current background colour.
				for (int y = 0; y < bounds.height; y++) {
					for (int x = y % 2; x < bounds.width; x += 2) {
						gc.drawPoint(x, y);
					}
				}
			}
		}

	}

	/**
	 * Static and package-visible, so it can give hover highlighting to any control, not only this
	 * class's.
	 */
	static final void addHighlightingListener(final Control btn) {
		Listener mouseListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					boolean oldFlag = Boolean.TRUE
							.equals(btn.getData(HIGHLIGHTING_BUTTON));
					// Any event other than MouseExit, here MouseEnter, sets the flag. The parent
					// is redrawn only when the flag actually flips.
					boolean newFlag = SWT.MouseExit != event.type;
					if (oldFlag != newFlag) {
						btn.setData(HIGHLIGHTING_BUTTON, newFlag);
						Rectangle bounds = btn.getParent().getBounds();
						btn.getParent().redraw(0, 0, bounds.width, bounds.height,
								true);
					}
				} catch (Throwable throwable) {
					Logs.logError(throwable, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		btn.addListener(SWT.MouseExit, mouseListener);
		btn.addListener(SWT.MouseEnter, mouseListener);
	}

	@Override
	public final void editingStateChanged(final IMFEditingState oldEditingState,
			final IMFEditingState newEditingState) {
		// The new editing state decides enablement for this specific button, and it must not be
		// null. The control is updated and redrawn only if the answer differs from the current
		// state.
		boolean oldEnabled = getControl().isEnabled();
		boolean newEnabled = newEditingState.isEnable(this);
		if (oldEnabled != newEnabled) {
			getControl().setEnabled(newEnabled);
			redrawButton();
		}
	}
}
