package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.OffsetMapper;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.RelocationMap;
import com.cyderex.commons.transform.Span;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**A Groovy source file carrying mappings between its
 * <i>expanded</i> counterpart and the <i>original</i> source it comes
 * from.
 *
 * The <i>expanded</i> source holds the source as it is consumed by
 * the parser, while the <i>original</i> source is what the user sees.
 */
final class Source {

    /**
     * Orders marks by offset only; the start flag plays no part in comparison or binary search.
     */
    private static class AtomicMark implements Comparable<AtomicMark> {
        final boolean start;
        final int offset;

        AtomicMark(boolean start, int offset) {
            this.start = start;
            this.offset = offset;
        }

        @Override
        public int compareTo(AtomicMark o) {
            return offset - o.offset;
        }
    }

    private final String original;
    private final String expanded;
    private final OffsetMapper expandedMapper;
    private final RelocationMap expandedToOriginal;
    private final List<AtomicMark> expandedAtomicMarks;

    /**
     * Builds a new source mapper holding mapping data between
     * expanded and original sources.
     */
    public Source(String original, String expanded) {
        this.original =  Preconditions.checkNotNull(original);
        this.expanded =  Preconditions.checkNotNull(expanded);
        // The expanded mapper must exist before buildRelocationMap, which reads it.
        expandedMapper =  new OffsetMapper(expanded);
        ImmutableList.Builder<AtomicMark> atomicMarks = ImmutableList.builder();
        expandedToOriginal = buildRelocationMap(expanded, expandedMapper, new OffsetMapper(original), atomicMarks);
        // Marks are added in scan order, so the list is ascending by offset, as the binary search
        // in computeEnlargedExpandedSpan requires.
        expandedAtomicMarks = atomicMarks.build();
    }

    /**
     * A point marker opens a section from its end; the next marker of any kind closes it at its
     * own start. Begin marks are pinned at the comment's start and end marks at the comment's end,
     * so each atomic range includes its marker comments.
     */
    private static RelocationMap buildRelocationMap(String source, OffsetMapper mapper, OffsetMapper targetMapper, ImmutableList.Builder<AtomicMark> atomicMarks) {
        RelocationMap map = new RelocationMap();
        boolean inSection = false;

        //Scan for OFFSET markers inside the intermediate
        Matcher m = OffsetMarker.commentPattern().matcher(source);

        while (m.find()) {
            OffsetMarker marker = OffsetMarker.parseFromComment(m.group());
            // Marker offsets are original-source offsets, so they are resolved with the target
            // mapper.
            Position targetPos = targetMapper.getPosition(marker.getOffset());

            if (inSection) {
                //close previous section
                map.pinTail(mapper.getPosition(m.start()), targetPos);
                inSection = false;
            }

            if (marker.isBegin()) {
                map.pinAtomStart(mapper.getPosition(m.start()), targetPos);
                atomicMarks.add(new AtomicMark(true, m.start()));
            } else if (marker.isEnd()) {
                map.pinAtomEnd(mapper.getPosition(m.end()), targetPos);
                atomicMarks.add(new AtomicMark(false, m.end()));
            } else {
                assert marker.isPoint();

                map.pinHead(mapper.getPosition(m.end()), targetPos);
                inSection = true;
            }
        }
        return map;
    }

    /**Original source
     */
    String getOriginal() {
        return original;
    }

    /**The corresponding source after expanding
     */
    String getExpanded() {
        return expanded;
    }

    /**Computes the corresponding original span for the given expanded source range
     */
    Span computeOriginalSpan(int expandedStartOffset, int expandedEndOffset) {
        Position startPos = expandedMapper.getPosition(expandedStartOffset);
        Position endPos = expandedMapper.getPosition(expandedEndOffset);

        return computeOriginalSpan(startPos, endPos);
    }

    /**Computes the corresponding original span for the given expanded source range
     */
    Span computeOriginalSpan(Position expandedStart, Position expandedEnd) {
        return expandedToOriginal.computeTargetSpan(new Span(expandedStart, expandedEnd));
    }

    /**Computes the corresponding original span for the given span
     */
    Span computeOriginalSpan(Span expandedSpan) {
        return computeOriginalSpan(expandedSpan.getStart(), expandedSpan.getEnd());
    }

    /**Computes the expanded span for the given expanded offset range
     */
    Span computeExpandedSpan(int expandedStartOffset, int expandedEndOffset) {
        return new Span(expandedMapper.getPosition(expandedStartOffset),
                expandedMapper.getPosition(expandedEndOffset));
    }

