/*
 * Shows a label whose height is capped to a number of text lines, with a "More"/"Less" hyperlink
 * to reveal or hide the rest. The inner Controller owns the widgets and the expanded flag. Its
 * resize listener shows the bottom panel, which holds the separator and the hyperlink, only when
 * the wrapped text is taller than the cap; otherwise that panel gets zero height. Activating the
 * hyperlink flips the flag and switches the content panel's height hint between the cap and the
 * natural size. It then lays out the ancestors and nudges the nearest ScrolledComposite so its
 * scroll area follows.
 */
package com.cyderex.commons.eclipse.ui.widgets;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.debug.CommonUIDebug;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Composite to display the {@link Label} with an expand/collapse button.
 */
public final class ExpandedLabel extends Composite {
	/**
	 * Shared by every instance and created once when the class loads; it is the background of the
	 * expand hyperlink.
	 */
	private final static Color EXPAND_BUTTON_BG_COLOR = new Color(null, 236, 241, 247);
	
	private final Label label;
	private final Controller fController;
	/**
	 * Creates a {@link ExpandedLabel}. 
	 * @param parent Swt parent
	 * @param style Swt style
	 * @param labelStyle Swt label style
	 * @param defaultMaxLines max number of line to show
	 */
	public ExpandedLabel(Composite parent, int style, int labelStyle, int defaultMaxLines) {
		super(parent, style);
		// At least two lines are required; a value of 1 or less throws IllegalArgumentException.
		Preconditions.checkArgument(defaultMaxLines>1, "Invalid max lines: "+defaultMaxLines); //$NON-NLS-1$
		
		// Pixel height of defaultMaxLines text rows as reported by Dialogs.charsToPixels. It
		// becomes the Controller's preferred height, i.e. the collapsed cap.
		final int maxHeight = Dialogs.charsToPixels(this, 1, defaultMaxLines).y;
		// The hyperlink is sized to 8 characters by 1 line; its height is also the height the
		// bottom panel takes when shown.
		final Point buttonSizeHint = Dialogs.charsToPixels(this, 8, 1);
		final int expandButtonHeight = buttonSizeHint.y;
		final int expandButtonWidth = buttonSizeHint.x;
		setFont(parent.getFont());
		setBackground(parent.getBackground());
		// Zero spacing and margins let the content panel fill this composite exactly, so the cap
		// is not padded.
		GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).applyTo(this);

		// ----[ label panel ]-------
		// creates a panel: label + ExpandButton
			Composite contentPanel = new Composite(this, SWT.NONE);
			contentPanel.setFont(contentPanel.getParent().getFont());
			contentPanel.setBackground(contentPanel.getParent().getBackground());
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(contentPanel);
	
			// create label, without the SWT.MULTI style bit
				label = new Label(contentPanel, labelStyle & ~SWT.MULTI);
				label.setFont(getFont());
				label.setBackground(getBackground());
				label.setForeground(getForeground());
				// The label grabs both directions so it takes whatever height the content panel's
				// hint leaves.
				GridDataFactory.fillDefaults().grab(true, true).applyTo(label);
				
			//----[ bottom panel ]---------
			// hold expandButton
				Composite bottomPanel = new Composite(contentPanel, SWT.NONE);
				bottomPanel.setFont(bottomPanel.getParent().getFont());
				bottomPanel.setBackground(bottomPanel.getParent().getBackground());
				// Two columns: the separator line on the left and the hyperlink on the right, 2 px
				// apart.
				GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(2, 0).margins(0, 0).applyTo(bottomPanel);
				// Only a horizontal grab here; the resize listener later replaces this layout data
				// with a height hint of 0 or the button height.
				GridDataFactory.fillDefaults().grab(true, false).applyTo(bottomPanel);

