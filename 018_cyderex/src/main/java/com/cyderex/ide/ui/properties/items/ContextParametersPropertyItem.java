/*
 * Lets the user pick one or several context parameters of the web model as id references. The
 * dialog lists the model's context parameters sorted by label without regard to case; in
 * write-only mode parameters whose id is in READ_ONLY_PARAM_IDS are left out. After each refresh
 * the text control shows a static rendering of the referenced ids.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.widgets.Text;

public class ContextParametersPropertyItem extends IdRefsPropertyItem {
    /**
     * Ids hidden from the dialog when writeOnlyParameters is true.
     */
    private static final Set<String> READ_ONLY_PARAM_IDS = new HashSet<String>();
    static {
        READ_ONLY_PARAM_IDS.add("RunningProfileCtxParam"); //$NON-NLS-1$
    }
  private final boolean multiple;
  private final boolean writeOnlyParameters;

  public ContextParametersPropertyItem(String attrName, String label, boolean multiple, boolean writeOnlyParameters,
                                       int externalEditorsCount) {
    // Dialog title is "Choose context parameters" when multiple, else "Choose a context
    // parameter".
    super(attrName, label,
        "Choose " + (multiple ? "" : "a ") + "context parameter" + (multiple ? "s" : ""),
        false, externalEditorsCount);
          this.multiple = multiple;
          this.writeOnlyParameters = writeOnlyParameters;
  }

  @Override
  public boolean enableDialogMultiSelection(IMFElement elem) {
    return multiple;
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    // Overwrites the text set by the superclass with the label provider's static text for the
    // attribute.
    super.refresh(models, model, commonParent, data);
    ((Text) ctrl).setText(WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, getAttributeName()));
  }

  @Override
  protected String getHelpContextId() {
    // Built from the simple class name, e.g.
    // "com.cyderex.ide.ui.ContextParametersPropertyItemDialog", so a subclass gets its own help
    // id.
    return "com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog";
  }

  @Override
  protected IBaseLabelProvider getDialogLabelProvider() {
    return WebMLElementLabelProvider.INSTANCE;
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
    // Copied into a new list so that removing and sorting leave the model's own parameter list
    // untouched.
    List<IWebMLElement> allElements = new ArrayList<IWebMLElement>(((IWebMLElement) elem).getWebProject().getWebModel().getContextParameterList());
    if (writeOnlyParameters) {
      Iterator<IWebMLElement> iterator = allElements.iterator();
      // Removal goes through the iterator so the list can shrink while it is walked.
      while (iterator.hasNext()) {
        IWebMLElement element = iterator.next();
        if (READ_ONLY_PARAM_IDS.contains(element.valueOf("@id"))) { //$NON-NLS-1$
          iterator.remove();
        }
      }
    }
    Collections.sort(allElements, WebMLCaseInsensitiveLabelComparator.INSTANCE);
    return allElements;
  }

  @Override
  protected final IMFElementLabelProvider getMFElementLabelProvider() {
    return WebMLElementLabelProvider.INSTANCE;
  }

}
