/*
 * Declares which parameter names a page or operation carries from one request to the next. The
 * names come as sets, so each name counts once.
 */
package com.cyderex.rtx;

import java.util.Set;

/**
 * The parameters of a page or operation: those its container keeps, those the forms keep,
 * and the URL fragments.
 */
public interface RTXParameterService extends RTXService {

	Set getContainerParameterNames() throws RTXException;

	Set getContainerNonAjaxParameterNames() throws RTXException;

	Set getPreservedByFormsParameterNames() throws RTXException;

	String[] getURLFragments();

	boolean isLinkIdRequired();
}
