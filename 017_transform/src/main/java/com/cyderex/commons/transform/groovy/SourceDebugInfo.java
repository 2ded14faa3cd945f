/*
 * Describes how a generated script maps back to its source file for debugging, pairing the source
 * path and a stratum name with a RelocationMap. On first request it turns the relocation map into
 * a SourceMap and caches it. It then returns the part covering the input lines under the caller's
 * final file name.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.RelocationMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

final class SourceDebugInfo {

    private final String sourceFilePath;
    private final String stratum;
    private final RelocationMap relocationMap;
    private SourceMap sourceMap;

    SourceDebugInfo(String sourceFilePath, String stratum,
            RelocationMap relocationMap) {
        if (sourceFilePath == null || stratum == null || relocationMap == null) {
            throw new NullPointerException();
        }
        this.sourceMap = null;
        this.sourceFilePath = sourceFilePath;
        this.stratum = stratum;
        this.relocationMap = relocationMap;
    }

    public String getFilePath() {
        return sourceFilePath;
    }

    public String getStratum() {
        return stratum;
    }

    public RelocationMap getRelocationMap() {
        return relocationMap;
    }

    /**
     * Returns null unless both the input start line and end line of the built map are positive;
     * otherwise it returns the sub-map covering that whole input range.
     */
    public SourceMap getSourceMap(String finalFileName) {
        if (finalFileName == null) {
            throw new NullPointerException();
        }
        initSourceMap();
        return sourceMap.getInputStartLine() > 0&&sourceMap.getInputEndLine()>0 ? sourceMap
                .subMapOfInput(finalFileName, sourceMap.getInputStartLine(),
                        sourceMap.getInputEndLine())
                : null;
    }

    /**
     * The map is built once; later calls reuse the cached instance.
     */
    private void initSourceMap() {
        if (sourceMap != null) {
            return;
        }
        SourceMap.Builder builder = new SourceMap.Builder("DUMMY", stratum);
        // The file name is the last part of the path split on the platform separator. The file
        // path is made relative by GroovyRuntimeHelper and written with '/' separators.
        List<String> pathSteps = Arrays.asList(StringUtils.split(
                sourceFilePath, SystemUtils.FILE_SEPARATOR));
        String fileName = pathSteps.get(pathSteps.size() - 1);
        String filePath = GroovyRuntimeHelper
                .computeRelativeFilePath(new File(sourceFilePath));
        builder.file(fileName, filePath.replace(SystemUtils.FILE_SEPARATOR,
                "/"));
        // An atomic section maps head to tail as a single range. Otherwise consecutive mappings
        // are joined: a section with head H, deltas D1 and D2 and tail T adds three ranges, H to
        // D1, D1 to D2 and D2 to T.
        for (RelocationMap.Section section : relocationMap.getSections()) {
            if (section.isAtomic()) {
                addMappingToSmap(builder, section.getHead(), section.getTail());
            } else {
                RelocationMap.Mapping lastMapping = section.getHead();
                for (RelocationMap.Mapping delta : section.getDeltas()) {
                    addMappingToSmap(builder, lastMapping, delta);
                    lastMapping = delta;
                }
                addMappingToSmap(builder, lastMapping, section.getTail());
            }
        }
        sourceMap = builder.build();
    }

    /**
     * Passes the target values of both mappings first, then their source values.
     */
    private void addMappingToSmap(SourceMap.Builder builder, RelocationMap.Mapping start,
            RelocationMap.Mapping end) {
        builder.addSection(start.getTarget(), end.getTarget(),
                start.getSource(), end.getSource());
    }

    public String toString() {
        return new StringBuilder(stratum).append(" compiled from ").append(
                sourceFilePath).toString();
    }

}
