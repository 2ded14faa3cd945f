package com.cyderex.bpm.model;

/**
 * IntermediateThrowing element of a process model.
 */
public interface IIntermediateThrowing extends IEvent {
}
