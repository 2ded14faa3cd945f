/*
 * Shows hover tooltips for an SWT control in their own on-top tool shells instead of the control's
 * native tooltip. setVirtualToolTip installs one listener on both the control and its parent for
 * Dispose, KeyDown, MouseMove and MouseHover. Each event that is not ignored first closes every
 * open tip; a hover then asks the ToolTipProvider for text and calls openToolTipShell, which shows
 * it as a Label or as an HTML page in a Browser. Hover tips are kept in the shared activeTips set,
 * and a background thread closes each one after the delay when the delay is enabled. For focusable
 * tips, F2 reopens the same message as a resizable information shell that takes focus.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

@Deprecated
public class VirtualToolTip {
	/**
	 * Seeded with the clock; used only to build the TIP_ID labels printed in debug output.
	 */
	private static final Random RANDOM_GENERATOR = new Random(System.currentTimeMillis());
	/**
	 * TIP_ID, TIP_IS_INFORMATION and TIP_MESSAGE are Shell.setData keys; the message is stored so
	 * an F2 press can reopen it in an information shell.
	 */
	final static String TIP_ID = VirtualToolTip.class.getSimpleName() + ".TIP_ID";
	final static String TIP_IS_INFORMATION = VirtualToolTip.class.getSimpleName() + ".TIP_IS_INFORMATION";
	final static String TIP_MESSAGE = VirtualToolTip.class.getSimpleName() + ".TIP_MESSAGE";
	
	/**
	 * Used as the default vertical offset in the short overloads, as the width clipped off HTML
	 * tips by their region, and as the sideways shift when a label tip is pushed up from the
	 * bottom of the monitor.
	 */
	private static final int RIGHT_SCROLLBAR_WIDTH = 16;
	/**
	 * TOP_HEIGHT and BOTTOM_HEIGHT are the top margin and the bottom footer strip of focusable
	 * HTML tips; the footer is where the paint listener draws the F2 hint.
	 */
	private static final int TOP_HEIGHT = 8;
	private static final int BOTTOM_HEIGHT = 16 + 2;
	private static final String PRESS_F2 = "Press 'F2' for focus";
	/**
	 * Milliseconds a non-focusable tip stays open before its delay thread closes it.
	 */
	private static final int DEFAULT_DELAY = 6000;
	/**
	 * An information shell grows by this many pixels on every side of the tip it replaces.
	 */
	private static final int SHELL_BORDER = 7;
	
	/**
	 * Enabled by running with a system property named after the full class name set to "true", in
	 * any case.
	 */
	static boolean DEBUG = "true".equalsIgnoreCase(System.getProperty(VirtualToolTip.class.getName()));
	
	/**
	 * The short overloads pass offsetX 0, offsetY 16, no size, plain text and not focusable;
	 * plain-text tips take their size from pack, so the zero size is not used.
	 */
	public static void setVirtualToolTip(Control ctrl, ToolTipProvider toolTipProvider, int delay) {
		setVirtualToolTip(ctrl, 0, RIGHT_SCROLLBAR_WIDTH, 0,
			0, false, toolTipProvider, false, delay);
	}
	
	public static void setVirtualToolTip(Control ctrl, ToolTipProvider toolTipProvider) {
		setVirtualToolTip(ctrl, 0, RIGHT_SCROLLBAR_WIDTH, 0,
			0, false, toolTipProvider, false, DEFAULT_DELAY);
	}
	
	public static void setVirtualToolTip(Control ctrl, int offsetX, int offsetY, int witdh, int height,
			boolean asHTML, ToolTipProvider toolTipProvider) {
		setVirtualToolTip(ctrl, offsetX, offsetY, witdh, height, asHTML, toolTipProvider, false, DEFAULT_DELAY);
	}

	/**
	 * Shared by the UI thread, which adds tips, and the delay threads, which remove them, hence
	 * the synchronized wrapper.
	 */
	final static Set<Shell> activeTips = Collections.synchronizedSet(new HashSet<Shell>());
	
	public static void setVirtualToolTip(Control ctrl, 
			final int offsetX, final int offsetY, final int witdh, final int height,
			final boolean asHTML, final ToolTipProvider toolTipProvider, final boolean focusable, final int delay) {
		// Focusable tips need a positive size and offsets within [-width, 0] and [-height, 0], so
		// the tip opens under the pointer.
		if (focusable) {
			if (witdh <= 0 || height <= 0) {
				throw new RuntimeException("Invalid empty size: " + witdh + ", " + height);
			}
			if (offsetX > 0 || offsetX < -witdh) {
				throw new RuntimeException("Invalid offset: " + offsetX + "  [-" + witdh + " : 0]");
			}
			if (offsetY > 0 || offsetY < -height) {
				throw new RuntimeException("Invalid offset: " + offsetY + "  [-" + height + " : 0]");
			}
		}
		// The delay is applied only to non-focusable tips with a positive delay; other tips stay
		// open until the next handled event closes all tips.
		final boolean enabledDelay = (delay > 0 && !focusable);
		// Blanks the control's own SWT tooltip text; the tip content comes only from
		// toolTipProvider.
		ctrl.setToolTipText("");
		
		final Control parentCtrl = ctrl.getParent();

		// Attached to the content of hover tips: leaving it disposes that tip's shell directly.
		// The shell stays in activeTips until the next stopTip, which then finds it disposed and
		// only removes it.
		Listener labelListener = new Listener() {
			@Override
			public void handleEvent (Event event) {
				Control label = (Control)event.widget;
				Shell _tip = label.getShell ();
				switch (event.type) {
				case SWT.MouseExit: 
					_tip.dispose (); 
					break;
				}
			}
		};

		// One instance serves both the control and its parent; its tip field holds the last hover
		// tip this listener opened, which the F2 path reads.
		final Listener ctrlListener = new _Listener() {
			Shell tip;

			// Clears the field first, then closes every active tip, including tips opened for
			// other controls.
			private final void _stopTips() {
				tip = null;
				stopTips ();
			}
			
			public void handleEvent(Event event) {
				doHandleEvent(event);
			}

			public Control getControl() {
				return ctrl;
			}
			
			final void doHandleEvent(Event event) {
				final Control eventWidget = (Control) event.widget;
				// Parent events are ignored while the control is enabled, so the parent only
				// stands in for a disabled control, as in main.
				if (ctrl.isDisposed() || parentCtrl == eventWidget && ctrl.isEnabled()) {
					return;
				}
			
				Rectangle oldTipBounds = null;
				String msg = null;
				switch (event.type) {
				case SWT.KeyDown: 					
					// Bounds and message are captured here because _stopTips below disposes the
					// tip they come from.
					if (focusable && event.keyCode == SWT.F2 && tip != null && !tip.isDisposed() && tip.isVisible()) {
						if (Boolean.TRUE.equals(tip.getData(TIP_IS_INFORMATION))) {
							// si e' una info
							return;
						}
						oldTipBounds = tip.getBounds();
						// A focusable HTML tip is clipped by a region, so the region's size rather
						// than the shell's is the visible size.
						Region region = tip.getRegion();
						if (region != null) {
							Rectangle regionBounds = region.getBounds();
							oldTipBounds.width = regionBounds.width;
							oldTipBounds.height = regionBounds.height;
						}
						msg = (String)tip.getData(TIP_MESSAGE);
					}
					break;
				}
				
				// Runs for every handled event type, so a Dispose or a MouseMove only closes the
				// open tips.
				_stopTips();
				if (ctrl != null && !ctrl.isDisposed()) {
					switch (event.type) {
					case SWT.KeyDown: 					
						// An F2 press with no visible focusable tip ends here, after the tips have
						// been closed.
						if (oldTipBounds == null || oldTipBounds.isEmpty()) {
							// if is not valid
							break;
						}
						// Example: a 600x200 tip at (100, 200) has a 584x200 region, giving an
						// information shell at (93, 193) of 598x214.
						final Shell newInformationShell = openToolTipShell(ctrl, true, toolTipProvider, false, null, 
							msg, oldTipBounds.x - SHELL_BORDER, oldTipBounds.y - SHELL_BORDER, oldTipBounds.width + 2 * SHELL_BORDER, oldTipBounds.height + 2 * SHELL_BORDER,
							null, true);
						if (newInformationShell != null) {
							org.eclipse.swt.widgets.Listener _listener = new org.eclipse.swt.widgets.Listener() {
								@Override
								public void handleEvent(Event event) {
									disposeTip(newInformationShell);
								}
							};
							// The information shell is not in activeTips, so stopTips never closes
							// it; these events are what dispose it.
							newInformationShell.addListener(SWT.Deactivate, _listener);
							newInformationShell.addListener(SWT.Iconify, _listener);
							newInformationShell.addListener(SWT.Close, _listener);
							// The first child is the Browser made by openToolTipShell, since
							// information shells are always HTML; focusing it lets the user work
							// inside the text.
							newInformationShell.setActive();
							newInformationShell.getChildren()[0].forceFocus();
							if (DEBUG) {
								final Object tipId = newInformationShell.getData(TIP_ID);
								System.out.println("Processing tip " + tipId);
								newInformationShell.addDisposeListener(new DisposeListener() {
									@Override
									public void widgetDisposed(DisposeEvent e) {
										System.out.println("End processing tip " + tipId);
									}
								});
							}
						}
						break;
					case SWT.MouseHover: 
						// For parent events, ctrl.getBounds() is in the parent's coordinates, the
						// same as event.x and event.y, so hovers outside the control are dropped.
						if (eventWidget == parentCtrl && !ctrl.getBounds().contains(event.x, event.y)) {
							break;
						}
						// toDisplay on the event's own widget turns control or parent coordinates
						// into screen coordinates; the offsets move the tip away from the pointer.
						Point pt = eventWidget.toDisplay(event.x + offsetX, event.y + offsetY);
						msg = toolTipProvider.getToolTip(ctrl, pt);
						
						// Turns activation of the tip or a hover over its content into the F2
						// path; for non-focusable tips the F2 check fails and the event only
						// closes the open tips.
						org.eclipse.swt.widgets.Listener redirectListener = new org.eclipse.swt.widgets.Listener() {
							@Override
							public void handleEvent(Event newEvent) {
								newEvent.type = SWT.KeyDown;
								newEvent.keyCode = SWT.F2;
								doHandleEvent(newEvent);
							}
						};
						// Focusable tips are always HTML, which is the only path that uses width
						// and height.
						tip = openToolTipShell(ctrl, asHTML || focusable, toolTipProvider, focusable, redirectListener, 
							msg, pt.x, pt.y, witdh, height, labelListener, false);
						if (tip != null) {
							startedAsToolTip(tip);
						}
					}
				}
			}

			// One thread per tip: it sleeps for the delay, then stopTip hands disposal to the UI
			// thread. An interrupt is printed and the tip is still stopped; with the delay
			// disabled the thread ends at once and the tip is left open.
			private void startedAsToolTip(final Shell tip) {
				activeTips.add(tip);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (enabledDelay) {
								Thread.sleep(delay);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							if (enabledDelay) {
								stopTip(tip); 
							}
						}
					}
				}).start();
			}
		};

		if (ctrl == parentCtrl) {
			throw new RuntimeException("Invalid controls");
		}
		// Both controls get the same listener for all four event types; addListener replaces one
		// set up by an earlier call.
		for (Control target : new Control[] { ctrl, parentCtrl }) {
			for (int eventType : new int[] { SWT.Dispose, SWT.KeyDown, SWT.MouseMove, SWT.MouseHover }) {
				addListener(target, ctrlListener, eventType);
			}
		}
	}

	/**
	 * Removes any earlier _Listener of the same control for this event type first. Calling setVirtualToolTip again
	 * therefore replaces the old listener rather than adding a second one.
	 */
	private static void addListener(Control ctrl, final Listener ctrlListener, int eventType) {
		Set<Listener> listenersToRemove = new HashSet<>();
		for (Listener l : ctrl.getListeners(eventType)) {
			// Matching is by the control from getControl, so a parent shared by several children
			// keeps one listener per child.
			if (l instanceof _Listener && ctrlListener instanceof _Listener
					&& ((_Listener) l).getControl() == ((_Listener) ctrlListener).getControl()) {
				listenersToRemove.add(l);
			}
		}

		for (Listener l : listenersToRemove) {
			ctrl.removeListener(eventType, l);
		}
		ctrl.addListener(eventType, ctrlListener);
	}

	/**
	 * Returns null and shows nothing when the message is null or blank, or when the control's
	 * shell is not the display's active shell, so background windows never show tips.
	 */
	static final Shell openToolTipShell(final Control ctrl,
			boolean asHTML, ToolTipProvider toolTipProvider, boolean focusable, 
			Listener redirectListener, String msg, int x, int y, int witdh, int height, Listener labelListener,
			boolean isInformation) {
		// resizable is true exactly when focusable is false; focusable tips get NO_TRIM, a region
		// and the painted F2 footer.
		final boolean resizable = !focusable;
		if (msg == null || msg.trim().equals("")) {
			return null;
		}

		final Shell parentCtrlShell = ctrl.getShell ();
		final Display display = parentCtrlShell.getDisplay();
		final Shell activeShell = display.getActiveShell();
		if (activeShell != parentCtrlShell) {
			return null;
		}

		Point pt = new Point(x, y);

		Rectangle currentMonitorBounds = ctrl.getMonitor().getClientArea();

		int style = SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS;
		if (isInformation) {
			style |= SWT.RESIZE;
		}
		if (!resizable) {
			style |= SWT.NO_TRIM;
		}
		
		final Shell tip = new Shell(parentCtrlShell, style);
		// Random base-36 label, suffixed for information shells, used only in debug output.
		tip.setData(TIP_ID, Integer.toString(RANDOM_GENERATOR.nextInt(10000), 36).toUpperCase() + (isInformation ? "_INFORMATION" : ""));
		if (isInformation) {
			tip.setData(TIP_IS_INFORMATION, Boolean.TRUE);
		}
		tip.setData(TIP_MESSAGE, msg);
		
		Control contentTipControl;
		boolean relocateAsHTML;
		if (asHTML) {
			GridLayout layout = new GridLayout ();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			int paddingTop = 0;
			int topHeight = 0;
			int bottomHeight = 0;
			int paddingRight = 0;
			int paddingLeft = 0;
			// Focusable tips reserve 8 pixels on top and 19 below for the painted borders and
			// footer; the others get 1-pixel margins and 6 pixels of body padding instead.
			if (!resizable) {
				topHeight = TOP_HEIGHT;
				bottomHeight = BOTTOM_HEIGHT + 1;
				paddingRight = paddingTop = 0;
				paddingLeft = 1;
				layout.marginTop = topHeight;
				layout.marginRight = paddingRight;				
				layout.marginLeft = paddingLeft;
				layout.marginBottom = bottomHeight;
			} else {
				layout.marginRight = paddingRight = 1;
				layout.marginTop = topHeight = 1;
				layout.marginLeft = paddingLeft = 1;
				layout.marginBottom = bottomHeight = 1;
				
				paddingTop = 6;
			}
			tip.setLayout (layout);
			
			contentTipControl = new Browser (tip, SWT.None);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(contentTipControl);
	
			Browser browser = (Browser)contentTipControl;

			tip.setBackground (display.getSystemColor (SWT.COLOR_INFO_BACKGROUND));
			final Color bkColor = tip.getBackground();
			final Color fgColor = display.getSystemColor(SWT.COLOR_INFO_FOREGROUND);
			// The message goes into the body as markup, so providers return HTML; colors follow
			// the system tooltip colors.
			String html = 
			"<html><head>\n"+
			"<style type=\"text/css\">\n"+
			"body {\n"+
			"   padding-top:" + paddingTop + "px; \n"+
			"   overflow:auto;  \n"+
			"   background-color:rgb(" + bkColor.getRed() + "," + bkColor.getGreen() + "," + bkColor.getBlue() + "); \n"+
			"   color:rgb(" + fgColor.getRed() + "," + fgColor.getGreen() + "," + fgColor.getBlue() + "); \n"+
			"}\n"+
			"</style></head>\n"+
			"<body>" + msg + "</body></html>";
			browser.setText(html);
			relocateAsHTML = true;
		} else {
			GridLayout layout = new GridLayout ();
			layout.marginWidth = 4;
			layout.marginHeight = 1;
			tip.setLayout (layout);
			
			contentTipControl = new Label(tip, SWT.None);
			//Create the label with its content text
			((Label)contentTipControl).setText(msg);
			relocateAsHTML = false;
		}
		contentTipControl.setLayoutData(new GridData (SWT.FILL, SWT.FILL, true, true));
		
		if (!isInformation) {
			contentTipControl.addListener (SWT.MouseExit, labelListener);
		}
		
		// For a label tip the packed size is final; the HTML path below replaces it with the
		// requested size.
		tip.pack();
		
		if (relocateAsHTML) {
			Rectangle displayBounds = display.getBounds();
			// Keeps the tip within the display: with a 1920-pixel-wide display and width 600, an x
			// of 1500 becomes 1320. There is no lower bound.
			pt.x = Math.min(pt.x, displayBounds.width - witdh);
			pt.y = Math.min(pt.y, displayBounds.height - height);
			// resize
			tip.setBounds(pt.x, pt.y, witdh, height);
			if (!resizable) {
				// Clips the shell to its width minus 16, so a 600-pixel tip shows 584 pixels; an
				// information shell later reads this size back.
				final Region region = new Region ();
				Rectangle tipBounds = tip.getBounds();
				tipBounds.y = 0;
				tipBounds.x = 0;
				tipBounds.width = Math.max(tipBounds.width - RIGHT_SCROLLBAR_WIDTH, 0);
				region.add(tipBounds);
				tip.setRegion(region);
				tip.addPaintListener(new PaintListener() {
					@Override
					public void paintControl(PaintEvent e) {
						Rectangle rect = ((Control)e.widget).getBounds();
						rect.y = 0;
						rect.x = 0;
						rect.width -= RIGHT_SCROLLBAR_WIDTH;
						rect.width--;
						rect.height--;
						
						// With a 200-pixel shell, rect.height is 199 and the footer line is drawn
						// at y 181; the F2 hint appears only while the control or its shell has
						// focus.
						int y = rect.height - BOTTOM_HEIGHT;
						// erase old text
						e.gc.setForeground(e.gc.getBackground());
						e.gc.fillRectangle(0, y, rect.width, rect.height);
						
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
						Point textExtent = e.gc.textExtent(PRESS_F2);
						boolean f2IsEnable = false;
						if (ctrl != null && !ctrl.isDisposed() && ctrl.isFocusControl()) {
							f2IsEnable = true;
						}
						if (parentCtrlShell != null && !parentCtrlShell.isDisposed() && parentCtrlShell.isFocusControl()) {
							f2IsEnable = true;
						}
						if (f2IsEnable) {
							e.gc.drawText(PRESS_F2, rect.width - textExtent.x - 3, y + (BOTTOM_HEIGHT - textExtent.y) / 2 + 1, true);
						}
						e.gc.drawLine(0, y, rect.width, y);
						
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_WHITE));
						e.gc.drawLine(0, y + 1, rect.width, y + 1);
						
						// right border
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
						e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
						e.gc.fillGradientRectangle(rect.width, 0, 1, TOP_HEIGHT, true);
						
						// top border
						int k = rect.height - TOP_HEIGHT;
						e.gc.drawLine(0, 0, rect.width, 0);
						e.gc.fillGradientRectangle(0, 0, 1, k, true);
						
						// bottom border
						e.gc.setForeground(e.gc.getBackground());
						e.gc.drawLine(0, k, 0, rect.height);
						e.gc.drawLine(0, rect.height, rect.width, rect.height);
					}
				});
				// A Region holds an OS resource, so it is released together with the shell.
				tip.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						if (region != null && !region.isDisposed()) {
							region.dispose();
						}							
					}
				});
			}
		} else {
			if (DEBUG) {
				Logs.logWarning("pt=" + pt);
				Logs.logWarning("CurrentMonitorBounds=" + currentMonitorBounds);
				Logs.logWarning("PrimaryMonitorBounds=" + display.getPrimaryMonitor().getBounds());
				Logs.logWarning("DisplayBounds=" + display.getBounds());
				Logs.logWarning("TipSize=" + tip.getSize());
			}
			
			// Label tips stay within the current monitor's client area. Example: area 1920x1040 at
			// (0, 0), tip 200x30, point (1710, 1030): maxY is 1010, so x moves 16 right to 1726,
			// which passes maxX 1720, so it goes 218 left to 1508, and y is clamped to 1010.
			Rectangle s = tip.getBounds();
			
			int x2 = pt.x;
			int y2 = pt.y;

			// keep the tip inside the current monitor
			int minX = currentMonitorBounds.x;
			int maxX = currentMonitorBounds.x + currentMonitorBounds.width - s.width;
			int minY = currentMonitorBounds.y;
			int maxY = currentMonitorBounds.y + currentMonitorBounds.height - s.height;
			
			y2 = Math.max (y2, minY);
			if (y2 > maxY) {
				x2 += RIGHT_SCROLLBAR_WIDTH;
				if (x2 > maxX) {
					x2 -= (s.width + RIGHT_SCROLLBAR_WIDTH + 2);
				}
			}
			y2 = Math.min (y2, maxY);
			x2 = Math.min (Math.max (x2, minX), maxX);
			pt.x = x2;
			pt.y = y2;
			tip.setLocation(pt);
		}
		
		// Only hover tips get the redirect; information shells are closed by the listeners set up
		// in the F2 path.
		if (!isInformation) {
			if (redirectListener != null) {
				tip.addListener (SWT.Activate, redirectListener);
				contentTipControl.addListener (SWT.MouseHover, redirectListener);
			}
		}
		tip.setVisible(true);
		if (DEBUG) {
			System.out.println("Shown tip " + tip.getData(TIP_ID));
			Logs.logWarning("TipBounds=" + tip.getBounds());
		}
			
		return tip;
	}

	/**
	 * May run on the UI thread or a delay thread; tips no longer in activeTips are skipped, and
	 * any error is printed, not thrown.
	 */
	final static void stopTip(final Shell tip) {
		try {
			if (tip == null) {
				return;
			}
			if (!activeTips.contains(tip)) {
				// already stopped
				return;
			}
			disposeTip(tip);
			activeTips.remove(tip);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	final static void disposeTip(final Shell tip) {
		if (tip == null) {
			return;
		}
		if (tip.isDisposed()) {
			// already stopped
			return;
		}
		final Display tipDisplay = tip.getDisplay();
		// syncExec runs the disposal on the UI thread and blocks the calling delay thread until it
		// is done.
		tipDisplay.syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					if (DEBUG) {
						System.out.println("Disposing tip " + tip.getData(TIP_ID));
					}
					tip.dispose();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	public static final void stopTips() {
		Set<Shell> tips;
		synchronized (activeTips) {
			// The copy is taken under the set's lock, since iterating a synchronized set needs it
			// and stopTip removes entries while looping.
			tips = new HashSet<>(activeTips);
		}
		for (Shell tip : tips) {
			stopTip(tip);
		}
	}

	
	/**
	 * Receives the control and the screen point with offsets applied; a null or blank result shows
	 * no tip.
	 */
	public interface ToolTipProvider {
		public String getToolTip(Control ctrl, Point pt);
	}

	// marks the listeners installed by setVirtualToolTip, so they can be replaced
	interface _Listener extends Listener {
		Control getControl();
	}

	/**
	 * Demo: a disabled label whose hovers arrive through its parent, with a focusable 600x200 HTML
	 * tip and delay -1, so the tip never closes on its own. The provider reads the text at hover
	 * time, so setting it after setVirtualToolTip works.
	 */
	public static void main(String[] args) {
		DEBUG = true;
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new GridLayout());
		Composite fakeParent = new Composite(shell, SWT.NONE);
		GridLayout fakeParentLayout = new GridLayout();
		fakeParentLayout.marginWidth = 0; 
		fakeParentLayout.marginHeight = 0;
		fakeParent.setLayout(fakeParentLayout);
		fakeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label myLabel = new Label(fakeParent, SWT.NONE);
		myLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		myLabel.setEnabled(false);
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < 20; i++) {
	    	sb.append("item ").append(i).append("\n");
	    }
		myLabel.setText(sb.toString());

		setVirtualToolTip(myLabel, 0, 0, 600, 200, true, new ToolTipProvider() {
			@Override
			public String getToolTip(Control ctrl, Point pt) {
				return (String)ctrl.getData("TOOLTIP_DATA_KEY");
			}
		}, true, -1);
	    String msg = "";
	    for (int i = 0; i < 12; i++) {
	    	msg += "<p style=\"margin:0;\">This is my " + i + " <b>tooltip</b>!</p>";
	    }
	    myLabel.setData("TOOLTIP_DATA_KEY", msg);

	    shell.pack();
	    Rectangle bounds = display.getBounds();
	    shell.setLocation(bounds.x + (bounds.width - shell.getSize().x) / 2, bounds.y
	        + (bounds.height - shell.getSize().y) / 2);
	    shell.open();
	    while (!shell.isDisposed()) {
	      if (!display.readAndDispatch()) {
	        display.sleep();
	      }
	    }
	    display.dispose();
	  }
}
