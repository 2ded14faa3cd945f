package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.forms.widgets.FormUtil;

/**
 * Widget factory used by the tabbed property view.
 * 
 */
public class TabbedPropertySheetWidgetFactory extends FormToolkit {
	/**
	 * An image hyperlink that toggles between three boolean states.
	 * 
	 */
	public static final class PropertyBoolean3StateHyperlink extends
			ImageHyperlink {
		public enum State {
			/**
			 * The checked state.
			 */
			CHECKED,
			/**
			 * The unchecked state.
			 */
			UNCHECKED,
			/**
			 * The 'indetermined' state.
			 */
			UNKNOWN;
			/**
			 * Swaps CHECKED and UNCHECKED. UNKNOWN has no opposite and returns itself.
			 */
			public State getNegative() {
				if (this == CHECKED) {
					return UNCHECKED;
				} else if (this == UNCHECKED) {
					return CHECKED;
				}
				return this;
			}
		}

		/**
		 * The state for this Hyperlink.
		 */
		private State fState;

		// supports enable and disable
		private Image fImageOk, fImageKo, fImageUnknown, fImageOkDis,
				fImageKoDis, fImageUnknownDis;

		/**
		 * Stays false until the first setEnabled call, so that call always refreshes the image.
		 */
		boolean initEnabledFlag = false;

		boolean lastEnabledFlag = true;

		private Object input;

		/**
		 * Do not create instances of this widget: use
		 * TabbedPropertySheetWidgetFactory.
		 */
		private PropertyBoolean3StateHyperlink(Composite parent, int style,
				Image imageOk, Image imageKo, Image imageUnknown,
				Image imageOkDis, Image imageKoDis, Image imageUnknownDis) {
			super(parent, style);
			fImageOk = imageOk;
			fImageKo = imageKo;
			fImageUnknown = imageUnknown;
			fImageOkDis = imageOkDis;
			fImageKoDis = imageKoDis;
			fImageUnknownDis = imageUnknownDis;

			addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// Toggle behavior.
					if (getState() == State.CHECKED) {
						setState(State.UNCHECKED);
					} else if (getState() == State.UNCHECKED) {
						setState(State.CHECKED);
					} else {
						setState(State.CHECKED);
					}
				}
			});
		}

		/**
		 * Set the new state of the hyperlink.
		 * 
		 * @param state
		 *            the new state
		 */
		public final void setState(State state) {
			// A null state is stored as UNKNOWN, so getState never returns null once setState has
			// run.
			if (state == null) {
				state = State.UNKNOWN;
			}

			// fState is null until the first setState, so setting UNKNOWN on a new link still
			// counts as a change and refreshes the image.
			final State oldState = getState();
			fState = state;
			// Change image only on real image change
			if (oldState != getState()) {
				imageChanged();
			}
		}

		public final State getState() {
			return fState;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// The initEnabledFlag check makes the first call always pick an image, even
			// setEnabled(true) when lastEnabledFlag already starts true. The create methods rely
			// on this, since their final setEnabled(true) is what shows the first image.
			if (enabled != lastEnabledFlag || initEnabledFlag == false) {
				lastEnabledFlag = enabled;
				initEnabledFlag = true;
				imageChanged();
			}
		}

		/**
		 * Depending on the state and the enablement, choose the correct image
		 * and set it into the hyperlink
		 */
		private final void imageChanged() {
			setImage(null);
			Image img;
			// A null state (never set) falls through to the unknown images, like UNKNOWN.
			if (getState() == State.CHECKED)
				img = isEnabled() ? fImageOk : fImageOkDis;
			else if (getState() == State.UNCHECKED)
				img = isEnabled() ? fImageKo : fImageKoDis;
			else
				img = isEnabled() ? fImageUnknown : fImageUnknownDis;
			setImage(img);
			redraw();
		}

		@Override
		protected void handleActivate(Event e) {
			// Activation on a disposed widget is ignored. Any other SWT error is still thrown.
			try {
				super.handleActivate(e);
			} catch (SWTException exc) {
				if (exc.code != SWT.ERROR_WIDGET_DISPOSED) {
					throw exc;
				}
			}
		}

		@Override
		protected void checkWidget() {
			// Lets calls on a disposed link pass silently instead of throwing
			// ERROR_WIDGET_DISPOSED. Other check failures are still thrown.
			try {
				super.checkWidget();
			} catch (SWTException exc) {
				if (exc.code != SWT.ERROR_WIDGET_DISPOSED) {
					throw exc;
				}
			}
		}

		public final Object getCurrentInput() {
			return input;
		}

		/**
		 * Runs the link as if clicked. The input is only visible through getCurrentInput while the
		 * listeners run, and it is null again afterwards.
		 */
		public void run(Object input) {
			this.input = input;
			Event e = new Event();
			// Marks the synthetic event as a button-1 press, as a real mouse activation would.
			e.stateMask = SWT.BUTTON1;
			handleActivate(e);
			this.input = null;
		}

		@Deprecated
		@Override
		public boolean getSelection() {
			// Prints a stack trace on every call to point at the caller, then still returns the
			// base selection.
			new Exception(
					"Deprecated call: use PropertyBoolean3StateHyperlink.State.CHECKED == ((PropertyBoolean3StateHyperlink) ctrl).getState()")
					.printStackTrace();
			return super.getSelection();
		}

	}

	/**
	 * Creates an instance of the factory.
	 */
	public TabbedPropertySheetWidgetFactory() {
		// Display.getCurrent() is null off the UI thread, so the factory must be created on that
		// thread.
		super(Display.getCurrent());
	}

	/**
	 * Creates and returns a new <code>CTabFolder</code>.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style to use
	 * @return a new <code>CTabFolder</code>
	 */
	public CTabFolder createTabFolder(Composite parent, int style) {
		return new CTabFolder(parent, style);
	}

	/**
	 * Creates and returns a new <code>CTabItem</code>.
	 * 
	 * @param tabFolder
	 *            the tab folder that will contain the item
	 * @param style
	 *            the style to use for the item
	 * @return a new <code>CTabItem</code>
	 */
	public CTabItem createTabItem(CTabFolder tabFolder, int style) {
		return new CTabItem(tabFolder, style);
	}

	/**
	 * Creates and returns a new <code>List</code>.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style to use
	 * @return a new <code>List</code>
	 */
	public List createList(Composite parent, int style) {
		return new List(parent, style);
	}

	/**
	 * Creates and returns a new <code>Composite</code>.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style to use
	 * @return a new <code>Composite</code>
	 */
	@Override
	public Composite createComposite(Composite parent, int style) {
		// ORs in the toolkit orientation so composites follow its left-to-right or right-to-left
		// setting.
		Composite c = new Composite(parent, style | super.getOrientation());
		adapt(c);
		paintBordersFor(c);
		return c;
	}

	/**
	 * Creates and returns a new <code>Composite</code>.
	 * 
	 * @param parent
	 *            the parent composite
	 * @return a new <code>Composite</code>
	 */
	public Composite createComposite(Composite parent) {
		return createComposite(parent, SWT.NONE);
	}

	/**
	 * Creates a composite through the base toolkit and gives it the parent's
	 * background.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style
	 * @return a new <code>Composite</code>
	 */
	public Composite createPlainComposite(Composite parent, int style) {
		// Uses the base toolkit creation path and then copies the parent background, so the
		// composite blends into its parent.
		Composite c = super.createComposite(parent, style);
		c.setBackground(parent.getBackground());
		paintBordersFor(c);
		return c;
	}

	/**
	 * Creates and returns a new <code>ScrolledComposite</code>.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style to use
	 * @return a new <code>ScrolledComposite</code>
	 */
	public ScrolledComposite createScrolledComposite(Composite parent, int style) {
		return new ScrolledComposite(parent,
				style);
	}

	/**
	 * Creates and returns a <code>CCombo</code>.
	 * 
	 * @param parent
	 *            the parent control
	 * @param comboStyle
	 *            the style to use
	 * @return a <code>CCombo</code>
	 */
	public CCombo createCCombo(Composite parent, int comboStyle) {
		int oldBorderStyle = getBorderStyle();
		// Clears the border style only while the combo is created and adapted. It is restored
		// before returning, so the caller's setting is unchanged.
		setBorderStyle(SWT.NULL);
		CCombo combo = new CCombo(parent, comboStyle);
		adapt(combo, true, false);
		if (getBorderStyle() == SWT.BORDER) {
			combo.setData("FormWidgetFactory.drawBorder",
					"textBorder");
		}
		setBorderStyle(oldBorderStyle);
		return combo;
	}

	/**
	 * Creates and returns a <code>CCombo</code>.
	 * 
	 * @param parent
	 *            the parent control
	 * @return a <code>CCombo</code>
	 */
	public CCombo createCCombo(Composite parent) {
		return createCCombo(parent, SWT.READ_ONLY | SWT.FLAT);
	}

	public Group createGroup(Composite parent, String text) {
		Group group = new Group(parent, SWT.SHADOW_NONE);
		group.setText(text);
		// Takes the toolkit colors rather than the parent's, unlike createCLabel.
		group.setBackground(getColors().getBackground());
		group.setForeground(getColors().getForeground());
		return group;
	}

	/**
	 * Creates a flat form composite.
	 * 
	 * @param parent
	 *            the parent composite
	 * @return a new <code>Composite</code>
	 */
	public Composite createFlatFormComposite(Composite parent) {
		Composite composite = createComposite(parent);
		FormLayout layout = new FormLayout();
		// Margins of 7 by 4 pixels, with 7 pixels between attached children.
		layout.marginWidth = 7;
		layout.marginHeight = 4;
		layout.spacing = 7;
		composite.setLayout(layout);
		return composite;
	}

	/**
	 * Create a basic <code>CLabel</code>
	 */
	public CLabel createCLabel(Composite parent, String text) {
		return createCLabel(parent, text, SWT.NONE);
	}

	/**
	 * Create a basic <code>CLabel</code>.
	 * 
	 * @param parent
	 *            the parent control
	 * @param text
	 *            the text for the label
	 * @param style
	 *            the style to use
	 * @return a new label
	 */
	public CLabel createCLabel(Composite parent, String text, int style) {
		CLabel label = new CLabel(parent, style);
		label.setBackground(parent.getBackground());
		label.setText(text);
		return label;
	}

	/**
	 * Create a text control.
	 * 
	 * @param parent
	 *            the parent
	 * @param value
	 *            the initial value
	 * @param style
	 *            the style
	 * @return Text
	 */
	@Override
	public Text createText(Composite parent, String value, int style) {
		int oldBorderStyle = getBorderStyle();
		// Clears the border style only for this creation, so the base toolkit makes the text
		// without its border style. The old value is restored right after.
		setBorderStyle(SWT.NULL);
		Text text = super.createText(parent, value, style);
		setBorderStyle(oldBorderStyle);
		VirtualToolTip.setVirtualToolTip(text,new VirtualToolTip.ToolTipProvider() {

			public String getToolTip(Control ctrl, Point pt) {
				Text text = (Text)ctrl;
				// Masked fields (any echo char set) get an empty tooltip, so the hidden content is
				// never shown in the tooltip.
				char echoChar = text.getEchoChar();
				if(echoChar!='\0')
					return "";
				return text.getText();
			}
			
		});
		return text;
	}

	/**
	 * Create a Text widget.
	 * 
	 * @param parent
	 *            the parent
	 * @param value
	 *            the initial value
	 * @return Text
	 */
	@Override
	public Text createText(Composite parent, String value) {
		return super.createText(parent, value);
	}

	/**
	 * Paints the border for the given composite or one of its children.
	 * 
	 * @param composite
	 *            the composite that might need to draw the border
	 */
	public void paintBordersFor(Composite composite) {
		// default implementation does nothing
	}

	/**
	 * Disposes the factory.
	 */
	@Override
	public void dispose() {
		// Only dispose while the colors are still available
		if (getColors() != null) {
			super.dispose();
		}
	}
	
	/**
	 * Creates a link (<code>ImageHyperlink</code>) in the toolkit,
	 * and sets its tool tip text.
	 * @param parent the parent composite
	 * @param tooTipText the tool tip text of the link
	 * @param imageOk the image shown while the link is enabled
	 * @param imageKo the image shown while the link is disabled
	 * @return the new hyperlink.
	 */
    public final ImageHyperlink createImageHyperlink(Composite parent, String tooTipText, Image image, Image disImage, Image imageOk, Image imageKo)
    {
        final PropertyHyperlink editLink = new PropertyHyperlink(parent, Window.getDefaultOrientation(), imageOk, imageKo);
        // Scrolls the form so the link is in view when it gains keyboard focus.
        editLink.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                Widget w = e.widget;
                if (w instanceof Control)
                    FormToolkit.ensureVisible((Control) w);
            }
        });
        editLink.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                Widget w = e.widget;
                // Forwards keys to the form only when no earlier listener cleared doit.
                if( (w instanceof Control) && e.doit )
                	FormUtil.processKey(e.keyCode, (Control)w);
            }
        });
        
        // Registers the link with the toolkit's hyperlink group so it shares the group's hover and
        // color handling.
        getHyperlinkGroup().add(editLink);
        editLink.setToolTipText(tooTipText);
        // Must stay last: with initFlag unset, this call sets the first image.
        editLink.setEnabled(true);
        return editLink;
    }    
    
    /**
     * An image hyperlink that shows currentImageOk while enabled and currentImageKo while
     * disabled.
     */
    public final static class PropertyHyperlink extends ImageHyperlink
    {
    	private Image currentImageOk, currentImageKo;
        				boolean initFlag = false;
        				boolean lastEnabledFlag = true;
                		private Object input;
        
        private PropertyHyperlink(Composite parent, int style, Image imageOk, Image imageKo)
        {
            super(parent, style);
            currentImageOk = imageOk;
            currentImageKo = imageKo;
        }
        
        /**
         * Updates the displayed image at once if the link is in the matching enablement.
         */
        public void setCurrentImageOk(Image currentImageOk)
        {
        	this.currentImageOk = currentImageOk;
            imageChanged();
        }
        
        public void setCurrentImageKo(Image currentImageKo)
        {
        	this.currentImageKo = currentImageKo;
            imageChanged();
        }
        
        public Image getCurrentImageOk(){
        	return currentImageOk;
        }

        public Image getCurrentImageKo(){
        	return currentImageKo;
        }

        @SuppressWarnings("deprecation")
  		@Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Same first-call rule as the three-state link. initFlag forces the first call to pick
            // an image.
            if (enabled != lastEnabledFlag || initFlag == false) {
                lastEnabledFlag = enabled;
                initFlag = true;
                imageChanged();
            }
        }
        
        /**
         * Depending on the enablement, set the matching image into the
         * hyperlink.
         */
        private final void imageChanged() {
        	// Goes by lastEnabledFlag, not isEnabled(), so the image follows the last setEnabled
        	// value. It calls super.setImage to bypass the override below.
        	if(lastEnabledFlag)
                super.setImage(currentImageOk);
        	else
                super.setImage(currentImageKo);
            redraw();
        }

		@Override
		public void setImage(Image image) {
			// Any direct setImage replaces the enabled image. While disabled, the new image is
			// only stored and appears on re-enable.
			currentImageOk = image;
			if(lastEnabledFlag)
				super.setImage(currentImageOk);
		}
		
		@Override
		protected void handleActivate(Event e) {
			try {
				super.handleActivate(e);
			} catch (SWTException exc) {
				if (exc.code != SWT.ERROR_WIDGET_DISPOSED) {
					throw exc;
				}
			}
		}

		@Override
		protected void checkWidget() {
			try {
				super.checkWidget();
			} catch (SWTException exc) {
				if (exc.code != SWT.ERROR_WIDGET_DISPOSED) {
					throw exc;
				}
			}
		}
		
		public final Object getCurrentInput()
		{
			return input;
		}
		
		/**
		 * Runs the link as if clicked with button 1. Listeners read the input through
		 * getCurrentInput, and it is reset to null afterwards.
		 */
		public void run(Object input) {
			this.input = input;
			Event e = new Event();
			e.stateMask = SWT.BUTTON1;
			handleActivate(e);
			this.input = null;
		}
		
    }
    
    /**
     * Creates a 3 states link (<code>PropertyBoolean3StateHyperlink</code>) in the toolkit,
     * and sets its tool tip text.
     * @param parent the parent composite
     * @param tooTipText the tool tip text of the link
     * @return the new hyperlink.
     */
    public final PropertyBoolean3StateHyperlink createBoolean3StateHyperlink(Composite parent, String tooTipText, Image imageOk, Image imageKo, Image imageUnknown, Image imageOkDis, Image imageKoDis, Image imageUnknownDis)
    {
        // All six images are passed in as given. The three disabled ones are shown while the link
        // is disabled.
        final PropertyBoolean3StateHyperlink editLink = new PropertyBoolean3StateHyperlink(parent, Window.getDefaultOrientation(), imageOk, imageKo, imageUnknown, imageOkDis, imageKoDis, imageUnknownDis);
        editLink.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                Widget w = e.widget;
                if (w instanceof Control)
                    FormToolkit.ensureVisible((Control) w);
            }
        });
        editLink.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                Widget w = e.widget;
                if( (w instanceof Control) && e.doit )
                    FormUtil.processKey(e.keyCode, (Control)w);
            }
        });
        
        getHyperlinkGroup().add(editLink);
        editLink.setToolTipText(tooTipText);
        // Must stay last: the first setEnabled call is what sets the initial image.
        editLink.setEnabled(true);
        return editLink;
    }    
    
}
