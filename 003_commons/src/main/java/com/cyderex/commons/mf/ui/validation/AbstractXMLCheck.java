/*
 * Base for checks over dom4j elements, optionally limited to a set of qualified element names,
 * that build problems able to carry a property tab id. The no-arg constructor leaves the check
 * unrestricted. The set constructor stores an immutable copy, which getXMLElementQNames exposes
 * and filterXMLElement tests against. createProblem returns a Builder whose XMLProblemInfo copies
 * the tab id, so AbstractXMLProblemReporter can later place it in a location.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * An abstract {@linkplain IXMLCheck XML validation check} implementation.
 *
 */
public abstract class AbstractXMLCheck extends AbstractCheck<Element>
        implements IXMLCheck {

    /**
     * Null means the check is not restricted; when set, the set is never empty.
     */
    @Nullable
    private final Set<QName> xmlElementQNames;

    protected AbstractXMLCheck() {
        super(Element.class);
        this.xmlElementQNames = null;
    }

    protected AbstractXMLCheck(final Set<QName> xmlElementQNames) {
        super(Element.class);
        // An empty set is rejected because no element could ever match it; the no-arg constructor
        // gives the unrestricted case.
        checkArgument(!xmlElementQNames.isEmpty(), "Qualified names set is empty");
        // The copy keeps later changes to the caller's set from affecting filtering.
        this.xmlElementQNames = ImmutableSet.copyOf(xmlElementQNames);
    }

    @Override
    public final Optional<Set<QName>> getXMLElementQNames() {
        return Optional.fromNullable(this.xmlElementQNames);
    }

    @Override
    public boolean filterXMLElement(final Element xmlElement) {
        if (this.xmlElementQNames != null) {
            // Matching is on the full QName, so the namespace must match as well as the local
            // name.
            return this.xmlElementQNames.contains(xmlElement.getQName());
        }
        return true;
    }

    @Override
    protected Builder<?> createProblem(final IProblemInfo.IType problemType,
            final String message, final Object... args) {
        return new Builder<Builder<?>>(problemType, message, args);
    }

    protected class Builder<B extends Builder<?>>
            extends AbstractCheck<Element>.Builder<B> {

        @Nullable
        private String propertyTabId;

        protected Builder(final IProblemInfo.IType problemType,
                final String message, final Object... args) {
            super(problemType, message, args);
        }

        public B propertyTabId(String propertyTabId) {
            // A tab id may be set at most once per builder; a second call throws
            // IllegalStateException, and null throws NullPointerException.
            checkState(this.propertyTabId == null,
                    "Property tab identifier already specified");
            this.propertyTabId = checkNotNull(propertyTabId);
            return self();
        }

        @Override
        protected IProblemInfo<Element> createProblemInfo() {
            return new XMLProblemInfo(this);
        }
    }

    protected static class XMLProblemInfo
            extends AbstractCheck.ProblemInfo<Element> {

        @Nullable
        private final String propertyTabId;

        protected XMLProblemInfo(final Builder<?> builder) {
            super(builder);
            this.propertyTabId = builder.propertyTabId;
        }

        public Optional<String> getPropertyTabId() {
            return Optional.fromNullable(this.propertyTabId);
        }
    }
}
