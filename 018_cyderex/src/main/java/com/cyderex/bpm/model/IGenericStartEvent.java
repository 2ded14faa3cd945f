package com.cyderex.bpm.model;

/**
 * GenericStartEvent element of a process model.
 */
public interface IGenericStartEvent extends IEvent {
}
