package com.cyderex.bpm.model;

/**
 * A comment in one language (its language attribute).
 */
public interface ILocalizedComment extends IBPMComment {
}
