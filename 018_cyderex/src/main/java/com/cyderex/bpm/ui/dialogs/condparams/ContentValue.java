/*
 * Holds the value chosen for one condition parameter: a Type, an ordered list of EnumValues, and
 * an error message recomputed whenever they change. setValue is the only mutator; when the type or
 * the content differs, it stores the new state, validates it against the descriptor's available
 * enum values, and notifies listeners. reset feeds setValue the descriptor's value type and
 * default. getType throws until setValue has stored a non-null type, so equals and evaluate rely
 * on that first call.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class ContentValue {

    public interface IContentValueListener {
        void contentValueChanged(Object source);
    }

    public enum Type {
        FREE(true), BOOLEAN(true), PARAMETER_CASE_VALUE(false), PROPERTY_CASE_VALUE(false);

        private final boolean isSingle;

        private Type(boolean isSingle) {
            this.isSingle = isSingle;
        }

        public boolean isSingle() {
            return isSingle;
        }
    }

    private final ConditionParameterModel conditionParameterModel;

    private Type type;

    private final List<EnumValue> content = new ArrayList<EnumValue>();

    private String errorMsg;

    /**
     * Becomes true the first time setValue stores a type.
     */
    private boolean initialized;

    public ContentValue(final ConditionParameterModel conditionParameterModel) {
        this.conditionParameterModel = conditionParameterModel;

    }

    @Override
    public String toString() {
        return new StringBuilder(ContentValue.class.getSimpleName()).append(" ").append(type).append("  ")
                        .append(content).append("     ").append(errorMsg).toString();
    }

    /**
     * The clone shares the model and copies the content list, but it starts with no listeners.
     */
    public final ContentValue getClone() {
        ContentValue clone = new ContentValue(conditionParameterModel);
        clone.type = type;
        clone.content.clear();
        clone.content.addAll(content);
        clone.errorMsg = errorMsg;
        clone.initialized = initialized;
        return clone;
    }

    public final Type getType() {
        if (!initialized) {
            throw new RuntimeException("Not initialized");
        }
        return type;
    }

    public final void setValue(final Type type, List<EnumValue> contentValues) {
        boolean changed = false;
        if (this.type != type) {
            Assert.isNotNull(type);
            this.type = type;
            initialized = true;
            changed = true;
        }
        // A null list is treated as empty, so the content is cleared.
        if (contentValues == null) {
            contentValues = new ArrayList<EnumValue>();
        }
        // List equality is element-wise and ordered, so a reordering counts as a change.
        if (!content.equals(contentValues)) {
            content.clear();
            content.addAll(contentValues);
            changed = true;
        }
        // Validation and notification happen only on a real change, so repeating the same value
        // fires nothing.
        if (changed) {
            evaluate();
            notifyContentValueChanged(this);
        }

    }

    public final List<EnumValue> getContent() {
        // Returns a read-only copy, so callers cannot alter the stored content.
        return Collections.unmodifiableList(new ArrayList<EnumValue>(content));
    }

    public final String getText() {
        List<String> labels = new ArrayList<String>();
        for (EnumValue ev : content) {
            labels.add(ev.label);
        }
        // Labels are joined by single spaces, for example "A B"; empty content gives "".
        return StringUtils.join(labels, " ");
    }

    @Override
    public final int hashCode() {
        // The hash is a constant, so it agrees with equals even though equality depends on mutable
        // state.
        return ContentValue.class.getName().hashCode();
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof ContentValue)) {
            return false;
        }
        ContentValue other = (ContentValue) obj;

        // getType is called on both objects, so comparing with an uninitialized instance throws.
        if (!ObjectUtils.equals(getType(), other.getType())) {
            return false;
        }

        if (!ObjectUtils.equals(content, other.content)) {
            return false;
        }

        return true;
    }

    private final void evaluate() {
        try {
            // The message is cleared first so that each path starts clean. FREE text skips
            // availability checks because any text is allowed.
            errorMsg = "";
            if (getType() == null) {
                errorMsg = "Missing type";
                return;
            }

            if (getType() == Type.FREE) {
                return;
            }

            List<EnumValue> availableValues = conditionParameterModel.getParameterDescriptor()
                            .getAvailableEnumValues();
            if (availableValues == null) {
                availableValues = new ArrayList<EnumValue>();
            }
            // Any content entry the descriptor does not offer is flagged; the check depends on
            // EnumValue equality.
            if (!availableValues.containsAll(content)) {
                errorMsg = "Not available value";
                return;
            }
        } catch (Throwable e) {
            errorMsg = e.getLocalizedMessage();
            WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
        }
    }

    public final String getErrorMsg() {
        return errorMsg;
    }

    public final void reset() {
        ParameterDescriptor pd = conditionParameterModel.getParameterDescriptor();

        EnumValue def = pd.getDefaultEnumValue();
        List<EnumValue> defaultValues = new ArrayList<EnumValue>();
        // With no default, the content becomes empty.
        if (def != null) {
            defaultValues.add(def);
        }
        setValue(pd.getValueType(), defaultValues);
    }

    private final List<IContentValueListener> contentValueListeners = new ArrayList<ContentValue.IContentValueListener>();

    public final void addContentValueListener(final IContentValueListener contentValueListener) {
        // Null and duplicate listeners are ignored.
        if(contentValueListeners==null || contentValueListener==null || contentValueListeners.contains(contentValueListener)){
            return;
        }
        contentValueListeners.add(contentValueListener);
    }

    public final void removeContentValueListener(final IContentValueListener contentValueListener) {
        if(contentValueListeners==null || contentValueListener==null || !contentValueListeners.contains(contentValueListener)){
            return;
        }
        contentValueListeners.remove(contentValueListener);
    }

    private final void notifyContentValueChanged(final Object source) {
        // A copy is iterated so listeners can register or unregister during notification. An
        // exception in one listener is logged, and the remaining listeners are still called.
        for (IContentValueListener l : new ArrayList<ContentValue.IContentValueListener>(contentValueListeners)) {
            try {
                l.contentValueChanged(source);
            } catch (Throwable e) {
                WRUIStartupPlugin.logException(e,"com.cyderex.commons.mf.ui");
            }
        }
    }

}