				// ---[ line ]---------
				Label separator = new Label(bottomPanel, SWT.SEPARATOR|SWT.HORIZONTAL);
				separator.setBackground(separator.getParent().getBackground());
				// The separator stretches across the free width and sits vertically centred beside
				// the hyperlink.
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).indent(2, 0).applyTo(separator);
				
				// ---[ button ]---------
				Hyperlink expandButton = new HyperlinkBuilder().text("").build(bottomPanel);
				// Turns off underlining after the builder has applied the platform setting, so the
				// link reads as a plain button.
				expandButton.setUnderlined(false);
				expandButton.setForeground(SystemColor.DARK_BLUE.get());
				expandButton.setBackground(EXPAND_BUTTON_BG_COLOR);
				// A fixed hint keeps the hyperlink the same size whether it shows "More" or
				// "Less".
				GridDataFactory.swtDefaults().align(SWT.END, SWT.FILL).grab(false, false).hint(expandButtonWidth,expandButtonHeight).applyTo(expandButton);
				
		// add controller
		fController = new Controller(contentPanel, label, bottomPanel, maxHeight, expandButton, expandButtonHeight);
	}
	
	public void setText(String string) {
		String oldString = label.getText();
		label.setText(string);
		// Unchanged text skips the relayout. New text re-runs the resize check directly; the
		// listener never reads its event, so null is accepted.
		if (string.equals(oldString)) {
			return;
		}
		fController.resizeListener.handleEvent(null);
	}
	
	/**
	 * Holds the label's widgets and the expanded flag. The constructor registers the listeners and
	 * applies the initial collapsed state.
	 */
	static final class Controller {
		/**
		 * False means collapsed and capped at fPreferredHeight; only the hyperlink listener
		 * changes it.
		 */
		boolean expandedState = false;

		/*
		 * Preferred height for widget content.
		 */
		final int fPreferredHeight;
		
		/*
		 * Outer panel containing both label and expand button.
		 */
		private final Composite fContentPanel;
		
		/*
		 * Sized label
		 */
		final Label fLabel;
		
		/*
		 * Button used to collapse/expand label.
		 */
		private final Hyperlink fExpandButton;
		
		/*
		 * Container panel for expandButton.
		 */
		final Composite fBottomPanel;

		/*
		 * Size used by expandButton.
		 */
		final int fExpandButtonHeight;

		/**
		 * Runs on resize of the content panel, the label or the bottom panel, and from setText.
		 */
		private final Listener resizeListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// While expanded, the bottom panel keeps whatever hint it had, so the "Less" link
				// stays visible.
				if (expandedState) {
					return;
				}
				try {
					Point oldSize = fLabel.getSize();
					// Measures the wrapped height at the current width.
					Point newSize = fLabel.computeSize(oldSize.x, SWT.DEFAULT, true);
					// For example, with a 60 px cap, text that wraps to 80 px shows the bottom
					// panel at button height, while 40 px gives a hint of 0 and hides it.
					boolean requiredExtraSpace = newSize.y>fPreferredHeight;
					int buttomPanelHeight = requiredExtraSpace ? fExpandButtonHeight : 0;
					GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, buttomPanelHeight).applyTo(fBottomPanel);
					// layout(true, true) flushes cached sizes of all descendants so the new
					// bottom-panel hint takes effect.
					fBottomPanel.getParent().layout(true, true);
					if (CommonUIDebug.WIDGET.isEnabled()) {
						CommonUIDebug.WIDGET.debug(">>> %s > %s=%s%s for:\n %s", //$NON-NLS-1$
								newSize.y, 
								fPreferredHeight,
								requiredExtraSpace, 
								requiredExtraSpace ? "   Required extra space = "+fBottomPanel.getSize().y+" vs "+buttomPanelHeight : "", //$NON-NLS-1$ //$NON-NLS-2$
								fLabel.getText()
						);
					}
				} catch (Throwable exception) {
					// Any failure is logged to the plugin's log and swallowed, so layout events
					// never propagate an exception.
					Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
				}
					
				
			}
		};
		
		private final HyperlinkAdapter expandButtonListener = new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				
				// The flag flips first, so the size update and the link text both read the new
				// state.
				expandedState = !expandedState;
				try {
					// 1- grow/reduce content panel
					try {
						updateContentPanelSize(true);
					} catch (Throwable exception) {
						Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
					}
				} finally {
					// 2- set expand/fold action
					try {
						updateExpandButtonLabel();
					} catch (Throwable exception) {
						Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
					}
				}
				
			}
		};
		
		/**
		 * Updates expand/collapse button label
		 */
		final void updateExpandButtonLabel() {
			// Shows "More" while collapsed and "Less" while expanded; the leading spaces pad the
			// text inside the fixed-size link.
			fExpandButton.setText("  " + (!expandedState ? "More": "Less")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		final void updateContentPanelSize(boolean updateNearestScrolledComposite) {
			// Collapsed applies the fPreferredHeight hint and clips the label; expanded uses
			// SWT.DEFAULT so the panel takes the label's full height.
			GridDataFactory.fillDefaults().hint(SWT.DEFAULT, expandedState ? SWT.DEFAULT : fPreferredHeight).grab(true, true).applyTo(fContentPanel);
			// Three levels up goes from the content panel to this ExpandedLabel, to its parent,
			// and then to that parent's parent. Laying out there lets the host resize, so the
			// ExpandedLabel's parent must itself have a parent.
			fContentPanel.getParent().getParent().getParent().layout(true, true);
			if (CommonUIDebug.WIDGET.isEnabled()) {
				CommonUIDebug.WIDGET.debug(">>> %s...  for:\n %s", //$NON-NLS-1$
						expandedState ? "EXPANDING" : "COLLAPSING", //$NON-NLS-1$
						fLabel.getText() 
				);
			}
	
			// The constructor passes false, so no scrolled container is touched while the widget
			// is being built.
			if (updateNearestScrolledComposite) {
				// Call scrolledComposite.setBounds() to refresh scrollable
				// element content.
				Composite parent = fContentPanel;
				// Walks up from the content panel to the first ScrolledComposite ancestor,
				// stopping at a null or disposed parent.
				while (parent != null && !parent.isDisposed()) {
					if (parent instanceof ScrolledComposite) {
						final ScrolledComposite nearestScrolledComposite = (ScrolledComposite) parent;
						Rectangle bounds = nearestScrolledComposite.getBounds();
						// Widening by 2 px and then restoring makes two real bounds changes, so
						// the scrolled composite re-lays its content even though its final bounds
						// are unchanged.
						bounds.width += 2;
						nearestScrolledComposite.setBounds(bounds);
						bounds.width -= 2;
						nearestScrolledComposite.setBounds(bounds);
						nearestScrolledComposite.setFocus();
						break;
					}
					parent = parent.getParent();
				}
			}
		}
		
		private Controller(Composite contentPanel, Label label, Composite bottomPanel, int preferredHeight, Hyperlink expandButton, int expandButtonHeight) {
			this.fPreferredHeight = preferredHeight;
			// The cap is checked after assignment but before any listener is added, so a failed
			// check registers nothing.
			Preconditions.checkArgument(preferredHeight>0);
			
			this.fContentPanel = contentPanel;
			
			this.fLabel = label;
			
			this.fBottomPanel = bottomPanel;
			// Registering on all three widgets means any size change, such as a new width that
			// rewraps the text, re-evaluates whether the hyperlink is needed.
			this.fContentPanel.addListener(SWT.Resize, resizeListener);
			this.fLabel.addListener(SWT.Resize, resizeListener);
			this.fBottomPanel.addListener(SWT.Resize, resizeListener);
		
			this.fExpandButton = expandButton;
			this.fExpandButton.addHyperlinkListener(expandButtonListener);
			
			this.fExpandButtonHeight = expandButtonHeight;
			// Initial state: the text reads "More" and the content is capped to the collapsed
			// height.
			updateExpandButtonLabel();
			updateContentPanelSize(false);
		}
	}
}
