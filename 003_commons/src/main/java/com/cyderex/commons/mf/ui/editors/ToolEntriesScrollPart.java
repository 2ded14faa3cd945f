/*
 * Builds a scrolling area whose content is moved by small triangle buttons, and optionally the
 * mouse wheel, instead of scrollbars. createScrolledComposite makes the single ScrollPartControl
 * and has the subclass fill it; createButton makes at most one button per ButtonKey. Every move
 * goes through computeSelection, which treats the negated content location as an offset, steps it
 * by INCREMENT pixels and clamps it to content size minus viewport size. scroll then moves the
 * content and updateButtons enables each button only while a step in its direction would still
 * change the offset. Resizes and min-size changes re-clamp the location through fixLocation.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbenchPart;

public abstract class ToolEntriesScrollPart {

	/**
	 * vertical picks the axis and inc the direction: inc raises the offset, which shifts content
	 * up or left and reveals what lies below or to the right.
	 */
	public static enum ButtonKey {
		TOP(true, false), BOTTOM(true, true), RIGHT(false, true), LEFT(false, false);
		private final boolean vertical;
		private final boolean inc;
		private ButtonKey(boolean vertical, boolean inc) {
			this.vertical = vertical;
			this.inc = inc;
		}
	}

	/*
	 * CONSTANTS
	 */

	private static final int INCREMENT = 8;
	/**
	 * Pixel size hint for each button; the triangle is sized from the actual bounds, not from this
	 * value.
	 */
	private static final int BTN_SIZE = 7;

	/*
	 * FIELDS
	 */

	private ScrolledComposite scrolledComposite;

	/**
	 * Holds at most one button per key; updateButtons and the wheel listener look buttons up here
	 * and skip keys that have none.
	 */
	private final Map<ButtonKey, Control> buttonsMap = new HashMap<ToolEntriesScrollPart.ButtonKey, Control>();

	/**
	 * Created with the part but attached to the scrolled composite only when wheel scrolling is
	 * activated.
	 */
	private final _MouseWheelListener mouseWheelListener = new _MouseWheelListener(this);

	/**
	 * Pass the focus to requested part.
	 */
	public void setFocus() {
		if ( scrolledComposite == null || scrolledComposite.isDisposed() ) {
			return;
		}
		scrolledComposite.setFocus();
	}

	/**
	 * Builds a self-painted composite acting as a button: mouse down sets the checked flag in its
	 * data and mouse up clears it, and disabling clears both the checked and highlighting flags so
	 * it is not left drawn pressed or hovered.
	 */
	private final Control createButton(Composite parent, boolean vertical, boolean inc, String text) {
		final Composite btn = new Composite(parent, SWT.NONE) {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				if ( !enabled ) {
					setData(AbstractGraphToolBarGenericButton.HIGHLIGHTING_BUTTON, false);
					setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED, false);
				}
			}
		};
		AbstractGraphToolBarGenericButton.addHighlightingListener(btn);
		btn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if ( !btn.isEnabled() ) {
					return;
				}
				setAsChecked(btn, true);
			}
		});
		btn.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if ( !btn.isEnabled() ) {
					return;
				}
				setAsChecked(btn, false);
			}
		});
		btn.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Paint failures go to logException instead of escaping the paint listener.
				try {
					doPaintControl(e);
				} catch (Throwable t) {
					logException(t);
				}
			}
			private void doPaintControl(PaintEvent e) {
				final Control ctrl = btn;
				final boolean highlighting = Boolean.TRUE.equals(ctrl.getData(AbstractGraphToolBarGenericButton.HIGHLIGHTING_BUTTON));
				final boolean checked = Boolean.TRUE.equals(ctrl.getData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED));
				GC gc = e.gc;
				org.eclipse.swt.graphics.Rectangle bounds = ctrl.getBounds();
				bounds.x = 0;
				bounds.y = 0;
				// Fill colour precedence: disabled first, then checked, then highlighted, then
				// plain gray.
				if ( !ctrl.isEnabled() ) {
					gc.setBackground(MFGraphEditor.TOP_TOOLBAR_SHADOW_COLOR_1);
				} else {
					if ( checked ) {
						gc.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_1);
					} else {
						if ( highlighting ) {
							gc.setBackground(MFGraphEditor.TOOLBAR_BTN_HIGHLIGHTING_COLOR);
						} else {
							gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
						}
					}
				}
				gc.fillRectangle(bounds);
				// fillPolygon uses the background colour, so this picks the triangle colour: gray
				// when disabled, dark gray when enabled.
				if ( !ctrl.isEnabled() ) {
					gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
					gc.setForeground(gc.getBackground());
				} else {
					gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
					gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
				}
				// triangle pointing in the scroll direction
				int[] path;
				if ( vertical ) {
					// Example for a vertical button 7 high and 20 wide: dim = 4 and indent =
					// (20-8)/2 = 6. The inc triangle is (6,2),(10,6),(14,2), pointing down; the
					// other is (5,5),(10,0),(15,5), pointing up.
					final int dim = bounds.height-3;
					final int indent = (bounds.width - dim*2) / 2;
					if ( inc ) {
						path = new int[]{ indent, 2, indent+dim, 2+dim, indent+dim+dim, 2 };
					} else {
						path = new int[]{ indent-1, 1+dim, indent+dim, 0, indent+1+dim+dim, 1+dim };
					}
				} else {
					// Same geometry with x and y swapped, so inc points right and the other points
					// left.
					final int dim = bounds.width-3;
					final int indent = (bounds.height - dim*2) / 2;
					if ( inc ) {
						path = new int[]{ 2, indent, 2+dim, indent+dim, 2, indent+dim+dim };
					} else {
						path = new int[]{ 1+dim, indent-1, 1, indent+dim, 1+dim, indent+1+dim+dim };
					}
				}
				gc.fillPolygon(path);
			}
		});
		GridDataFactory.swtDefaults().grab(false, false).align(SWT.FILL, SWT.FILL).hint(BTN_SIZE, BTN_SIZE).applyTo(btn);
		return btn;
	}

	/**
	 * Stores the flag read by the paint listener and repaints so the pressed look shows at once.
	 */
	private void setAsChecked(Composite control, boolean checked) {
		try {
			final Composite btn = control;
			btn.setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED, new Boolean(checked));
			btn.redraw();
		} catch (Throwable t) {
			logException(t);
		}
	}

	/**
	 * Clamps the content location to the valid scroll range.
	 */
	private final void fixLocation() {
		// A null direction only clamps, so after a resize or min-size change the content is pulled
		// back into range on both axes.
		scroll(scrolledComposite, true, null);
		scroll(scrolledComposite, false, null);
	}

	/**
	 * Returns the new offset, or null when there is no content or the offset would not change.
	 * Example: viewport 100 high, content 300, location y -196: oldSel 196, inc gives 204, max
	 * 200, so 200 is returned; one more inc gives 208, which clamps back to 200 == oldSel, so null
	 * is returned.
	 */
	private static final Integer computeSelection(ScrolledComposite scrolledComposite, boolean vertical, Boolean inc) {
		final Control content = scrolledComposite.getContent();
		if ( content == null ) {
			return null;
		}
		Point scrollCompSize = scrolledComposite.getSize();
		Point location = content.getLocation();
		Point contentSize = content.getSize();
		int oldSel = -(vertical ? location.y : location.x);
		int sel = oldSel;
		if ( inc != null ) {
			if ( inc ) {
				sel += INCREMENT;
			} else {
				sel -= INCREMENT;
			}
		}
		// When content is smaller than the viewport, max is negative and the clamp yields 0, which
		// pins the content at the origin.
		int max = (vertical ? contentSize.y-scrollCompSize.y : contentSize.x-scrollCompSize.x);
		sel = Math.max(0, Math.min(max, sel));
		// null is read by scroll as nothing to do and by updateButtons as this direction being
		// blocked.
		if ( sel == oldSel ) {
			return null;
		}
		return sel;
	}

	/**
	 *
	 * @param inc If null then the current location is only clamped to the valid range
	 */
	private final void scroll(ScrolledComposite scrolledComposite, boolean vertical, Boolean inc) {
		Integer sel = computeSelection(scrolledComposite, vertical, inc);
		if ( sel == null ) {
			return;
		}
		final Control content = scrolledComposite.getContent();
		Point location = content.getLocation();
		if ( vertical ) {
			content.setLocation(location.x, -sel);
		} else {
			content.setLocation(-sel, location.y);
		}
		// Buttons are re-evaluated after each move, because reaching an end must disable that
		// direction.
		updateButtons();
	}

	/**
	 * Shared entry for button actions and the wheel; errors are logged so they do not escape into
	 * the listener.
	 */
	private final void perform(final ButtonKey key) {
		try {
			scroll(scrolledComposite, key.vertical, key.inc);
		} catch (Throwable t) {
			logException(t);
		}
	}

	/**
	 * Must be used one time per each ButtonKey!
	 *
	 * @param parent
	 * @param key
	 * @return
	 */
	public final Control createButton(Composite parent, final ButtonKey key) {
		if ( key == null ) {
			throw new NullPointerException();
		}
		Control btn = buttonsMap.get(key);
		if ( btn != null ) {
			throw new RuntimeException(new StringBuilder("Button ").append(key.name()).append(" already created").toString());
		}
		btn = createButton(parent, key.vertical, key.inc, key.name().substring(0, 1));
		// The button's action runs through DialogUtils.LoopFire, which calls perform with this
		// key.
		DialogUtils.LoopFire.addListener(btn, new DialogUtils.LoopFire() {
			@Override
			public void run() {
				perform(key);
			}
		});
		this.buttonsMap.put(key, btn);
		return btn;
	}

	/**
	 * Must be used only one time!
	 *
	 * @param parent
	 * @return
	 */
	public final ScrolledComposite createScrolledComposite(Composite parent) {
		if ( scrolledComposite != null ) {
			throw new RuntimeException("ScrolledComposite already created");
		}
		// Overriding setMinSize makes every content-size change refresh the buttons and re-clamp
		// the location; getGraphEditor lets other code reach this part's editor from any control
		// through findScrollPartControl.
		scrolledComposite = new ScrollPartControl(parent, SWT.NONE) {
			@Override
			public void setMinSize(int width, int height) {
				super.setMinSize(width, height);
				updateButtons();
				fixLocation();
			}
			@Override
			public MFGraphEditor getGraphEditor() {
				return ToolEntriesScrollPart.this.getGraphEditor();
			}
		};
		scrolledComposite.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateButtons();
				fixLocation();
			}
		});
		// With both expansions on, ScrolledComposite sizes the content to at least the viewport
		// and the min size, so content only outgrows the viewport when its computed size does.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(scrolledComposite);
		Composite scrolledCompositeContent = new Composite(scrolledComposite, SWT.NONE);
		scrolledCompositeContent.setBackground(scrolledComposite.getBackground());
		scrolledCompositeContent.setFont(scrolledCompositeContent.getParent().getFont());
		// A failing fillContent is logged, and the composite is still set up and returned.
		try {
			fillContent(scrolledComposite, scrolledCompositeContent);
		} catch (Throwable t) {
			logException(t);
		}
		// Only controls present after fillContent get the mouse-enter hook. On enter, focus moves
		// to this composite when the active part is an MFMultiEditor and focus is on an
		// MFFigureCanvas or inside another ScrollPartControl whose graph editor belongs to that
		// same multi editor, unless an MFConnectionCreationTool is active.
		if ( GraphToolBarToolEntryButton.ACTIVATE_SCROLL_ON_MOUSE_WHEEL ) {
			Collection<Control> allControls = getAllControls(scrolledCompositeContent);
			if ( allControls != null ) {
				for (Control control : allControls) {
					control.addMouseTrackListener(new MouseTrackAdapter() {
						@Override
						public void mouseEnter(MouseEvent e) {
							try {
								IWorkbenchPart workbenchPart = Workbenches.getActivePart();
								if ( !(workbenchPart instanceof MFMultiEditor) ) {
									return;
								}
								Control ctrl = e.display.getFocusControl();
								boolean test = (ctrl instanceof MFFigureCanvas);
								if ( !test ) {
									ctrl = findScrollPartControl(ctrl);
									// Focus already inside this composite does not count, so no
									// refocus happens.
									test = (ctrl != null && ctrl != scrolledComposite);
								}
								if ( !test || ctrl == null || ctrl.isDisposed() ) {
									return;
								}
								MFGraphEditor graphEditor = null;
								if ( ctrl instanceof MFFigureCanvas ) {
									graphEditor = ((MFFigureCanvas)ctrl).getGraphicalViewer().getGraphEditor();
								} else if ( ctrl instanceof ScrollPartControl ) {
									graphEditor = ((ScrollPartControl)ctrl).getGraphEditor();
								}
								if ( graphEditor == null ) {
									return;
								}
								if ( workbenchPart != graphEditor.getMultiEditor() ) {
									return;
								}
								MFEditDomain editDomain = graphEditor.getEditDomain();
								if ( !(editDomain.getActiveTool() instanceof MFConnectionCreationTool) ) {
									setFocus();
								}
							} catch (Throwable t) {
								Logs.logError(t, MFUIPlugin.getDefault().getBundle());
							}
						}
					});
				}
			}
			scrolledComposite.addMouseWheelListener(mouseWheelListener);
		}
		// Content is set only after it is filled, so the first computed preferred size already
		// includes the subclass's children.
		scrolledComposite.setContent(scrolledCompositeContent);
		scrolledComposite.setMinSize(scrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Each content resize recomputes the min size, and the overridden setMinSize then
		// refreshes the buttons and re-clamps the location.
		scrolledComposite.getContent().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					scrolledComposite.setMinSize(scrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
				} catch (Throwable t) {
					logException(t);
				}
			}
		});
		return scrolledComposite;
	}

	public static final boolean belongToScrollPartControl(Control ctrl) {
		if ( findScrollPartControl(ctrl) != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Walks up the parent chain and stops at the first ScrollPartControl, or at a null or disposed
	 * control.
	 */
	private static final ScrollPartControl findScrollPartControl(Control ctrl) {
		if ( ctrl == null || ctrl.isDisposed() ) {
			return null;
		}
		if ( ctrl instanceof ScrollPartControl ) {
			return (ScrollPartControl)ctrl;
		}
		return findScrollPartControl(ctrl.getParent());
	}

	/**
	 * <p>
	 * To be implemented.
	 * <p>
	 *
	 * @param scrolledComposite
	 * @param scrolledCompositeContent
	 */
	protected abstract void fillContent(ScrolledComposite scrolledComposite, Composite scrolledCompositeContent);

	/**
	 * <p>
	 * To be implemented.
	 * <p>
	 *
	 * @return
	 */
	protected abstract MFGraphEditor getGraphEditor();

	/**
	 * Vertical buttons can be enabled only while the viewport is shorter than the min height, and
	 * horizontal ones only while it is narrower than the min width. Within that, each button is
	 * enabled exactly when computeSelection says a step its way would move the content.
	 * layout(true, true) then lays out the composite and all its descendants again.
	 */
	private final void updateButtons() {
		try {
			Point size = scrolledComposite.getSize();
			Control topBtn = buttonsMap.get(ButtonKey.TOP);
			if ( topBtn != null ) {
				Integer sel = null;
				if ( size.y < scrolledComposite.getMinHeight() ) {
					sel = computeSelection(scrolledComposite, ButtonKey.TOP.vertical, ButtonKey.TOP.inc);
				}
				topBtn.setEnabled(sel != null);
				topBtn.redraw();
			}
			Control bottomBtn = buttonsMap.get(ButtonKey.BOTTOM);
			if ( bottomBtn != null ) {
				Integer sel = null;
				if ( size.y < scrolledComposite.getMinHeight() ) {
					sel = computeSelection(scrolledComposite, ButtonKey.BOTTOM.vertical, ButtonKey.BOTTOM.inc);
				}
				bottomBtn.setEnabled(sel != null);
				bottomBtn.redraw();
			}
			Control leftBtn = buttonsMap.get(ButtonKey.LEFT);
			if ( leftBtn != null ) {
				Integer sel = null;
				if ( size.x < scrolledComposite.getMinWidth() ) {
					sel = computeSelection(scrolledComposite, ButtonKey.LEFT.vertical, ButtonKey.LEFT.inc);
				}
				leftBtn.setEnabled(sel != null);
				leftBtn.redraw();
			}
			Control rightBtn = buttonsMap.get(ButtonKey.RIGHT);
			if ( rightBtn != null ) {
				Integer sel = null;
				if ( size.x < scrolledComposite.getMinWidth() ) {
					sel = computeSelection(scrolledComposite, ButtonKey.RIGHT.vertical, ButtonKey.RIGHT.inc);
				}
				rightBtn.setEnabled(sel != null);
				rightBtn.redraw();
			}
			scrolledComposite.layout(true, true);
		} catch (Throwable t) {
			logException(t);
		}
	}

	/**
	 * Default handler prints the stack trace; it is protected so subclasses can route errors
	 * elsewhere.
	 */
	protected void logException(Throwable t) {
		t.printStackTrace();
	}

	/**
	 * Recursively collects the composite and all non-disposed descendants; a null or disposed root
	 * gives an empty set, never null.
	 */
	private static Collection<Control> getAllControls(Composite scrolledCompositeContent) {
		Collection<Control> set = new HashSet<Control>();
		if ( scrolledCompositeContent == null || scrolledCompositeContent.isDisposed() ) {
			return set;
		}
		set.add(scrolledCompositeContent);
		for (Control child : scrolledCompositeContent.getChildren()) {
			if ( child == null || child.isDisposed() ) {
				continue;
			}
			set.add(child);
			if ( child instanceof Composite ) {
				set.addAll(getAllControls((Composite)child));
			}
		}
		return set;
	}

	/*
	 * INNER CLASSES
	 */

	private static final class _MouseWheelListener implements MouseWheelListener {

		private final ToolEntriesScrollPart part;

		public _MouseWheelListener(ToolEntriesScrollPart toolEntriesScrollPart) {
			part = toolEntriesScrollPart;
		}

		@Override
		public void mouseScrolled(MouseEvent e) {
			try {
				// Ignored when the cursor is outside the composite's bounds, measured in the
				// composite's own coordinates.
				Rectangle bounds = part.scrolledComposite.getBounds();
				Point pt = part.scrolledComposite.toControl(e.display.getCursorLocation());
				boolean test = (pt.x < 0 || pt.y < 0 || pt.x > bounds.width || pt.y > bounds.height);
				if ( test ) {
					return;
				}
				// Wheel down (negative count) means inc. Keys are tried in declaration order TOP,
				// BOTTOM, RIGHT, LEFT, so the vertical pair wins when present. The first key in
				// that direction with a button is stepped three times, 24 pixels before clamping.
				boolean inc = e.count < 0;
				for (ButtonKey key : ButtonKey.values()) {
					if ( key.inc != inc ) {
						continue;
					}
					Control btn = part.buttonsMap.get(key);
					if ( btn == null ) {
						continue;
					}
					final int count = 3;
					for (int i = 0;i < count;++i) {
						part.perform(key);
					}
					return;
				}
			} catch (Throwable t) {
				Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			}
		}

	}

	/**
	 * Marker type that findScrollPartControl searches for; its private constructor means only code
	 * inside ToolEntriesScrollPart can subclass and create it.
	 */
	public static abstract class ScrollPartControl extends ScrolledComposite {

		private ScrollPartControl(Composite parent, int style) {
			super(parent, style);
		}

		/**
		 * <p>
		 * To be implemented.
		 * <p>
		 *
		 */
		public abstract MFGraphEditor getGraphEditor();

	}

}
