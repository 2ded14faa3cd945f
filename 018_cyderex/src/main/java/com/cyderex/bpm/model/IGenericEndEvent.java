package com.cyderex.bpm.model;

/**
 * GenericEndEvent element of a process model.
 */
public interface IGenericEndEvent extends IEvent {
}
