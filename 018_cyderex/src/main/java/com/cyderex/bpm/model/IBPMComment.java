package com.cyderex.bpm.model;

/**
 * Common supertype of the localized comments (analyst notes and documentation).
 */
public interface IBPMComment extends IBPMElement {
}
