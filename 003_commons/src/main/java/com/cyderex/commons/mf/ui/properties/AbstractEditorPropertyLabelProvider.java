/*
 * Builds the title text and icon of the property view from the current selection.
 * getObjectForTitle reduces a structured selection to its distinct valid model elements,
 * unwrapping edit parts to their models, and records whether they all share one public type.
 * getText and getImage then branch on that summary. A single element gets its own label and image
 * from the wrapped label provider. Several elements get a pluralized count and the type's generic
 * image. Subclasses decide through isValid which selected models count.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.model.Constants;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractEditorPropertyLabelProvider extends LabelProvider {

    /**
     * Summary of a selection. singleModel is set only when exactly one element counts, and
     * commonPublicType only when every counted element has the same type.
     */
    private static final class ObjectForTitle {
        public final IMFElement singleModel;
        public final Class<? extends IMFElement> commonPublicType;
        public final int selectedModels;

        private ObjectForTitle(final IMFElement singleModel, final Class<? extends IMFElement> commonPublicType,
            final int selectedModels) {
            super();
            this.singleModel = singleModel;
            this.commonPublicType = commonPublicType;
            this.selectedModels = selectedModels;
        }
    }

    private final IMFElementLabelProvider labelProvider;

    protected AbstractEditorPropertyLabelProvider(final IMFElementLabelProvider labelProvider) {
        super();
        this.labelProvider = labelProvider;
        Assert.isNotNull(labelProvider);
    }

    @Override
    public String getText(final Object element) {
        final ObjectForTitle objectForTitle = getObjectForTitle(element);
        if (objectForTitle == null) {
            // With no counted element the title is the text "null", which is what appending a null
            // Object reference produces.
            return new StringBuilder().append((Object) null).toString();
        } else if (objectForTitle.singleModel instanceof IMFElement) {
            // Id references are separated by spaces. Each token keeps only the part after its last
            // path separator, or the whole token when it has none, because substringAfterLast
            // returns an empty string in that case.
            String idFragment = labelProvider.getIdRefsValue(objectForTitle.singleModel);
            if (!Strings.isNullOrEmpty(idFragment)) {
                final List<String> tokens = Lists.newArrayList();
                for (String token : Splitter.on(' ').split(idFragment)) {
                    token = StringUtils.defaultIfEmpty(//
                        StringUtils.substringAfterLast(token, Constants.ID_SEPARATOR_PATH), //
                        token);
                    tokens.add(token);
                }
                // Tokens a and b become "a] [b", which the brackets added below turn into " [a]
                // [b]".
                idFragment = Joiner.on("] [").join(tokens);
            }
            idFragment = Strings.nullToEmpty(idFragment);
            // Everything from the first ")" onward is dropped, and an empty result adds no
            // brackets.
            idFragment = StringUtils.substringBefore(idFragment, ")");
            if (!idFragment.equals("")) {
                idFragment = new StringBuilder(" [").append(idFragment).append("]").toString();
            }
            return new StringBuilder(String.valueOf(labelProvider.getText(objectForTitle.singleModel))).append(
                idFragment).toString();
        } else {
            final int size = objectForTitle.selectedModels;
            String genericText = "element";
            if (objectForTitle.commonPublicType != null) {
                genericText = labelProvider.getGenericText(objectForTitle.commonPublicType);
                // The plural is formed by appending "s", with a trailing "y" first changed to
                // "ie". Two "entry" elements give "Selected 2 entries", and a mix of types gives
                // "Selected 2 elements".
                if (genericText.endsWith("y")) {
                    genericText = new StringBuilder(String.valueOf(StringUtils.removeEnd(genericText, "y"))).append(
                        "ie").toString();
                }
            }
            return new StringBuilder("Selected ").append(size).append(' ').append(genericText).append('s').toString();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    @Override
    public Image getImage(final Object element) {
        final ObjectForTitle objectForTitle = getObjectForTitle(element);
        if (objectForTitle == null) {
            return null;
        } else if (objectForTitle.singleModel instanceof IMFElement) {
            return labelProvider.getImage(objectForTitle.singleModel);
        } else {
            // A selection of mixed types gets no image.
            if (objectForTitle.commonPublicType != null) {
                return labelProvider.getGenericImage(objectForTitle.commonPublicType);
            } else {
                return null;
            }
        }
    }

    private ObjectForTitle getObjectForTitle(final Object element) {
        boolean hasCommonPublicType = true;
        Class<? extends IMFElement> commonPublicType = null;
        // A set, so two edit parts that show the same model count only once.
        final Collection<IMFElement> models = new HashSet<IMFElement>();
        if (element instanceof IStructuredSelection) {
            final IStructuredSelection sel = (IStructuredSelection) element;
            if (sel.isEmpty()) {
                return null;
            }
            // Entries that are neither edit parts nor valid models are skipped. Anything other
            // than a structured selection leaves the set empty and yields null.
            for (Object selectedElement : sel.toList()) {
                IMFElement elem = null;
                if (selectedElement instanceof EditPart) {
                    selectedElement = ((EditPart) selectedElement).getModel();
                    if (selectedElement instanceof IMFElement && isValid(selectedElement)) {
                        elem = (IMFElement) selectedElement;
                    }
                } else if (selectedElement instanceof IMFElement && isValid(selectedElement)) {
                    elem = (IMFElement) selectedElement;
                }
                if (elem != null) {
                    final Class<? extends IMFElement> p = elem.getPublicType();
                    if (commonPublicType == null) {
                        commonPublicType = p;
                    } else if (commonPublicType != p) {
                        hasCommonPublicType = false;
                    }
                    models.add(elem);
                }
            }
        }
        return models.isEmpty() ? null
            : new ObjectForTitle(models.size() == 1 ? models.iterator().next() : null,
                hasCommonPublicType ? commonPublicType : null, models.size());
    }

    /**
     * Tells whether the given selected model takes part in the title.
     */
    protected abstract boolean isValid(Object selectedElement);
}
