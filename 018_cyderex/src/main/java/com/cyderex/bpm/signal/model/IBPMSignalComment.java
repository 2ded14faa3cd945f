package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Common supertype of ILocalizedComment, and through it of IAnalystNote and IDocumentation.
 */
public interface IBPMSignalComment extends IMFElement, IBPMSignalElement {
}
