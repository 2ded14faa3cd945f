/*
 * Builds the Resolution for one ResolutionInfo of a given issue.
 */
package com.cyderex.commons.transform.groovy.convert;

interface ResolutionCreator {

    Resolution createResolution(ConversionContext conversionContext, IssueImpl issue, ResolutionInfo resolutionInfo);

}
