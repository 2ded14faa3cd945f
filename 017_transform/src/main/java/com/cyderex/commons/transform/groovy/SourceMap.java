/*
 * Holds line ranges that map template lines to generated script lines and renders them as SMAP
 * text for a class's debug extension. The Builder turns 0-based Position ranges into 1-based
 * sections, and the built map cannot be changed. subMapOfInput and subMapOfOutput keep the
 * sections that overlap a line range and reuse the same section arrays in a map for another output
 * file.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JSR-45 source map (SMAP) from the lines of one input file (the template) to the lines of the
 * generated script, for the SourceDebugExtension of a compiled class. Lines are 1-based.
 */
final class SourceMap {

    private final String outputFileName;
    private final String stratum;
    private final String fileName;
    private final String filePath;
    /** Each entry: input start, input end, output start, output end. */
    private final List<int[]> sections;

    private SourceMap(String outputFileName, String stratum, String fileName, String filePath, List<int[]> sections) {
        this.outputFileName = outputFileName;
        this.stratum = stratum;
        this.fileName = fileName;
        this.filePath = filePath;
        // Only the list is wrapped: the int arrays inside are shared between maps, and nothing in
        // this class writes to them.
        this.sections = Collections.unmodifiableList(sections);
    }

    /** The first mapped input line, 0 if nothing is mapped. */
    int getInputStartLine() {
        int line = 0;
        for (int[] s : sections) {
            // The first section seeds the minimum because 0 means none yet; with 1-based lines no
            // real line is 0.
            line = (line == 0) ? s[0] : Math.min(line, s[0]);
        }
        return line;
    }

    /** The last mapped input line, 0 if nothing is mapped. */
    int getInputEndLine() {
        int line = 0;
        for (int[] s : sections) {
            line = Math.max(line, s[1]);
        }
        return line;
    }

    /** The sections whose input lines meet firstLine..lastLine, for the given output file. */
    SourceMap subMapOfInput(String outputFileName, int firstLine, int lastLine) {
        return subMap(outputFileName, 0, firstLine, lastLine);
    }

    /** The sections whose output lines meet firstLine..lastLine, for the given output file. */
    SourceMap subMapOfOutput(String outputFileName, int firstLine, int lastLine) {
        return subMap(outputFileName, 2, firstLine, lastLine);
    }

    private SourceMap subMap(String outputFileName, int index, int firstLine, int lastLine) {
        List<int[]> sub = new ArrayList<int[]>();
        for (int[] s : sections) {
            // Overlap test on one pair of columns: the section 5..8 meets the range 7..10 because
            // 5 <= 10 and 8 >= 7, while 11..12 does not. Index 0 picks the input columns and index
            // 2 the output columns.
            if (s[index] <= lastLine && s[index + 1] >= firstLine) {
                sub.add(s);
            }
        }
        return new SourceMap(outputFileName, stratum, fileName, filePath, sub);
    }

    /**
     * The SMAP text. A section whose input and output have as many lines maps them one to one;
     * otherwise each output line maps to the input line at the same distance, clamped to the last.
     */
    @Override
    public String toString() {
        // The SMAP header holds the output file name and the default stratum, followed by the
        // stratum, file and line sections; the single input file has id 1.
        StringBuilder sb = new StringBuilder("SMAP\n").append(outputFileName).append('\n').append(stratum).append('\n');
        sb.append("*S ").append(stratum).append('\n');
        sb.append("*F\n+ 1 ").append(fileName).append('\n').append(filePath).append('\n');
        sb.append("*L\n");
        for (int[] s : sections) {
            int inputCount = s[1] - s[0] + 1;
            if (inputCount == s[3] - s[2] + 1) {
                sb.append(s[0]).append("#1,").append(inputCount).append(':').append(s[2]).append('\n');
            } else {
                for (int out = s[2]; out <= s[3]; out++) {
                    sb.append(s[0] + Math.min(out - s[2], inputCount - 1)).append("#1:").append(out).append('\n');
                }
            }
        }
        return sb.append("*E\n").toString();
    }

    static final class Builder {

        private final String outputFileName;
        private final String stratum;
        private String fileName;
        private String filePath;
        private final List<int[]> sections = new ArrayList<int[]>();

        Builder(String outputFileName, String stratum) {
            this.outputFileName = outputFileName;
            this.stratum = stratum;
        }

        Builder file(String fileName, String filePath) {
            this.fileName = fileName;
            this.filePath = filePath;
            return this;
        }

        /** Maps the input lines inputStart..inputEnd onto the output lines outputStart..outputEnd. */
        Builder addSection(Position inputStart, Position inputEnd, Position outputStart, Position outputEnd) {
            sections.add(new int[] { inputStart.getLine() + 1, Math.max(inputStart.getLine(), inputEnd.getLine()) + 1,
                    outputStart.getLine() + 1, Math.max(outputStart.getLine(), outputEnd.getLine()) + 1 });
            return this;
        }

        SourceMap build() {
            // The list is copied, so sections added later do not change maps that were already
            // built.
            return new SourceMap(outputFileName, stratum, fileName, filePath, new ArrayList<int[]>(sections));
        }
    }
}
