/*
 * Abstract base that implements IReferencedProjectsProvider without adding any members.
 */
package com.cyderex.commons.mf;

public abstract class AbstractReferencedProjectsProvider implements IReferencedProjectsProvider {

}
