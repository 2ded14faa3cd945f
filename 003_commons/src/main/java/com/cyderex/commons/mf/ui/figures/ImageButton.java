package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.gef.EditDomain;
import org.eclipse.swt.graphics.Image;

/**
 * A button showing either an image or a text label.<br>
 * The image can be changed using the {@link #setImage(Image) setImage()} method.
 */
public class ImageButton extends Button {

	public ImageButton(final String text) {
		this.setContents(new Label(text));
	}
	
	public ImageButton(final Image img) {
		this.setContents(new ImageFigure(img));
	}
	
	/**
	 * Sets the image shown by the button.
	 * 
	 * @param img
	 *            The image to show.
	 */
	public void setImage(final Image img) {
		// Requires the first child to be an ImageFigure; on a button built from text the cast
		// throws ClassCastException.
		final ImageFigure imgFigure = (ImageFigure)this.getChildren().get(0);
		imgFigure.setImage(img);
	}
	
	@Override
	public boolean hasFocus() {
		// Always reports no focus.
		return false;
	}

	@Override
	protected boolean isMouseEventTarget() {
		EditDomain editDomain = null;
		try { // in order to avoid NPE
			editDomain = MFUIPlugin.getActiveGraphEditor().getEditDomain();
		} catch (final Throwable e) { /* ignore me */ }
		if(editDomain == null) {
			return false;
		}
		if (!(editDomain.getActiveTool() instanceof MFPanningSelectionTool)){
			return false;
		}
		return super.isMouseEventTarget();
	}

	@Override
	public void handleMouseReleased(final MouseEvent event) {
        // Only the left button is handled.
        if (event.button != 1)
            return;
        final ButtonModel model = ((Clickable) event.getSource()).getModel();
        if (!model.isPressed())
            return;
        // Pressed is cleared while still armed, which is when the button model fires its action;
        // disarming first would release without firing.
        model.setPressed(false);
		model.setArmed(false);
	}
}
