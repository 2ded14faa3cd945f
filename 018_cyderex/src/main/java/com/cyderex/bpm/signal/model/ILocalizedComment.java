package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Shared by IAnalystNote and IDocumentation. It adds no members of its own.
 */
public interface ILocalizedComment extends IMFElement, IBPMSignalComment {
}
