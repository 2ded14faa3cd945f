/*
 * Turns a reported problem into an optional Location for Model Framework elements and passes it,
 * with the already resolved severity, to the subclass. The final two-argument reportProblem is
 * reached from the base reporter after the severity lookup. It reads the problem's target element
 * and info. An XPath and a root XPath are computed only when the target is an IMFElement, and a
 * property tab id is taken only when the info is an MFProblemInfo. Subclasses implement the
 * three-argument overload and receive an absent Optional whenever no location could be built.
 */
package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import javax.annotation.Nullable;

/**
 * A {@linkplain IProblemReporter reporter} of validation problems for
 * Model Framework based models.
 *
 */
public abstract class AbstractMFProblemReporter extends
        AbstractProblemReporter {

    protected AbstractMFProblemReporter() {}

    @Override
    protected final void reportProblem(final Problem problem,
            final Severity severity) {
        // A target that is not an IMFElement becomes null here, which leads to an absent location
        // instead of an error.
        final IMFElement targetElement = problem.getElement() instanceof IMFElement
                ? (IMFElement) problem.getElement()
                : null;
        final AbstractMFCheck.MFProblemInfo<?> mfInfo = problem.getInfo() instanceof AbstractMFCheck.MFProblemInfo
                ? (AbstractMFCheck.MFProblemInfo<?>) problem.getInfo()
                : null;
        final String xpath;
        final String rootXPath;
        final String graphEditorInputPath;
        if (targetElement != null) {
            xpath = targetElement.getXPath();
            // The root XPath comes from the provider registered for the element's model id, so the
            // element's model must have a provider in MFUIRegistry.
            rootXPath = MFUIRegistry.getRootXPathProvider(
                    targetElement.getModelId()).computeCurrentRootXPath(
                    targetElement);
            graphEditorInputPath = rootXPath;
        } else {
            xpath = null;
            rootXPath = null;
            graphEditorInputPath = null;
        }
        final String propertyTabId;
        if (mfInfo != null) {
            propertyTabId = mfInfo.getPropertyTabId().orNull();
        } else {
            propertyTabId = null;
        }
        final Location location;
        // A null from getXPath or from the root XPath provider also leaves the location absent,
        // not just a non-MF target.
        if (xpath != null && rootXPath != null && graphEditorInputPath != null) {
            location = new Location(xpath,
                    rootXPath,
                    graphEditorInputPath,
                    propertyTabId);
        } else {
            location = null;
        }
        reportProblem(problem, severity, Optional.fromNullable(location));
    }

    protected abstract void reportProblem(final Problem problem,
            final Severity severity, final Optional<Location> location);

    /**
     * Value object for where a problem sits. Equality uses the XPath and the tab id, while
     * hashCode uses only the XPath; this stays consistent because equal locations always share
     * their XPath.
     */
    protected final class Location {

        private final String xpath;

        @Nullable
        private final String propertyTabId;

        private Location(final String xpath,
                final String rootXPath,
                final String graphEditorInputPath,
                @Nullable final String propertyTabId) {
            // Checked only when assertions are enabled; the single caller has already tested all
            // three for null.
            assert xpath != null && rootXPath != null
                    && graphEditorInputPath != null;
            this.xpath = xpath;
            this.propertyTabId = propertyTabId;
        }

        public String getXPath() {
            return xpath;
        }

        public Optional<String> getPropertyTabId() {
            return Optional.fromNullable(propertyTabId);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof Location)) {
                return false;
            }
            final Location that = (Location) obj;
            if (this.xpath.equals(that.xpath)
                    && Objects.equal(this.propertyTabId, that.propertyTabId)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.xpath);
        }

        @Override
        public String toString() {
            return String.format("XPath: %s", this.xpath);
        }
    }
}
