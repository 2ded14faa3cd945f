package com.cyderex.commons.eclipse.ui.fieldassist;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Enablable;
import com.cyderex.commons.base.Objects2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Used to ease validation of complex forms using algorithms defined by
 * {@link IInputValidator}s.
 * <p>
 * This class allows to define a number of associations between
 * <code>IInputValidator</code> and <code>Text</code> controls to be used to
 * validate them. It also manages the enabling/disabling of a number of
 * {@link Enablable}s in according to the success or the failure of the
 * validation of all the components, by means of a listener which is invoked
 * internally every time a text in an associated <code>Text</code> control is
 * changed.
 * 
 */
public class ControlValidator {

  /**
   * Texts whose decoration may be updated. In lazy mode a text enters only after its first edit;
   * otherwise every text starts here.
   */
  private Set<Text> modifiedTexts = Sets.newHashSet();

  private ControlValidator(final Builder builder) {
    // The builder's state is copied, so later builder calls do not affect this validator.
    final Map<Text, List<IInputValidator>> textValidators = ImmutableMap.copyOf(builder.textValidators);
    final List<Enablable> enablables = ImmutableList.copyOf(builder.enablables);
    // Each text gets one top-left decoration, created empty. Even when not lazy, nothing shows
    // until some text is edited.
    final Map<Text, ControlDecoration> textDecorations = Maps.newHashMap();
    for (Map.Entry<Text, List<IInputValidator>> entry : textValidators.entrySet()) {
      textDecorations.put(entry.getKey(), new ControlDecoration(entry.getKey(), SWT.TOP | SWT.LEFT));
      if (!builder.lazy) modifiedTexts.add(entry.getKey());
    }
    ModifyListener listener = new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // The edited text becomes eligible for decoration updates from now on.
        modifiedTexts.add(Objects2.as(e.getSource(), Text.class));
        boolean enabled = true;
        // Every text is revalidated on each edit, so the enablables reflect the whole form. An
        // invalid text that was never modified gets no decoration, but it still disables them.
        for (Map.Entry<Text, List<IInputValidator>> entry : textValidators.entrySet()) {
          String msg = applyValidators(entry.getKey(), entry.getValue());
          if (modifiedTexts.contains(entry.getKey())) {
            ControlDecorations.update(textDecorations.get(entry.getKey()), msg);
          }
          if (msg != null) enabled = false;
        }
        // Enablables keep their initial state until the first edit of any text.
        for (Enablable enablable : enablables)
          enablable.setEnabled(enabled);
      }

      private String applyValidators(Text text, List<IInputValidator> validators) {
        // Validators run in the order given, and the first non-null message wins. An empty
        // validator list counts as valid.
        for (IInputValidator validator : validators) {
          String msg = validator.isValid(text.getText());
          if (msg != null) return msg;
        }
        return null;
      }
    };
    for (Text text : textValidators.keySet()) {
      text.addModifyListener(listener);
    }
  }

  /**
   * Used to build a new instance of {@link ControlValidator}
   */
  public static final class Builder {

    private Map<Text, List<IInputValidator>> textValidators = Maps.newHashMap();
    private List<Enablable> enablables = Lists.newArrayList();
    /**
     * Lazy by default: decorations appear only on texts the user has edited.
     */
    private boolean lazy = true;

    /**
     * Associates a <code>Text</code> control with a number of
     * <code>IInputValidator</code>s which will be used to indicate its edit
     * validity in the decoration.
     * 
     * @param text
     *          the <code>Text</code> control
     * @param validators
     *          the <code>IInputValidator</code>s to associate
     */
    public Builder text(Text text, IInputValidator... validators) {
      // Calling this again for the same control replaces its validators instead of adding to them.
      // The copy rejects null validators.
      textValidators.put(text, ImmutableList.copyOf(validators));
      return this;
    }

    /**
     * Adds to this builder an <code>Enablable</code> which will be forced to
     * available/unavailable state in according to the validity returned by the
     * validator(s).
     * 
     * @param enablable
     *          the <code>Enablable</code> element to be managed
     */
    public Builder enablable(Enablable enablable) {
      enablables.add(enablable);
      return this;
    }

    /**
     * Sets whether validators are applied lazily (that is, if they are applied
     * only after the attached <code>Text</code> field has been modified at
     * least once) or not (when the element is added)
     * 
     * @param enabled
     *          <code>true</code> if validators should be applied in lazy mode,
     *          <code>false</code> otherwise (default is <code>true</code>).
     */
    public Builder lazy(boolean enabled) {
      this.lazy = enabled;
      return this;
    }

    /**
     * @return the {@link ControlValidator} built according to the current state
     *         of this builder
     */
    public ControlValidator build() {
      // Modify listeners are attached during construction, so validation works even if the
      // returned instance is not kept.
      return new ControlValidator(this);
    }
  }

}
