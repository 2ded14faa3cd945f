package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.FreeformViewport;

/**
 * Full extension of {@link FreeformViewport}.
 */
public class MFFreeformViewport extends FreeformViewport {

}
