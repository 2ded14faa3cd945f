/*
 * Attaches on-demand tool tips to an SWT control. The builder methods set the size, HTML or
 * focusable mode, delay and recreate-on-move behaviour, and apply then registers one listener on
 * the control and on its parent. On hover the listener asks the ToolTipProvider for a subject, a
 * message and a location, and openToolTipShell builds a tool shell holding a Label or a Browser.
 * Open hover tips are kept in the static activeTips set, which every factory shares. stopTips and
 * a per-tip delay thread dispose them. In focusable mode, pressing F2 or activating the tip
 * reopens it in place as a resizable information shell that takes focus and forwards link
 * navigation to the HyperlinkLocationListener.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements a virtual tool tip, whose subject and content are computed on demand by a {@link ToolTipProvider}.
 */
@SuppressWarnings("nls")
public final class VirtualToolTipFactory {
	/**
	 * Seeded from the clock and used only to build the TIP_ID label that the debug output prints.
	 */
	private static final Random RANDOM_GENERATOR = new Random(System.currentTimeMillis());

	/**
	 * The keys below are Shell.setData keys prefixed with the class name; TIP_SUBJECT and
	 * TIP_MESSAGE let a later event compare or reuse what the current tip shows.
	 */
	static final String TIP_ID = VirtualToolTipFactory.class.getSimpleName() + ".TIP_ID";

	static final String TIP_IS_INFORMATION = VirtualToolTipFactory.class.getSimpleName() + ".TIP_IS_INFORMATION";

	static final String TIP_MESSAGE = VirtualToolTipFactory.class.getSimpleName() + ".TIP_MESSAGE";

	static final String TIP_SUBJECT = VirtualToolTipFactory.class.getSimpleName() + ".TIP_SUBJECT";

	/**
	 * Pixel height of the hint strip at the bottom of focusable tips; it is added to the layout's
	 * bottom margin and used again by the paint listener.
	 */
	private static final int BOTTOM_HEIGHT = 18;

	private static final String PRESS_F2 = "Press 'F2' for focus";

	/**
	 * Milliseconds before a hover tip is disposed automatically; focusable mode sets -1, and any
	 * value of 0 or below turns auto-dispose off.
	 */
	private static final int DEFAULT_DELAY = 6000;

	/**
	 * Used when a tip is reopened as an information shell: the new shell starts 7 pixels further
	 * up and left and is 14 pixels wider and taller. For example, old bounds (100,50,600,200)
	 * become (93,43,614,214).
	 */
	private static final int SHELL_BORDER = 7;

	/**
	 * The tool-tip interface
	 */
	public interface ToolTipProvider {
		/**
		 * @param ctrl
		 * @param pt
		 * @return the subject
		 */
		Object getSubject(Control ctrl, Point pt);

		/**
		 * @param subject
		 * @param pt
		 * @return the content to be shown in the tooltip
		 */
		String getToolTip(Object subject, Point pt);

		/**
		 * @param pt
		 * @param subject
		 * @return the location to show the tool-tip
		 */
		Point getShellLocation(Point pt, Object subject);
	}

	/**
	 * Listener for hyperlink located in the tool-tip
	 */
	public interface HyperlinkLocationListener {
		/**
		 * @param location
		 * @return the processing result
		 */
		boolean process(String location);
	}

	/**
	 * The tool-tip interface
	 */
	private final ToolTipProvider toolTipProvider;

	/**
	 * Fixed shell size used only for HTML tips; Label tips keep their packed size.
	 */
	private int witdh = 0;

	private int height = 0;

	private boolean asHTML = false;

	/**
	 * Package-private; when it is non-null, apply turns on focusable mode, and it is read again at
	 * event time when a link is followed.
	 */
	HyperlinkLocationListener hyperlinkLocationListener;

	/**
	 * @param toolTipProvider
	 */
	public VirtualToolTipFactory(ToolTipProvider toolTipProvider) {
		if (toolTipProvider == null) {
			throw new NullPointerException("Missing tooltip provider");
		}
		this.toolTipProvider = toolTipProvider;
	}

	/**
	 * @param witdh
	 * @param height
	 */
	public VirtualToolTipFactory asHTML(int witdh, int height) {
		// The fields are assigned before each check, so a rejected size still leaves asHTML true
		// and the bad value stored.
		this.asHTML = true;
		this.witdh = witdh;
		if (this.witdh <= 0) {
			throw new RuntimeException("Invalid width " + witdh);
		}
		this.height = height;
		if (this.height <= 0) {
			throw new RuntimeException("Invalid height " + height);
		}
		return this;
	}

