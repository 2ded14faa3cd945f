package com.cyderex.bpm.model;

/**
 * Event element of a process model.
 */
public interface IEvent extends IBPMNode {
}
