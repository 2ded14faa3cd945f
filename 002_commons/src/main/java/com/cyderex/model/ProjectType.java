package com.cyderex.model;

/**
 * The type of a project, passed to the clipboard attribute descriptors when they decide whether an
 * attribute is mandatory.
 */
public class ProjectType {
}