	/**
	 * @param hyperlinkLocationListener
	 * @param witdh
	 * @param height
	 */
	public VirtualToolTipFactory focusable(HyperlinkLocationListener hyperlinkLocationListener, int witdh, int height) {
		if (hyperlinkLocationListener == null) {
			throw new NullPointerException("Missing hyperlink location listener");
		}
		this.hyperlinkLocationListener = hyperlinkLocationListener;
		// Focusable mode implies HTML at the given size and turns off auto-dispose; a later
		// delay() call has no effect because enabledDelay also requires the tip not to be
		// focusable.
		asHTML(witdh, height);
		delay(-1);
		return this;
	}

	private int delay = DEFAULT_DELAY;

	private boolean stopOnMove;

	/**
	 * @param stopOnMove
	 *            - recreate the tip on every mouse move, even over the same subject
	 */
	public VirtualToolTipFactory stopOnMove(boolean stopOnMove) {
		// When true, every MouseMove or MouseHover closes the tip and the next hover reopens it,
		// even over the same subject.
		this.stopOnMove = stopOnMove;
		return this;
	}

	/**
	 * @param delay
	 *            - delay (in ms)
	 */
	public VirtualToolTipFactory delay(int delay) {
		this.delay = delay;
		return this;
	}

	/**
	 * @param ctrl
	 */
	public void apply(Control ctrl) {
		if (ctrl == null) {
			throw new NullPointerException("Missing tooltip provider");
		}
		// Size, mode, delay and stopOnMove are copied by value here, so later builder calls do not
		// change controls already set up; only the hyperlink listener is read from the factory
		// when an event arrives.
		setVirtualToolTip(ctrl, witdh, height, asHTML, toolTipProvider, this.hyperlinkLocationListener != null, delay, this,
				stopOnMove);
	}

