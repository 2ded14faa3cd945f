package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base node config. X and Y qualified names are read once from the presentation at construction,
 * so both stay null when no presentation is given.
 */
public abstract class AbstractMFGraphNodeConfig implements IMFGraphNodeConfig {

  private final IMFGraphNodePresentation presentation;
  private final String xQName;
  private final String yQName;

  public AbstractMFGraphNodeConfig(IMFGraphNodePresentation presentation) {
    this.presentation = presentation;
    this.xQName = presentation != null ? presentation.getXQualifiedName() : null;
    this.yQName = presentation != null ? presentation.getYQualifiedName() : null;
  }

  /**
   * The position is read from the two attributes named here (null for a node placed by its
   * parent's layout), through a DefaultGraphNodePresentation.
   */
  public AbstractMFGraphNodeConfig(String xQName, String yQName) {
    this(new DefaultGraphNodePresentation(xQName, yQName));
  }

  @Override
  public final String getXQName() {
    return xQName;
  }

  @Override
  public final String getYQName() {
    return yQName;
  }

  /**
   * Children pass through the presentation only when there are some and a presentation exists; a
   * null or empty list is returned unchanged. Configs may compute the children themselves instead.
   */
  @Override
  public List<?> getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
    List<?> children = doGetModelChildren(modelElem, context);
    if(children != null && !children.isEmpty() && presentation != null) {
      children = presentation.processModelChildren(children, context);
    }
    return children;
  }

  protected List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
    return Collections.EMPTY_LIST;
  }

  @Override
  public List<?> getModelSourceConnections(IMFElement modelElem) {
    return Collections.EMPTY_LIST;
  }

  @Override
  public List<?> getModelTargetConnections(IMFElement modelElem) {
    return Collections.EMPTY_LIST;
  }

  @Override
  public IMFDoubleClickHandler getDoubleClickHandler() {
    return null;
  }

  @Override
  public IMFDirectEditHandler getDirectEditHandler() {
    return null;
  }

  /**
   * Null is ignored and a collection is flattened one level into the list; duplicates are kept.
   */
  protected final void appendToList(List list, Object toAdd) {
    if (toAdd == null) {
      return;
    }
    if (toAdd instanceof Collection) {
      list.addAll((Collection) toAdd);
    } else {
      list.add(toAdd);
    }
  }

  /**
   * The figure is built from the context alone, by createFigure(IMFFigureBuilderContext).
   */
  @Override
  public IMFFigure createFigure(IMFElement e, IMFFigureBuilderContext context) {
    return createFigure(context);
  }

  public abstract IMFFigure createFigure(IMFFigureBuilderContext context);

  @Override
  public final GraphModelInfo getGraphModelInfo(IMFElement model) {
    return presentation != null ? presentation.getGraphModelInfo(model, this) : null;
  }

}
