package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * An analyst note.
 */
public interface IAnalystNote extends IMFElement, ILocalizedComment {
}
