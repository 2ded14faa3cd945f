/*
 * A two-state image button whose painted image depends on the checked flag. Each button action
 * calls fireToggle, which flips the flag and, if it really changed, notifies the registered toggle
 * listeners. The preferred size is fixed to the size of the blank image. paint draws only the
 * chosen image, using the blank image when that image is null.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class MFToggleButton extends ImageButton {

    private final static Image BLANK_IMG = MFImages.BLANK.get();
    /**
     * Taken from the blank image, so the preferred size ignores the sizes of the checked and
     * unchecked images.
     */
    private final static Dimension BTN_SIZE;
    static {
        Rectangle imgBounds = BLANK_IMG.getBounds();
        BTN_SIZE = new Dimension(imgBounds.width, imgBounds.height);
    }

    private boolean checked = false;
    private Image checkedImage;
    private Image uncheckedImage;
    
    public MFToggleButton() {
        this(null, null, false);
    }

    public MFToggleButton(Image checkedImage, Image uncheckedImage, boolean initialState) {
        // The blank image becomes the ImageFigure contents expected by ImageButton.setImage; the
        // actual look comes from paint.
        super(BLANK_IMG);
        this.checked = initialState;
        setCheckedImage(checkedImage);
        setUncheckedImage(uncheckedImage);
        setBackgroundColor(null);
        // Every button action toggles the state, so the checked flag flips once per click.
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireToggle();
            }
        });
    }

    public void setCheckedImage(Image checkedImage) {
        this.checkedImage = checkedImage;
    }
    
    public Image getCheckedImage() {
        return this.checkedImage;
    }
    
    public void setUncheckedImage(Image uncheckedImage) {
        this.uncheckedImage = uncheckedImage;
    }
    
    public Image getUncheckedImage() {
        return this.uncheckedImage;
    }
    
    /**
     * Compares the old and new state because setChecked can be overridden; listeners hear only of
     * a change that actually happened.
     */
    private void fireToggle() {
        final boolean old = isChecked(); 
        setChecked(!isChecked());
        if (old != isChecked()) {
            notifyStateChanged(isChecked());
        }
    }
    
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        return BTN_SIZE.getCopy();
    }
    
    /**
     * Sets the flag without notifying toggle listeners; only fireToggle notifies them.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    
    public boolean isChecked() {
        return this.checked;
    }
    
    /**
     * Replaces Figure painting entirely, so no background, border or children are drawn; the image
     * goes at the top-left of the bounds. Errors are logged and not rethrown.
     */
    @Override
    public void paint(Graphics graphics) {
        try {
            Image img = computeImage();
            if (img == null) {
                img = BLANK_IMG;
            }
            org.eclipse.draw2d.geometry.Rectangle bounds = getBounds().getCopy();
            graphics.drawImage(img, bounds.x, bounds.y);
        } catch (Throwable t) {
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
        }
    }

    private Image computeImage() {
        if (isChecked()) {
            return this.checkedImage;
        }
        return this.uncheckedImage;
    }
    
    private final List<IToggleStateListener> toggleStateListeners = new ArrayList<IToggleStateListener>();
    
    /**
     * Null and duplicate listeners are ignored, so each listener is registered at most once.
     */
    public final void addToggleStateListener(final IToggleStateListener listener) {
        if ((this.toggleStateListeners == null) || (listener == null) || this.toggleStateListeners.contains(listener)) return;
        this.toggleStateListeners.add(listener);
    }

    public final void removeToggleStateListener(final IToggleStateListener listener) {
        if ((this.toggleStateListeners == null) || (listener == null) || !this.toggleStateListeners.contains(listener)) return;
        this.toggleStateListeners.remove(listener);
    }

    /**
     * Iterates over a copy so that listeners may add or remove listeners while being notified. An
     * exception from one listener is logged and the others are still called.
     */
    protected final void notifyStateChanged(final boolean checked) {
        for (final Iterator<IToggleStateListener> iter = new ArrayList<IToggleStateListener>(this.toggleStateListeners).iterator(); iter.hasNext(); ) {
            final IToggleStateListener listener = iter.next();
            try {
                listener.stateChanged(checked);
            } catch (final Throwable t) {
                Logs.logError(t, MFUIPlugin.getDefault().getBundle());
            }
        }
    }
    
    public static interface IToggleStateListener {
        public void stateChanged(final boolean checked);
    }
    
}
