package com.cyderex.commons.eclipse.ui.fieldassist;

import com.cyderex.commons.eclipse.ui.graphics.CommonImage;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Collection of utility methods for creating {@link ControlDecoration}s
 */
public final class ControlDecorations {
  
  private ControlDecorations() {}

  /**
   * Add to a <code>Text</code> field a decoration containing an error icon and
   * an error message which change dynamically based on the result of the
   * validation obtained by invoking the specified <code>IInputValidator</code>
   * .
   * 
   * @param text
   *          the <code>Text</code> field on which we will apply the decoration
   * @param enablableControl
   *          The control that must be enabled or disabled in according to the string in the text field
   * @param validator
   *          the validator to be invoked on the content of the
   *          <code>Text</code> field text
   */
  public static void addErrorDecoration(final Text text, final @Nullable Control enablableControl, 
                                        final IInputValidator validator) {
    // The decoration starts without an image, so nothing shows until the first edit. The initial
    // text is never validated on its own.
    final ControlDecoration dec = new ControlDecoration(text, SWT.TOP | SWT.LEFT);
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        validate();
      }

      private void validate() {
        String errorMsg = validator.isValid(text.getText());
        update(dec, errorMsg);
        // The optional control is enabled exactly when the validator returns null, that is, when
        // the text is valid.
        if (enablableControl!=null) enablableControl.setEnabled(errorMsg == null);
      }
    });
  }
  
  /**
   * Adds to the <code>Text</code> field specified by <code>field</code> a small 
   * decoration which shows a tooltip containing <code>message</code>. The
   * decoration is shown only when the <code>Text</code> field
   * is focused.
   * 
   * @param field the text field
   * @param message the tooltip message
   */
  public static void addInfoDecoration(Text field, String message) {
    ControlDecoration decoration = new ControlDecoration(field, SWT.TOP | SWT.LEFT);
    // The standard information decoration is looked up by its registry id. It is hidden while the
    // field lacks focus.
    FieldDecoration infoDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration("DEC_INFORMATION");
    decoration.setImage(infoDecoration.getImage());
    decoration.setDescriptionText(message);
    decoration.setShowOnlyOnFocus(true);
  }
  
  /**
   * Adds to the <code>Text</code> field specified by <code>field</code> a small decoration
   * which identifies it as a required field.
   * 
   * @param field the text field
   */
  public static void addMandatoryDecoration(Text field) {
    // Placed at the bottom left, so it does not overlap the top-left error or info decoration on
    // the same field.
    ControlDecoration decoration = new ControlDecoration(field, SWT.BOTTOM | SWT.LEFT);
    FieldDecoration infoDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration("DEC_REQUIRED");
    // No description text is set, so this decoration has no tooltip.
    decoration.setImage(infoDecoration.getImage());
  }

  /**
   * Updates the specified <code>ControlDecoration</code> so that it could
   * display the specified message as an error message.
   * 
   * @param dec
   *          the field decoration
   * @param errorMsg
   *          an error message, or <code>null</code> if desired to disable the
   *          decoration
   */
  public static void update(ControlDecoration dec, String errorMsg) {
    // A null message means valid. Clearing both the text and the image hides the decoration.
    if (errorMsg != null) {
      dec.setDescriptionText(errorMsg);
      dec.setImage(CommonImage.ERROR_OVR.get());
    } else {
      dec.setDescriptionText(null);
      dec.setImage(null);
    }
  }
  
  /**
   * Updates the specified <code>ControlDecoration</code> so that it could display information
   * from the specified <code>IStatus</code> object.
   * 
   * @param dec
   *          the field decoration
   * @param status
   *          the <code>IStatus</code> to be displayed
   */
  public static void update(ControlDecoration dec, IStatus status) {
    // Only ERROR and WARNING severities are shown. Null, OK, INFO and CANCEL all clear the
    // decoration.
    if (status == null) {
      dec.setDescriptionText(null);
      dec.setImage(null);
    } else if (status.getSeverity() == IStatus.ERROR) {
      dec.setDescriptionText(status.getMessage());
      dec.setImage(CommonImage.ERROR_OVR.get());
    } else if (status.getSeverity() == IStatus.WARNING) {
      dec.setDescriptionText(status.getMessage());
      dec.setImage(CommonImage.WARNING_OVR.get());
    } else {
      dec.setDescriptionText(null);
      dec.setImage(null);
    }
  }

}