	private static void setVirtualToolTip(final Control ctrl, final int witdh, final int height, final boolean asHTML,
			final ToolTipProvider toolTipProvider, final boolean focusable, final int delay, final VirtualToolTipFactory virtualToolTipFactory,
			final boolean stopOnMove) {
		if (focusable && (witdh <= 0 || height <= 0)) {
			throw new RuntimeException("Invalid empty size: " + witdh + ", " + height);
		}
		// Auto-dispose runs only for non-focusable tips with a positive delay.
		final boolean enabledDelay = delay > 0 && !focusable;

		ctrl.setToolTipText(""); // to enable tooltip

		final Control parentCtrl = ctrl.getParent();

		// Attached to the content control of hover tips only. Moving out of the content disposes
		// the shell directly, without removing it from activeTips.
		final Listener labelListener = new Listener() {
			public void handleEvent(final Event event) {
				final Control eventWidget = (Control) event.widget;
				final Shell tip = eventWidget.getShell();
				switch (event.type) {
				case SWT.MouseExit:
					tip.dispose();
					break;
				}
			}
		};

		// One listener instance serves both ctrl and its parent. Its tip field holds the latest
		// hover tip for this control, and the next event reads the old subject, bounds and message
		// from it.
		final Listener ctrlListener = new Listener() {
			Shell tip = null;

			// Clears this control's reference and then stops every registered tip, including tips
			// from other factories, because activeTips is static.
			private final void _stopTips() {
				tip = null;
				stopTips();
			}

			public void handleEvent(final Event event) {
				doHandleEvent(event);
			}

			final void doHandleEvent(final Event event) {
				// may be ctrl, parentCtrl
				final Control eventWidget = (Control) event.widget;
				// Events from the parent are handled only while ctrl is disabled, as with the
				// disabled label in main.
				if (ctrl.isDisposed() || parentCtrl == eventWidget && ctrl.isEnabled()) {
					return;
				}
				// Converting to display coordinates keeps the point in the same space as the shell
				// bounds it is compared with below.
				final Point pt = eventWidget.toDisplay(event.x, event.y);

				// check subject
				final Object subject = toolTipProvider.getSubject(ctrl, pt);
				Object oldSubject = null;

				// get old-tip data
				Rectangle oldTipBounds = null;
				// Old data comes only from a live, visible tip. Otherwise oldSubject and
				// oldTipBounds stay null, so any subject counts as new and any exit counts as
				// leaving.
				if (tip != null && !tip.isDisposed() && tip.isVisible()) {
					oldSubject = tip.getData(TIP_SUBJECT);
					oldTipBounds = tip.getBounds();
				}

				// message to reopen as information on F2
				String oldMessage = null;

				// process event
				switch (event.type) {
				// Events that break out of this switch reach _stopTips and close the tip, while a
				// return keeps it. A key on a non-focusable tip just closes it. Any key other than
				// F2 leaves oldMessage null, and openToolTipShell then returns null, so the key
				// only closes the tip.
				case SWT.KeyDown:
					if (!focusable) {
						break;
					}
					if (event.keyCode == SWT.F2 && tip != null && !tip.isDisposed() && tip.isVisible()) {
						// An information shell is already open, so F2 is ignored.
						if (Boolean.TRUE.equals(tip.getData(TIP_IS_INFORMATION))) {
							return;
						}
						oldMessage = (String) tip.getData(TIP_MESSAGE);
					}
					break;
				case SWT.MouseMove:
				case SWT.MouseHover:
					// A subject is new unless it is the same object as the old one or equal to it.
					// A null subject after a non-null one counts as new, and two nulls count as
					// the same.
					if (stopOnMove || subject != oldSubject && (subject == null || !subject.equals(oldSubject))) {
						// new subject -> recreate
						break;
					}
					return;
				case SWT.MouseExit:
					// Leaving ctrl into the tip's own bounds keeps it open; leaving anywhere else
					// closes it, because MouseExit never opens a new one.
					if (oldTipBounds == null || !oldTipBounds.contains(pt)) {
						// out-of-tip -> recreate
						break;
					}
					return;
				}

				// always clean older
				_stopTips();

				// processing?
				if (ctrl == null || ctrl.isDisposed()) {
					return;
				}

				// show ?
				switch (event.type) {
				case SWT.KeyDown:
					// Reopening needs the bounds of a visible tip. The new shell is built as an
					// information shell, resizable and not focusable, so its body scrolls, its
					// anchors are kept and it is not added to activeTips.
					if (oldTipBounds != null && !oldTipBounds.isEmpty()) {
						final Shell newInformationShell = openToolTipShell(ctrl, true, toolTipProvider, subject, false, null,
								oldMessage, oldTipBounds.x - SHELL_BORDER, oldTipBounds.y - SHELL_BORDER, oldTipBounds.width
										+ SHELL_BORDER * 2, oldTipBounds.height + SHELL_BORDER * 2, null, true,
								virtualToolTipFactory.hyperlinkLocationListener);
						if (newInformationShell != null) {
							final Listener _listener = new Listener() {
								public void handleEvent(final Event event) {
									disposeTip(newInformationShell);
								}
							};
							// The information shell closes when it loses activation, is minimized
							// or is closed; stopTips does not reach it because it was never
							// registered.
							newInformationShell.addListener(SWT.Deactivate, _listener);

							newInformationShell.addListener(SWT.Iconify, _listener);
							newInformationShell.addListener(SWT.Close, _listener);

							// set
							newInformationShell.setActive();
							// Child 0 is the Browser, the first control that HTML mode creates in
							// the shell.
							newInformationShell.getChildren()[0].forceFocus();

							if (DEBUG) {
								final Object tipId = newInformationShell.getData(TIP_ID);
								System.out.println("Processing tip " + tipId);
								newInformationShell.addDisposeListener(new DisposeListener() {
									public void widgetDisposed(DisposeEvent e) {
										System.out.println("End processing tip " + tipId);
									}
								});
							}
						}
					}
					break;
				// Only a hover opens a tip; a MouseMove over a new subject only closes the old
				// one.
				case SWT.MouseHover: {
					final String msg = toolTipProvider.getToolTip(subject, pt);
					// Turns activation, a click or a hover on the content into a synthetic F2
					// KeyDown on the same event object, so it reuses the reopen path above.
					final Listener activationInformationListener = new Listener() {
						public void handleEvent(final Event event) {
							event.type = SWT.KeyDown;
							event.keyCode = SWT.F2;
							doHandleEvent(event);
						}
					};
					final Point shellLocation = toolTipProvider.getShellLocation(pt, subject);
					tip = openToolTipShell(ctrl, asHTML || focusable, toolTipProvider, subject, focusable,
							activationInformationListener, msg, shellLocation.x, shellLocation.y, witdh, height, labelListener,
							false, virtualToolTipFactory.hyperlinkLocationListener);
					// openToolTipShell returns null for a blank message or when ctrl's shell is
					// not the active window.
					if (tip == null) {
						// no tip
						return;
					}

					// Registration in activeTips happens before the delay thread starts. Without enabledDelay the
					// tip stays registered until stopTips.
					startedAsToolTip(tip);
				}
					break;
				}
			}

			// Registers the tip first, then starts a thread. With enabledDelay the thread sleeps
			// for the delay and then calls stopTip, which disposes the tip only if it is still
			// registered; otherwise the thread ends at once.
			private void startedAsToolTip(final Shell tip) {
				synchronized (activeTips) {
					activeTips.add(tip);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (enabledDelay) {
								Thread.sleep(delay);
							}
						} catch (Throwable e) {
							// If the sleep is interrupted, the error is printed and the finally
							// block still stops the tip.
							e.printStackTrace();
						} finally {
							if (enabledDelay) {
								stopTip(tip);
							}
						}
					}
				}).start();
			}
		};
		// A Dispose, wheel or key event from either widget reaches the listener, and all three of
		// these close the current tip.
		for (final Control ctrl2 : new Control[] { ctrl, parentCtrl }) {
			ctrl2.addListener(SWT.Dispose, ctrlListener);

			ctrl2.addListener(SWT.KeyDown, ctrlListener);

			ctrl2.addListener(SWT.MouseMove, ctrlListener);
			ctrl2.addListener(SWT.MouseHover, ctrlListener);
			ctrl2.addListener(SWT.MouseExit, ctrlListener);
			ctrl2.addListener(SWT.MouseWheel, ctrlListener);
		}
	}

	/**
	 * Builds, positions and shows a tip shell, or returns null without creating one. Hover tips
	 * and information shells share this path; isInformation makes the shell resizable, keeps it
	 * open on mouse exit and skips the activation listener.
	 */
	static final Shell openToolTipShell(final Control ctrl, boolean asHTML, final ToolTipProvider toolTipProvider, final Object subject,
			final boolean focusable, final Listener activationInformationListener, String msg, int x, int y, final int witdh,
			final int height, final Listener labelListener, final boolean isInformation,
			final HyperlinkLocationListener hyperlinkLocationListener) {

		// null msg?
		if (msg == null || (msg.trim().equals(""))) {
			// ignore null tool-tip
			return null;
		}

		final Shell parentCtrlShell = ctrl.getShell();
		final Display display = parentCtrlShell.getDisplay();
		if (display.getActiveShell() != parentCtrlShell) {
			return null;
		}

		// create tip shell
		final Point pt = new Point(x, y);

		// NO_FOCUS keeps a hover tip from taking focus away from ctrl; NO_TRIM drops the frame for
		// focusable tips, whose border the paint listener draws.
		int style = SWT.NO_FOCUS | SWT.TOOL | SWT.ON_TOP;
		if (isInformation) {
			// temp resize-able
			style |= SWT.RESIZE;
		}
		if (focusable) {
			style |= SWT.NO_TRIM;
		}
		final Shell tip = new Shell(parentCtrlShell, style);
		// A random number up to 9999 in upper-case base 36, so for example 1295 becomes "ZZ";
		// information shells get an "_INFORMATION" suffix.
		tip.setData(TIP_ID, Integer.toString(RANDOM_GENERATOR.nextInt(10000), 36).toUpperCase() + (isInformation ? "_INFORMATION" : ""));
		if (isInformation) {
			tip.setData(TIP_IS_INFORMATION, Boolean.TRUE);
		}
		tip.setData(TIP_MESSAGE, msg);
		tip.setData(TIP_SUBJECT, subject);

		Control contentTipControl = null;

		if (asHTML) {
			final GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;

			// A little margin
			layout.marginTop = 1;
			layout.marginLeft = 1;
			layout.marginRight = 1;
			String overflow = null;
			// Focusable hover tips reserve the hint strip plus 1 pixel below the Browser and hide
			// body overflow, while other HTML tips let the body scroll.
			if (focusable) {
				layout.marginBottom = BOTTOM_HEIGHT + 1;
				overflow = "hidden";
			} else {
				layout.marginBottom = 1;
				overflow = "auto";
			}
			tip.setLayout(layout);

			// browser
			contentTipControl = new Browser(tip, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(contentTipControl);
			final Browser browser = (Browser) contentTipControl;

			tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

			final Color bkColor = tip.getBackground();
			final Color fgColor = display.getSystemColor(SWT.COLOR_INFO_FOREGROUND);

			// The page uses the system info colours as CSS rgb values so that it matches the shell
			// background, and msg is placed into the body as markup.
			final StringBuffer html = new StringBuffer();
			html.append("<html><head>\n");
			html.append("<style type=\"text/css\">\n");
			html.append("body {\n");
			html.append("   margin:3px;\n");
			html.append("   overflow:").append(overflow).append(";\n");
			html.append("   background-color:").append("rgb(" + bkColor.getRed() + "," + bkColor.getGreen() + "," + bkColor.getBlue())
					.append("); \n");
			html.append("   color:").append("rgb(" + fgColor.getRed() + "," + fgColor.getGreen() + "," + fgColor.getBlue()).append("); \n");
			html.append("}\n");
			html.append("</style></head>\n");
			html.append("<" + "body>" + msg + "</" + "body></" + "html" + ">");
			if (focusable) {
				// Anchors are stripped from focusable hover tips, so links can only be followed in
				// the reopened information shell.
				removeAnchors(html);
			}
			if (DEBUG) {
				System.out.println(html);
			}
			browser.addLocationListener(new LocationListener() {
				public void changing(LocationEvent event) {
				}

				// Empty and about:blank locations are skipped so that only real navigations reach
				// the listener; its return value is not used.
				public void changed(LocationEvent event) {
					if (hyperlinkLocationListener == null) {
						return;
					}
					String location = event.location;
					if ("".equals(location) || "about:blank".equals(location)) {
						return;
					}
					hyperlinkLocationListener.process(location);
					return;
				}
			});

			browser.setText(html.toString());

		} else {
			final GridLayout layout = new GridLayout();
			layout.marginWidth = 4;
			layout.marginHeight = 1;
			tip.setLayout(layout);

			// label
			contentTipControl = new Label(tip, SWT.NONE);
			((Label) contentTipControl).setText(msg);
		}
		contentTipControl.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// Information shells stay open when the mouse leaves their content.
		if (!isInformation) {
			contentTipControl.addListener(SWT.MouseExit, labelListener);
		}

		// The packed size is what Label tips keep; HTML tips replace it with the fixed size below.
		tip.pack();

		if (asHTML) {
			final Rectangle displayBounds = display.getBounds();
			// auto corrent
			pt.x = Math.min(pt.x, displayBounds.width - witdh);
			pt.y = Math.min(pt.y, displayBounds.height - height);

			// set location attributes
			tip.setBounds(pt.x, pt.y, witdh, height);

			// show focused?
			if (focusable) {
				// Paints the hint strip. With a shell height of 200, rect.height is 199 and the
				// strip starts at y 181. The hint text is right-aligned 3 pixels from the edge and
				// shown only while ctrl or its shell has focus. A dark-grey and a white line
				// separate the strip, and a black rectangle frames the trimless shell.
				tip.addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent e) {
						final Rectangle rect = ((Control) e.widget).getBounds();
						rect.y = 0;
						rect.x = 0;
						rect.width--;
						rect.height--;
						final int y = rect.height - BOTTOM_HEIGHT;

						// draw bckgrnd rectangles...
						e.gc.setForeground(e.gc.getBackground());
						e.gc.fillRectangle(0, y, rect.width, rect.height);

						// draw text
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
						final Point textExtent = e.gc.textExtent(PRESS_F2);

						// hint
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

						// draw line top-down
						e.gc.drawLine(0, y, rect.width, y);
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_WHITE));
						e.gc.drawLine(0, y + 1, rect.width, y + 1);

						// rectangle
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
						e.gc.drawRectangle(rect);
					}
				});
			}
		} else {
			final Rectangle bounds = tip.getDisplay().getBounds();

			// auto corrent
			final int shellWidth = tip.getSize().x;
			final int rightShell = pt.x + shellWidth;
			// Shifts the shell left by any overhang but not below 0. For example, x 1800, a shell
			// width of 200 and a display width of 1920 give an overhang of 80, so x becomes 1720;
			// y is handled the same way.
			pt.x = Math.max(0, pt.x - Math.max(0, rightShell - bounds.width));

			final int shellHeight = tip.getSize().y;
			final int bottomShell = pt.y + shellHeight;
			pt.y = Math.max(0, pt.y - Math.max(0, bottomShell - bounds.height));

			// set location
			tip.setLocation(pt);
		}

		// Only hover tips get the activation listener, so clicking, activating or hovering them
		// leads to an information shell.
		if (!isInformation) {
			if (activationInformationListener != null) {
				tip.addListener(SWT.Activate, activationInformationListener);
				tip.addListener(SWT.MouseDown, activationInformationListener);
				contentTipControl.addListener(SWT.MouseHover, activationInformationListener);
			}
		}
		tip.setVisible(true);
		if (DEBUG) {
			System.out.println("Shown tip " + tip.getData(TIP_ID));
		}
		return tip;
	}

	private static void removeAnchors(final StringBuffer html) {
		// Removes the first opening tag that starts with "<a " up to its next ">", then the first
		// "</a>", and repeats until none are left, keeping the link text, so 'x <a href="u">y</a>'
		// becomes 'x y'. It stops when a tag has no ">" or no closing tag remains.
		final int i0 = html.indexOf("<a ");
		if (i0 < 0) {
			return;
		}
		// check finish
		final int i1 = html.indexOf(">", i0 + 3);
		if (i1 <= i0) {
			return;
		}
		// remove opening
		html.delete(i0, i1 + 1);
		final int i2 = html.indexOf("</a>");
		if (i2 < 0) {
			return;
		}
		// remove closing
		html.delete(i2, i2 + 4);

		removeAnchors(html);
	}

	/**
	 * Active tips
	 */
	final static Set<Shell> activeTips = new HashSet<Shell>();

	/**
	 * Stop a tip managed by this factory.
	 * 
	 * @param tip
	 */
	final static void stopTip(Shell tip) {
		try {
			synchronized (activeTips) {
				// Removing under the lock means only one caller can dispose a given tip. The
				// disposal runs after the lock is released, so syncExec does not wait on the UI
				// thread while the lock is held.
				if (tip == null || !activeTips.remove(tip)) {
					// unmanaged!
					return;
				}
			}

			disposeTip(tip);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the shell through syncExec on its display's thread, because the delay threads call
	 * this method; on the UI thread the runnable runs directly.
	 */
	final static void disposeTip(final Shell tip) {
		if (tip == null || tip.isDisposed()) {
			return;
		}
		tip.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					if (DEBUG) {
						System.out.println("Disposing tip " + tip.getData(TIP_ID));
					}
					tip.dispose();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Stops the active tips, if there is any
	 */
	public final static void stopTips() {
		final Set<Shell> tips;
		synchronized (activeTips) {
			// Works on a copy because stopTip removes entries from the set and takes the same
			// lock.
			tips = new HashSet<Shell>(activeTips);
		}
		for (final Shell tip : tips) {
			stopTip(tip);
		}
	}

	/**
	 * When true, tip creation, processing and disposal are printed to standard output; main turns
	 * it on.
	 */
	static boolean DEBUG = false;

	/**
	 * Testing only
	 * 
	 * @param args
	 */
	public static void main(final String[] args) {
		DEBUG = true;

		// create a test tooltip
		final Display display = new Display();
		final Shell shell = new Shell(display);

		shell.setLayout(new GridLayout());

		final Composite fakeParent = new Composite(shell, SWT.NONE);
		final GridLayout fakeParentLayout = new GridLayout();
		fakeParentLayout.marginWidth = 0;
		fakeParentLayout.marginHeight = 0;
		fakeParent.setLayout(fakeParentLayout);
		fakeParent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		final Label myLabel = new Label(fakeParent, SWT.NONE);
		myLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		myLabel.setEnabled(false);
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			sb.append("item " + i + "\n");
		}
		myLabel.setText(sb.toString());
		new VirtualToolTipFactory(new ToolTipProvider() {

			public String getToolTip(final Object subject, Point pt) {
				final Control label = (Control) subject;
				return (String) label.getData("TOOLTIP_DATA_KEY");
			}

			public Object getSubject(final Control ctrl, Point pt) {
				return ctrl;
			}

			public Point getShellLocation(Point pt, Object subject) {
				return pt;
			}

		}).focusable(new HyperlinkLocationListener() {

			public boolean process(String location) {
				System.out.println("Process:" + location);
				return false;
			}
		}, 600, 200).apply(myLabel);

		String msg = "";
		for (int i = 0; i < 12; i++) {
			msg += "<p style=\"margin:0;\">This is my " + i + " <b>tooltip</b>!</p>";
		}

		// The message is stored after apply, which still works because the provider reads it on
		// each hover.
		myLabel.setData("TOOLTIP_DATA_KEY", msg);

		shell.pack();
		final Rectangle bounds = display.getBounds();
		// Centres the demo shell on the display.
		shell.setLocation(bounds.x + (bounds.width - shell.getSize().x) / 2, bounds.y + (bounds.height - shell.getSize().y) / 2);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
