package com.cyderex.commons.mf.ui.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the model structure diff tree: the name of the diff element, and its image with the
 * overlay of its kind of difference. Without a viewer (e.g. for printing) only the names are
 * given.
 */
public class MFDiffViewerLabelProvider extends LabelProvider {

	private final MFStructureDiffViewer viewer;

	public MFDiffViewerLabelProvider(MFStructureDiffViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IDiffElement) {
			return ((IDiffElement) element).getName();
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (!(element instanceof IDiffElement) || viewer == null) {
			return null;
		}
		IDiffElement diffElement = (IDiffElement) element;
		CompareConfiguration configuration = viewer.getCompareConfiguration();
		int kind = diffElement.getKind();
		// the overlays are drawn for the left side: a mirrored compare swaps the direction
		if (configuration.isMirrored()) {
			int direction = kind & Differencer.DIRECTION_MASK;
			if (direction == Differencer.LEFT) {
				kind = (kind & ~Differencer.DIRECTION_MASK) | Differencer.RIGHT;
			} else if (direction == Differencer.RIGHT) {
				kind = (kind & ~Differencer.DIRECTION_MASK) | Differencer.LEFT;
			}
		}
		return configuration.getImage(diffElement.getImage(), kind);
	}
}
