package com.cyderex.bpm.model;

/**
 * Gateway element of a process model.
 */
public interface IGateway extends IBPMNode {
}
