/*
 * Adds a cancel catching event to a subprocess, an embedded subprocess or an associated-events
 * container, and allows at most one such event per container. When the chosen parent is an
 * embedded subprocess, the new event is wrapped in a newly created associated-events element, and
 * that wrapper is returned as the element to insert. The protected constructor lets subclasses
 * reuse the same check and wrapping with another element type.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.operations.EmbeddedSubprocessClipboardHandler;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IIntermediateCatchingCancel;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.commons.Pair;

import org.eclipse.core.runtime.Assert;

public class AddIntermediateCatchingCancelCommand
    extends AbstractAddIntermediateCatchingCommand {
  public AddIntermediateCatchingCancelCommand(String modelId) {
    super(IIntermediateCatchingCancel.class, modelId);
  }

  protected AddIntermediateCatchingCancelCommand(
      Class<? extends IMFElement> publicType,
      String modelId)
  {
    super(publicType, modelId);
  }

  @Override
  public boolean canAddTo(IMFElement targetModel) {
    if (!((targetModel instanceof ISubprocess)
        || ((targetModel instanceof IEmbeddedSubprocess))
        || ((targetModel instanceof IAssociatedEvents))))
    {
      return false;
    }

    // If any cancel catching event already exists in the target, a second one is refused.
    if (targetModel.selectElements("IntermediateCatchingCancel").size() != 0) {
      return false;
    }

    return true;
  }

  @Override
  public Pair<IMFElement, String> createElement(IMFElement parent, IMFRootElement rootElement) {
    Pair<IMFElement, String> pair = super.createElement(parent, rootElement);
    IMFElement newElement = pair.first;
    // The parent can be an embedded subprocess only when it has no associated-events child yet.
    // The assert enforces that computeParent would otherwise have returned the existing container.
    if (parent instanceof IEmbeddedSubprocess) {
      Assert.isTrue(((IEmbeddedSubprocess) parent).getAssociatedEvents() == null,
          "Invalid state: the computeParent method must returns " //$NON-NLS-1$
              + IAssociatedEvents.class.getSimpleName() + " when exists instead of " //$NON-NLS-1$
              + IEmbeddedSubprocess.class.getSimpleName());
      MFElement newParent = (MFElement) EmbeddedSubprocessClipboardHandler.createAssociatedEvents();
      // The event becomes a child of the new container, and the container replaces it as the first
      // value of the pair, so both are inserted together. The second value from the superclass is
      // kept unchanged.
      newParent.addChild(newElement, null);
      newElement = newParent;
    }
    return new Pair<IMFElement, String>(newElement, pair.second);
  }
}
