/*
 * Base for tree node configs that builds the sorted child list of a model element and gets text
 * and images from a presentation. getModelChildren creates a ModelChildrenInfo, lets the subclass
 * fill it, sorts it with the comparator registered for the model id, then passes it through the
 * presentation. The presentation is either given at construction or created once, on first use, by
 * computePresentation.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractMFTreeNodeConfig<E extends IMFElement> implements IMFTreeNodeConfig<E> {

  /**
   * Not final: when the model-id constructor is used it stays null until getPresentation fills it
   * from computePresentation.
   */
  private IMFTreeNodePresentation presentation;
  private final String fModelId;

  public AbstractMFTreeNodeConfig(String modelId) {
    fModelId = modelId;
    // The model id selects the registered children comparator, so a null or empty id fails here
    // with IllegalArgumentException instead of when children are sorted.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(fModelId));
  }

  /**
   * A config given its presentation; it has no model id, so it sorts its children itself (it
   * overrides getModelChildren).
   */
  public AbstractMFTreeNodeConfig(IMFTreeNodePresentation presentation) {
    this.presentation = presentation;
    fModelId = null;
  }

  protected final IMFTreeNodePresentation getPresentation() {
    if (presentation == null) {
      // Caches the computed presentation; a subclass that neither passes one nor overrides
      // computePresentation gets a NullPointerException on its first text, image or children call.
      this.presentation = Preconditions.checkNotNull(computePresentation());
    }
    return presentation;
  }

  /**
   * Needed only when no presentation was given to the constructor.
   */
  protected IMFTreeNodePresentation computePresentation() {
    return null;
  }

  /**
   * Collects the children during fillModelChildren; the list is created only when a subclass first
   * asks for it, so an element that adds nothing allocates none.
   */
  protected static final class ModelChildrenInfo<T extends IMFElement> {

    private List<Object> children;

    private final T modelElement;

    ModelChildrenInfo(T modelElement) {
      this.modelElement = Preconditions.checkNotNull(modelElement);
    }

    public T getModelElement() {
      return modelElement;
    }

    @Nonnull
    public List<Object> getChildren() {
      if (children == null) {
        children = Lists.<Object> newArrayList();
      }
      return children;
    }

    boolean hasChildren() {
      if (children == null || children.isEmpty()) {
        return false;
      } else {
        return true;
      }
    }

  }

  @Override
  public List<?> getModelChildren(E modelElem) {
    // Null elements and elements without a root give an empty immutable list, and
    // fillModelChildren is not called for them.
    if (modelElem == null || modelElem.getRootElement() == null) {
      return ImmutableList.of();
    }
    ModelChildrenInfo<E> modelChildrenInfo = new ModelChildrenInfo<E>(modelElem);
    fillModelChildren(modelChildrenInfo);
    if (!modelChildrenInfo.hasChildren()) {
      return ImmutableList.of();
    }
    Comparator<Object> comparator = getChildrenComparator();
    // With no comparator the children keep the order in which fillModelChildren added them; only a
    // warning is logged.
    if (comparator == null) {
      Logs.logWarning("Missing children comparator", MFUIPlugin.getDefault().getBundle());
    } else {
      Collections.sort(modelChildrenInfo.getChildren(), comparator);
    }
    return getPresentation().processModelChildren(modelChildrenInfo.getChildren());
  }

  /**
   * Allows the {@link #getModelChildren(IMFElement)} method to be implemented by
   * adding the children of the model element to the
   * {@link ModelChildrenInfo#getChildren()} collection.
   *
   * @param modelChildrenInfo
   *          Full info about the model children, fill in this object in order to
   *          set the children.
   */
  protected void fillModelChildren(ModelChildrenInfo<E> modelChildrenInfo) {}

  @Override
  public final String getText(IMFElement modelElem) {
    return getPresentation().getText(modelElem);
  }

  public final String getText(IMFElement modelElem, IResource resource) {
    return getPresentation().getText(modelElem, resource);
  }

  @Override
  public final Image getImage(IMFElement modelElem) {
    return getPresentation().getImage(modelElem);
  }

  @Override
  public IMFDoubleClickHandler getDoubleClickHandler() {
    return null;
  }

  protected Comparator<Object> getChildrenComparator() {
    return MFUIRegistry.getTreeChildrenComparator(fModelId);
  }

  /**
   * Nested collections are flattened recursively and each item is added only once; e.g. appending
   * [a, [b, a]] to [a] leaves [a, b].
   */
  protected static final void appendToList(@SuppressWarnings("rawtypes") List list, Object toAdd) {
    if (toAdd == null) {
      return;
    } else if (list.contains(toAdd)) {
      // Avoid duplicates
      return;
    }
    if (toAdd instanceof Collection) {
      for (Object obj : (Collection<?>) toAdd) {
        appendToList(list, obj);
      }
    } else {
      list.add(toAdd);
    }
  }

  @Override
  public IMFDirectEditHandler getDirectEditHandler() {
    return null;
  }

}
