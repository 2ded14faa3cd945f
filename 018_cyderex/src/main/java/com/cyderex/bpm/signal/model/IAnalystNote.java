package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * AnalystNote Interface
 * 
 *
 */
public interface IAnalystNote extends IMFElement, ILocalizedComment {
}
