/*
 * Builds an optional Location for problems on dom4j elements and passes it, with the resolved
 * severity, to the subclass. The final two-argument reportProblem is reached from the base
 * reporter. It computes an XPath when the target is an Element and takes a property tab id when
 * the info is an XMLProblemInfo. Subclasses implement the three-argument overload and get an
 * absent Optional when no XPath could be computed.
 */
package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.cyderex.commons.mf.MFElementHelper;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * A {@linkplain IProblemReporter reporter} of validation problems for XML
 * enabled models.
 *
 */
public abstract class AbstractXMLProblemReporter extends
        AbstractProblemReporter {

    protected AbstractXMLProblemReporter() {}

    @Override
    protected final void reportProblem(final Problem problem,
            final Severity severity) {
        // Targets that are not dom4j Elements yield null and therefore an absent location.
        final Element targetElement = problem.getElement() instanceof Element
                ? (Element) problem.getElement()
                : null;
        final AbstractXMLCheck.XMLProblemInfo xmlInfo = problem.getInfo() instanceof AbstractXMLCheck.XMLProblemInfo
                ? (AbstractXMLCheck.XMLProblemInfo) problem.getInfo()
                : null;
        final String xpath = targetElement != null
                ? MFElementHelper.computeXPath(targetElement)
                : null;
        final String propertyTabId;
        if (xmlInfo != null) {
            propertyTabId = xmlInfo.getPropertyTabId().orNull();
        } else {
            propertyTabId = null;
        }
        final Location location;
        // Only the XPath is required; the tab id stays optional inside the location.
        if (xpath != null) {
            location = new Location(xpath, propertyTabId);
        } else {
            location = null;
        }
        reportProblem(problem, severity, Optional.fromNullable(location));
    }

    protected abstract void reportProblem(final Problem problem,
            final Severity severity, final Optional<Location> location);

    /**
     * Value object for a problem's XML position. Equality covers the XPath and the tab id, and
     * hashCode uses only the XPath, which is consistent with equals.
     */
    protected final class Location {

        private final String xpath;

        @Nullable
        private final String propertyTabId;

        private Location(final String xpath, @Nullable final String propertyTabId) {
            // Checked only with assertions enabled; the caller creates a Location only after
            // testing the XPath for null.
            assert xpath != null;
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
            // The tab id is left out, so two unequal locations can print identically.
            return new StringBuilder()
                    .append("XPath: ")
                    .append(this.xpath)
                    .toString();
        }
    }
}
