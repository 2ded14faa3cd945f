package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An extension of {@link AbstractGEFPropertySection} for commanding particular
 * MF property items.
 * 
 */
@SuppressWarnings("restriction")
public abstract class MFPropertySection extends AbstractGEFPropertySection<IMFElement> {
  /**
   * @see com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection#getCommands(java.lang.String,
   *      java.lang.Object)
   */
  @Override
  public final CompoundCommand getCommands(String propertyId, Object value) {
    // Each selected model contributes at most one command to the compound command.
    CompoundCommand compoundCommand = new CompoundCommand();
    List<IMFElement> models = getModels();
    boolean isSingleModel = models.size() == 1;
    for (IMFElement model : models) {
      Command cmd = getCommand(propertyId, model, value, isSingleModel);
      // With several models, commands that cannot execute are dropped so the others still apply.
      // With one model, such a command is kept so the compound reports that it cannot execute.
      if (cmd != null && !isSingleModel && !cmd.canExecute()) {
        cmd = null;
      }
      if (cmd != null) {
        compoundCommand.add(cmd);
      }
    }
    // Null means nothing to do, for example when every model already holds the value.
    return compoundCommand.isEmpty() ? null : compoundCommand;
  }

  /**
   * 
   * @param qname
   * @param model
   * @param value
   * @param isSingleModel
   * @return Command. may return null in case the value is already set in the
   *         model
   */
  public Command getCommand(String qname, IMFElement model, Object value, boolean isSingleModel) {
    if (model == null) {
      return null;
    } else {
      // A null value is treated as "", so clearing an attribute that is already empty produces no
      // command.
      String str = ObjectUtils.toString(value, "");
      // Compares against the current value read through the "@" + qname path; for example, qname
      // "name" reads "@name".
      if (model.valueOf(new StringBuilder(String.valueOf('@')).append(qname).toString()).equals(str)) {
        return null;
      } else {
        return new SetAttributeCommand(model, qname, str, model.getModelId(), getEditPartViewer());
      }
    }
  }

  /**
   * 
   * @param qname The attribute to set
   * @param model
   * @param value
   * @return cmd
   */
  public final Command getCommand(String qname, IMFElement model, Object value) {
    // Unlike the overload above, this always returns a command for a non-null model, even when the
    // value is unchanged.
    if (model == null) {
      return null;
    } else {
      return new SetAttributeCommand(model, qname, ObjectUtils.toString(value, ""), model.getModelId(),
          getEditPartViewer());
    }
  }

  /**
   * 
   * @return true.
   */
  public boolean shouldUseExtraSpace() {
    return true;
  }

  /**
   * 
   * @return the {@link IMFElement} models associated to this property section.
   * @see com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection#getModels()
   */
  @Override
  public List<IMFElement> getModels() {
    List<IMFElement> models = new ArrayList<IMFElement>();
    // The selection is assumed to be an IStructuredSelection.
    Object[] selection = ((IStructuredSelection) getSelection()).toArray();
    int length = selection.length;
    for (int i = 0; i < length; i++) {
      Object obj = selection[i];
      IMFElement model = null;
      // Edit parts are unwrapped to their model. Elements that do not resolve to an IMFElement,
      // including adaptables with no adapter, are skipped silently.
      if (obj instanceof EditPart) {
        EditPart editPart = (EditPart) obj;
        Object modelObj = editPart.getModel();
        if (modelObj instanceof IMFElement) {
          model = (IMFElement) modelObj;
        }
      } else if (obj instanceof IMFElement) {
        model = (IMFElement) obj;
      } else if (obj instanceof IAdaptable) {
        model = ((IAdaptable) obj).getAdapter(IMFElement.class);
      }
      if (model != null) {
        models.add(model);
      }
    }
    return models;
  }

  /**
   * Method called by the tabbed properties framework when the view is refreshed.
   * 
   * @see com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection#refreshItems()
   */
  @Override
  final protected void refreshItems() {
    List<IMFElement> models = getModels();
    if (models.isEmpty()) {
      return;
    }
    // The model is set only for a single selection; null tells refresh, help and tooltips that
    // several models are selected.
    IMFElement model = models != null && models.size() == 1 ? models.get(0) : null;
    // The first model's root stands for the whole selection; without a root nothing is refreshed.
    IMFRootElement rootElem = models.get(0).getRootElement();
    if (rootElem == null) {
      return;
    }
    // Several selected models get an empty help context.
    setHelp(model != null ? getHelpContextId(model) : "");
    boolean isEditableProject = MFMultiEditor.isEditableProject(rootElem);
    IFile modelFile = MFPlugin.getDefault().getFile(rootElem);
    IProject project = modelFile != null ? modelFile.getProject() : null;
    // The section-level check runs only for editable projects, so it can only narrow editability.
    // The project is null when the root has no file.
    if (isEditableProject) {
      isEditableProject = evaluateEditablePropertySection(model, project);
    }
    // Items are refreshed before their tooltips are assigned.
    refreshItems(models, model, isEditableProject);
    for (IPropertyItem propItem : getPropertyItems(models)) {
      if (propItem == null || propItem instanceof SeparatorPropertyItem)
        continue;
      String descr = null;
      // Items that are not AbstractMFPropertyItem get a null tooltip; a provider error is logged,
      // and the item gets a null tooltip while the loop continues.
      try {
        descr = propItem instanceof AbstractMFPropertyItem ? getLabelToolTip((AbstractMFPropertyItem) propItem, model, models) : null;
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
      propItem.setLabelToolTip(descr);
    }
  }

  /**
   * Evaluates whether this section is editable or not.
   * 
   * @param model The selected model.
   * @param project The selected model's project.
   * @return #doEvaluateEditablePropertySection(IMFElement, IProject)
   */
  public boolean evaluateEditablePropertySection(IMFElement model, IProject project) {
    return doEvaluateEditablePropertySection(model, project);
  }

  /**
   * Evaluates whether this section is editable or not. The default
   * implementation asks {@link #valuateEditablePropertySection()}. Clients may subclass for custom implementations
   * of this generic behavior.
   * 
   * @param model The selected model.
   * @param project The seleted model's project.
   * @return #valuateEditablePropertySection().
   */
  protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
    return valuateEditablePropertySection();
  }

