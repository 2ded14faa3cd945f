package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Represents a script kind, composed by a purpose and a output type (fqcn).
 */
public final class ScriptKind {

    /**
     * Any type, purpose "generic".
     */
    public static final ScriptKind GENERIC = of("generic");
    
    private final String purpose;
    
    private final String type;
    
    @Override
    public String toString() {
        // A null field prints as "*".
        return (purpose != null ? purpose : "*") + "/" + (type != null ? type : "*");
    }
    
    private ScriptKind(String purpose, String type) {
        this.purpose = purpose;
        this.type = type;
    }
    
    public String getPurpose() {
        return purpose;
    }

    public String getType() {
        return type;
    }

    /**
     * Creates a script kind with no specific type constraints, for an
     * arbitrary purpose.
     * @param purpose
     *            the desired script purpose
     */
    public static ScriptKind of(@Nullable String purpose) {
        return new ScriptKind(purpose, null);
    }
    
    /**
     * Creates a script kind for a specific purpose and type.
     * Either one or both can be null, meaning that the value
     * is unconstrained (i.e. it may accept any value).
     * @param purpose
     *            the desired script purpose
     * @param type
     *            fully qualified name of the desired output type
     */
    public static ScriptKind of(@Nullable String purpose, @Nullable String type) {
        return new ScriptKind(purpose, type);
    }

    /**
     * Parse a script kind from a string representation
     * produced by {@link #toString()} method.
     * @param kind
     *            the script kind string representation
     */
    public static ScriptKind parse(String kind) {
        Preconditions.checkNotNull(kind);
        // Limit 2 keeps any further '/' inside the type. Input with no '/' gives a null type,
        // meaning any type. Purpose is never null here and keeps "*" as literal text; a type of "*" means any type.
        final String[] parts = kind.split("/", 2);
        final String purpose = parts.length >= 1 ? parts[0] : null;
        final String type = parts.length >= 2 && !"*".equals(parts[1]) ? parts[1] : null;
        return new ScriptKind(purpose, type);
    }

    /** Tests a particular purpose and type. */
    public boolean matches(@Nullable String purpose, @Nullable String type) {
        // A null on either side matches anything, so the test is symmetric.
        if (this.purpose != null && purpose != null
                && !this.purpose.equals(purpose)) {
            return false;
        }
        if (this.type != null && type != null
                && !this.type.equals(type)) {
            return false;
        }
        return true;
    }

    /** Tests a particular script kind. */
    public boolean matches(@Nullable ScriptKind kind) {
        // A null kind never matches, unlike matches(null, null), which always does.
        if (kind == null)
            return false;
        return matches(kind.purpose, kind.type);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof ScriptKind)) {
            return false;
        }
        final ScriptKind that = (ScriptKind) obj;
        // Unlike matches, equality needs both fields to be exactly equal, nulls included.
        return Objects.equal(purpose, that.purpose)
                && Objects.equal(type, that.type);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(purpose, type);
    }

}
