/*
 * Lists the kinds of serial. Each has a debug label, the set of editions it accepts and a provider
 * of its license URL. supportEditionId tests membership in that set. getDescription builds a
 * two-line text on first use and keeps it. Only CRM_BASED lists editions, and its provider derives
 * the URL from the configuration's license type.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.startup.WRUIStartupPlugin.EditionId;
import com.cyderex.services.licensing.client.LicenseType;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public enum SerialType {
    UNKNOWN(
            "Unknown",
            new EditionId[] { },
            new ILicenseURLProvider.DefaultLicenseURLProvider("unknown")
    ),
    /**
     * Application-licence serials of the former scheme. Serials are all CRM based now, so
     * getSerialType never yields it.
     */
    RUNTIME(
            "Runtime",
            new EditionId[] { },
            new ILicenseURLProvider.DefaultLicenseURLProvider("runtime")
    ),
    CRM_BASED(
            "Serial based on CRM",
            new EditionId[]{
                    EditionId.Enterprise_Platform,
                    EditionId.Web_Platform_Professional_Edition,
                    EditionId.Web_Platform_Community_Edition,
                    EditionId.Mobile_Platform_Professional_Edition,
                    EditionId.Mobile_Platform_Community_Edition,
                    EditionId.BPM_Platform_Professional_Edition,
                    EditionId.BPM_Platform_Community_Edition
            },
            new ILicenseURLProvider() {

                @Override
                public String getLicenseURL(Configuration configuration) {
                    // Without a license type there is no URL. Otherwise a default provider built
                    // from the lower-cased constant name of the type does the work.
                    LicenseType licenseType = configuration.getLicenseType();
                    if (licenseType == null)
                        return null;
                    return new DefaultLicenseURLProvider(licenseType.name().toLowerCase()).getLicenseURL(configuration);
                }
            }
    );

    /**
     * The free BPM edition's serial type of former versions: a serial of no known type.
     */
    public static final SerialType BPM_FREE = UNKNOWN;

    /**
     * The token that stands for the serial type in the former protocol's request and activation codes.
     */
    public final String requestCode = name();
    private final String debugLabel;
    private final ILicenseURLProvider fLicenseURLProvider;
    /**
     * Package-private so that SerialTypeHelper can check the editions when it loads. Duplicates in
     * the array collapse, and a null array gives an empty set.
     */
    final Iterable<EditionId> editionIds;
    private String description;

    SerialType(String debugLabel, EditionId[] editionIds, ILicenseURLProvider licenseURLProvider) {
        // A null label becomes "".
        this.debugLabel = StringUtils.defaultString(debugLabel);
        if (editionIds != null)
            this.editionIds = Collections.unmodifiableSet(Sets.<EditionId>newHashSet(editionIds));
        else
            this.editionIds = Collections.emptySet();
        // A null provider throws a NullPointerException while the enum initializes.
        this.fLicenseURLProvider = Preconditions.checkNotNull(licenseURLProvider);
    }

    @Nonnull
    ILicenseURLProvider getLicenseURLProvider() {
        return fLicenseURLProvider;
    }

    public boolean supportEditionId(EditionId editionId) {
        Preconditions.checkNotNull(editionId);
        // Enum constants are singletons, so comparing by identity is enough.
        for (EditionId eid : editionIds)
            if (eid == editionId)
                return true;
        return false;
    }

    private String computeDescription() {
        List<String> lines = Lists.newArrayList();
        // The enum does not override toString, so the name appears twice, e.g. "CRM_BASED 'Serial
        // based on CRM' CRM_BASED". The editions come from a HashSet, so their order is not fixed.
        lines.add(toString() + " '" + debugLabel + "' " + name());
        lines.add("  Supported editions .............. : " + Joiner.on(", ").join(editionIds));

        return Joiner.on("\n").join(lines);
    }

    public final String getDescription() {
        if (description == null)
            description = computeDescription();
        if (description == null)
            description = toString();
        return description;
    }
}
