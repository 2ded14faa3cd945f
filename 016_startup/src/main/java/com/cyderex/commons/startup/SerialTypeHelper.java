/*
 * Maps serials to serial types, reads and writes the stored credentials, checks a serial against
 * the running edition and asks a server for a serial from a password. Two static initializers run
 * when the class loads. One resolves the IDE feature's license page to a file URL. The other fails
 * class loading unless every enabled edition is listed by the CRM-based serial type. Each
 * credentials call works on a new CredentialsFile.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.commons.startup.WRUIStartupPlugin.EditionId;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.internal.data.ActivationFileValidation;
import com.cyderex.commons.startup.internal.data.CredentialsFile;
import com.cyderex.commons.startup.internal.server.GetSerialHelper;
import com.cyderex.commons.startup.internal.server.IGetSerialServerResponse;

import java.net.URL;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IBundleGroup;

public final class SerialTypeHelper {
    static final Collection<CloudServiceType> ALL_CLOUD_SERVICE_TYPES = ImmutableSet.of(
            CloudServiceType.AMAZON_ELASTIC_BEANSTALK,
            CloudServiceType.CYDEREX_CLOUD,
            CloudServiceType.OPENSHIFT
    );
    static final Collection<CloudServiceType> ONLY_CYDEREX_CLOUD_SERVICE_TYPE = ImmutableSet.of(
            CloudServiceType.CYDEREX_CLOUD
    );
    public static final String LICENSE_URL_AS_STRING;

    static {
        // Stays null when there is no feature group or the licenseHref property is missing or
        // malformed. It also stays null when FileLocator cannot turn the bundle URL into a file:
        // URL. Every Throwable is swallowed so that the class still loads.
        String licenseURLAsStringTemp = null;
        try {
            IBundleGroup group = Engine.getIDEFeatureBundleGroup();
            if (group != null) {
                URL licenseURL = new URL(group.getProperty("licenseHref"));
                licenseURLAsStringTemp = FileLocator.toFileURL(licenseURL).toString();
            }
        } catch (Throwable ignore) {
        }
        LICENSE_URL_AS_STRING = licenseURLAsStringTemp;
    }
    

    // every enabled edition must be supported by the CRM based serial type
    static {
        final Set<EditionId> set = Sets.newHashSet();
        for (EditionId editionId : SerialType.CRM_BASED.editionIds) {
            if (!editionId.enabled)
                continue;
            set.add(editionId);
        }
        for (EditionId editionId : EditionId.values()) {
            if (!editionId.enabled)
                continue;
            // Example: an enabled edition missing from CRM_BASED's list makes remove return false.
            // checkState then throws, and the class fails to initialize.
            Preconditions.checkState(set.remove(editionId));
        }
        Preconditions.checkState(set.isEmpty());
    }

    /**
     * Any non-empty serial counts as CRM_BASED; its format is not checked.
     */
    public static final SerialType getSerialType(String serial) {
        if (Strings.isNullOrEmpty(serial))
            return SerialType.UNKNOWN;

        return SerialType.CRM_BASED;
    }

    /**
     * The serial type of a former protocol code's token; UNKNOWN when no type has it.
     */
    public static final SerialType getSerialTypeByRequestCode(String requestCode) {
        // requestCode equals name(), so "RUNTIME" yields RUNTIME. The match is case-sensitive, and
        // null or an unknown text yields UNKNOWN.
        for (SerialType serialType : SerialType.values())
            if (serialType.requestCode.equals(requestCode))
                return serialType;
        return SerialType.UNKNOWN;
    }

    public static final CredentialsInfo readCurrentCredentials() {
        return new CredentialsFile().getCredentialsInfo();
    }

    public static final Pair<String, String> readCurrentNameAndSerial() {
        final CredentialsInfo credentialsInfo = readCurrentCredentials();
        // The name comes first in the pair, the serial second.
        return new Pair<String, String>(credentialsInfo.name, credentialsInfo.serial);
    }

    /**
     * Keeps the stored password. Returns an error label or null, as setCredentials.
     */
    public static final String setNameAndSerial(String name, String serial) {
        return setCredentials(new CredentialsInfo(name, readCurrentCredentials().password, serial));
    }

    /**
     * A null argument stores the EMPTY credentials. The values returned by setName and setSerial
     * are what gets validated. Validation runs only when read returns -1 or when write or read
     * throws. Otherwise the result is null, meaning no error.
     */
    public static final String setCredentials(CredentialsInfo newCredentialsInfo) {
        if (newCredentialsInfo == null)
            newCredentialsInfo = CredentialsInfo.EMPTY;
        CredentialsFile serialFile = new CredentialsFile();
        final String newName = serialFile.setName(newCredentialsInfo.name);
        serialFile.setPassword(newCredentialsInfo.password);
        final String newSerial = serialFile.setSerial(newCredentialsInfo.serial);
        int readResult = 0;
        try {
            serialFile.write();
            readResult = serialFile.read();
        } catch (Exception e) {
            readResult = -1;
        }
        if (readResult == -1) {
            return validateSerial(newName, newSerial);
        }
        return null;
    }

    /**
     * A blank serial gives null. Any other serial is CRM_BASED, so an error label comes back only
     * when the running edition is not in CRM_BASED's list.
     */
    public static final String validateSerial(String name, String serial) {
        if (StringUtils.isBlank(serial))
            return null;
        if (!getSerialType(serial).supportEditionId(WRUIStartupPlugin.EDITION_ID))
            return ActivationFileValidation.INVALID_SERIAL_FOR_EDITION.getLabel();
        if (StringUtils.isBlank(name))
            return null;
        return null;
    }

    public static final IGetSerialServerResponse getSerialFromPassword(String username, String password, String version, String buildId) {
        // Stays null when the password is blank or the request throws. Errors are printed only
        // when DEBUG is on.
        IGetSerialServerResponse serverResponse = null;
        try {
            if (Configuration.DEBUG) {
                // The password shows as "***", or as null when absent.
                Engine.printOutCommand("Get serial from password '" + (password != null ? "***" : null) + "'", true);
            }
            if (!StringUtils.isBlank(password)) {
                Configuration conf = Engine.getCurrentConfiguration();
                serverResponse = GetSerialHelper.sendRequest(conf, username, password, version, buildId);
            }
        } catch (Throwable e) {
            if (Configuration.DEBUG) {
                Engine.printOutCommand("ERROR!:\n"+serverResponse, true);
            }
        }
        return serverResponse;
    }

}
