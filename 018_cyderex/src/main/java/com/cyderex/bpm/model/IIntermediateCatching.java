package com.cyderex.bpm.model;

/**
 * IntermediateCatching element of a process model.
 */
public interface IIntermediateCatching extends IEvent {
}