  /**
   * Whether this section is editable for the selected models (getModels()); true by default.
   */
  protected boolean valuateEditablePropertySection() {
    return true;
  }

  /**
   * 
   * @param model The selected model.
   * @return the helpContextId of the underlying propery section page.
   */
  protected abstract String getHelpContextId(IMFElement model);

  /**
   * 
   * @param models The selected models.
   * @param model The selected model.
   * @param isEditableProject
   */
  private final void refreshItems(List<IMFElement> models, IMFElement model, boolean isEditableProject) {
    if (models == null || models.isEmpty()) {
      return;
    }
    IMFRootElement rootElement = models.get(0).getRootElement();
    IMFElement commonParent = getCommonParent(models, model, null);
    IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
    refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
  }

  /**
   * Refreshes the selected model.
   * 
   * @param models The selected models.
   * @param model The selected model.
   * @param commonParent The common parent element of the selected models.
   * @param isEditableProject True if the selected model is editable.
   * @param rootElement The current root element.
   * @param referencedProjects The project's referenced elements.
   */
  protected abstract void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects);

  /**
   * 
   * @param models
   * @return list of items for this page
   */
  public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
    // The default ignores the models and returns the same items for any selection.
    return getPropertyItems();
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  private final String getLabelToolTip(AbstractMFPropertyItem abstractPropertyItem, IMFElement model,
      List<IMFElement> models) {
    // A non-null custom tooltip wins; otherwise the description provider is asked.
    String descr = getCustomLabelToolTip(abstractPropertyItem, models);
    if (descr != null)
      return descr;
    String propertyCategory = abstractPropertyItem.getTabId();
    String propertyKey = abstractPropertyItem.getToolTipKey();
    return getPropertyDescription(model, models, propertyCategory, propertyKey);
  }

  /**
   * 
   * @param abstractPropertyItem
   * @param models
   * @return the tootip
   */
  protected String getCustomLabelToolTip(AbstractMFPropertyItem abstractPropertyItem, List<IMFElement> models) {
    return null;
  }

  /**
   * 
   * @return the description provider to use in order to qualify property items
   *         with tooltips by means of property descriptions
   */
  protected abstract MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider();

  /**
   * Computes the tooltip for a property item
   * 
   * @param model the selected model
   * @param models all the selected models
   * @param propertyCategory
   * @param propertyKey
   * @return the tooltip
   */
  private final String getPropertyDescription(IMFElement model, List<IMFElement> models, String propertyCategory,
      String propertyKey) {
    MFPropertyItemDescriptionProvider propertyItemDescriptionProvider = getPropertyItemDescriptionProvider();
    // Without a provider, labels get no tooltip.
    if (propertyItemDescriptionProvider == null) {
      return null;
    } else {
      return propertyItemDescriptionProvider.getPropertyDescription(model, models, propertyCategory, propertyKey);
    }
  }

  /**
   * 
   * @param item
   * @param errorToolTipText The tooltip to display if the
   *          {@link ComboPropertyItem.Status#ERROR} is set.
   * @param inheritedErrorToolTipText The tooltip to display if the
   *          {@link ComboPropertyItem.Status#INHERITED_ERROR} is set.
   */
  public static final void registerDefaultErrorIcons(ComboPropertyItem item, String errorToolTipText,
      String inheritedErrorToolTipText) {
    item.registerIconImage(ComboPropertyItem.Status.ERROR, MFImages.ERROR_OVR.get());
    item.registerIconToolTipText(ComboPropertyItem.Status.ERROR, errorToolTipText);
    // The inherited-error icon is registered only when its tooltip text is non-empty.
    if (!StringUtils.isEmpty(inheritedErrorToolTipText)) {
      item.registerIconImage(ComboPropertyItem.Status.INHERITED_ERROR, MFImages.ERROR_OVR.get());
      item.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_ERROR, inheritedErrorToolTipText);
    }
  }

  /**
   * Gets the root common parent.
   * 
   * @param models The list of models.
   * @param model The selected model.
   * @param data Optional data.
   * @return The common parent of the given models.
   */
  private static final IMFElement getCommonParent(List<IMFElement> models, IMFElement model, Object data) {
    // A single model yields its own parent. Several models yield their parent only when all share
    // the same parent object; otherwise the result is null.
    if (model != null) {
      return model.getParentElement();
    } else if (models == null || models.isEmpty()) {
      return null;
    } else {
      IMFElement commonParent = null;
      for (IMFElement m : models) {
        IMFElement parent = m.getParentElement();
        if (commonParent == null) {
          commonParent = parent;
        } else if (commonParent != parent) {
          return null;
        }
      }
      return commonParent;
    }
  }
}
