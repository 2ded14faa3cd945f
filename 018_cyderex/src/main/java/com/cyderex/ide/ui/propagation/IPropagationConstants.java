/*
 * Keys for the propagation form parts; PropagationPart maps each id to one part and switches
 * between them by id.
 */
package com.cyderex.ide.ui.propagation;

/**
 * Propagation constants
 */
public interface IPropagationConstants {
  
  public static final String MESSAGE_PART              = "MESSAGE"; //$NON-NLS-1$
  public static final String LINK_SEQUENCE_PART        = "LINK_SEQUENCE"; //$NON-NLS-1$
  public static final String SEQUENCE_ASSOCIATION_PART = "SEQUENCE_ASSOCIATION"; //$NON-NLS-1$

}