    /**Computes the expanded span for the given expanded position range
     */
    Span computeExpandedSpan(Position expandedStart, Position expandedEnd) {
        // getOffset is called with line and column one above the Position's values, so the two use
        // bases that differ by one.
        int startOffset = expandedMapper.getOffset(expandedStart.getLine() + 1, expandedStart.getColumn() + 1);
        int endOffset = expandedMapper.getOffset(expandedEnd.getLine() + 1, expandedEnd.getColumn() + 1);

        return computeExpandedSpan(startOffset, endOffset);
    }

    /**Computes the expanded span for the given expanded span
     */
    Span computeExpandedSpan(Span expandedSpan) {
        return computeExpandedSpan(expandedSpan.getStart(), expandedSpan.getEnd());
    }

    /**Computes a slightly enlarged expanded span for the given offset range
     * such that the returned span shares the same boundaries of any
     * <i>atomic</i> offset mark adjacent to the given range.
     */
    Span computeEnlargedExpandedSpan(int expandedStartOffset, int expandedEndOffset) {
        // Example with marks begin@10 and end@40: a start of 15 gives binarySearch -2, so index 0
        // holds begin@10. An end of 30 gives insertion point 1, so index 1 holds end@40. The
        // result is 10..40.
        AtomicMark startBoundary = new AtomicMark(true, expandedStartOffset);
        int precedingOffset = Collections.binarySearch(expandedAtomicMarks, startBoundary);
        AtomicMark precedingBoundary;

        if (precedingOffset < 0) {
            // Insertion point minus one gives the last mark below the offset; -1 means none.
            precedingOffset = -(precedingOffset + 1) - 1;
            precedingBoundary = (precedingOffset >= 0) ? expandedAtomicMarks.get(precedingOffset) : null;
        } else {
            precedingBoundary = expandedAtomicMarks.get(precedingOffset);
        }
        //now precedingBoundary is the greatest mark at or before expandedStartOffset, possibly null

        AtomicMark endBoundary = new AtomicMark(false, expandedEndOffset);
        int followingOffset = Collections.binarySearch(expandedAtomicMarks, endBoundary);
        AtomicMark followingBoundary;

        if (followingOffset < 0) {
            followingOffset = -(followingOffset + 1);
            // The insertion point equals the list size when no mark follows.
            followingBoundary = (followingOffset < expandedAtomicMarks.size()) ? expandedAtomicMarks.get(followingOffset) : null;
        } else {
            followingBoundary = expandedAtomicMarks.get(followingOffset);
        }
        //now followingBoundary is the least mark at or after expandedEndOffset, possibly null

        //Only if both <precedingBoundary, followingBoundary> represent a consistent interval
        //we use its endpoints to create the area
        if (precedingBoundary != null && followingBoundary != null
                && precedingBoundary.start && !followingBoundary.start) {
            return new Span(expandedMapper.getPosition(precedingBoundary.offset),
                    expandedMapper.getPosition(followingBoundary.offset));
        } else {
            // Falls back to the unenlarged span when either side has no mark, or the marks are not
            // begin then end.
            return computeExpandedSpan(expandedStartOffset, expandedEndOffset);
        }
    }

    /**Computes a slightly enlarged expanded span for the given expanded position range
     * such that the returned span shares the same boundaries of any
     * <i>atomic</i> offset mark adjacent to the boundaries of the given one.
     */
    Span computeEnlargedExpandedSpan(Position expandedStart, Position expandedEnd) {
        int startOffset = expandedMapper.getOffset(expandedStart.getLine() + 1, expandedStart.getColumn() + 1);
        int endOffset = expandedMapper.getOffset(expandedEnd.getLine() + 1, expandedEnd.getColumn() + 1);

        return computeEnlargedExpandedSpan(startOffset, endOffset);
    }

    /**Computes a slightly enlarged expanded span for the given expanded span
     * such that the returned span shares the same boundaries of any
     * <i>atomic</i> offset mark adjacent to the boundaries of the given one.
     */
    Span computeEnlargedExpandedSpan(Span expandedSpan) {
        return computeEnlargedExpandedSpan(expandedSpan.getStart(), expandedSpan.getEnd());
    }

    @Override
    public String toString() {
        // Returns the expanded text, not the original.
        return expanded;
    }
}
