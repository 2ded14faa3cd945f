/*
 * Supplies the BPMBO model's child ordering: a per-type rank table filled by fillIndicesMap, and a
 * label provider returned from getLabelProvider. The no-argument constructor supplies the
 * BPMBOElementLabelProvider singleton, and subclasses may pass another provider.
 */
package com.cyderex.bpm.bo.ui.viewers;

import com.cyderex.bpm.bo.model.IAnalystNote;
import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IDocumentation;
import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;

import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;

/** Comparator for BPMBO model children. */
public class BPMBOTreeChildrenComparator extends MFTreeChildrenComparator {

  /** Singleton instance. */
  public static final BPMBOTreeChildrenComparator INSTANCE = new BPMBOTreeChildrenComparator();

	private final ILabelProvider labelProvider;

	@Override
	protected ILabelProvider getLabelProvider() {
		return labelProvider;
	}

  /** Constructor. */
  public BPMBOTreeChildrenComparator() {
    this(BPMBOElementLabelProvider.INSTANCE);
  }

  /**
   * Constructor.
   * 
   * @param labelProvider
   */
  protected BPMBOTreeChildrenComparator(ILabelProvider labelProvider) {
    super("bpmbo");
		this.labelProvider = labelProvider;
  }

  /** @see MFTreeChildrenComparator#fillIndicesMap(Map, int,String) */
  protected void fillIndicesMap(Map<Class<? extends IMFElement>, Integer> indices, int index, String modelId) {
    // Post-increment ranks the types in line order. For example, with index 3, IBO gets 3,
    // IProperty 4 and so on up to IDocumentation 9, so reordering these lines reorders the tree.
    // The increments stay local to this method, because Java passes the int by value.
    indices.put(IBO.class, index++);
    indices.put(IProperty.class, index++);
    indices.put(ICaseValue.class, index++);
    indices.put(IAnalystNotes.class, index++);
    indices.put(IAnalystNote.class, index++);
    indices.put(IProjectDocumentation.class, index++);
    indices.put(IDocumentation.class, index++);
  }
}
