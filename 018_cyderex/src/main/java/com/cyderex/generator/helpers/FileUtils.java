/*
 * Looks up a file path's encoding in the "fileEncodings" map stored in wr, returning null for a
 * blank path or when that map is absent.
 */
package com.cyderex.generator.helpers;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FileUtils {
    public static String getFileEncoding(final String filePath, final Map<String, Object> wr) {
        if (!StringUtils.isBlank(filePath)) {
            final Map<String, String> encodings = (Map)wr.get("fileEncodings");
            if (encodings != null) {
                return encodings.get(filePath);
            }
        }
        return null;
    }
}
