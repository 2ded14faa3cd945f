package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Documentation Interface
 * 
 *
 */
public interface IDocumentation extends IMFElement, ILocalizedComment {
}
