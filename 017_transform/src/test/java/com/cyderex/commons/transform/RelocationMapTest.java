package com.cyderex.commons.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Relocation of source positions inside an atom to the target span of the whole atom.
 */
public class RelocationMapTest {

	@Test
	public void aPositionInAnAtomMapsToTheWholeAtom() {
		RelocationMap map = new RelocationMap();
		map.pinAtomStart(new Position(2, 0, 2), new Position(10, 1, 0));
		map.pinAtomEnd(new Position(7, 0, 7), new Position(30, 3, 4));
		Span atStart = map.computeTargetSpan(new Position(2, 0, 2));
		assertEquals(new Position(10, 1, 0), atStart.getStart());
		assertEquals(new Position(30, 3, 4), atStart.getEnd());
		assertEquals(new Position(30, 3, 4), map.computeTargetSpan(new Position(4, 0, 4)).getEnd());

		RelocationMap open = new RelocationMap();
		open.pinAtomStart(new Position(2, 0, 2), new Position(10, 1, 0));
		assertEquals(new Position(4, 0, 4), open.computeTargetSpan(new Position(4, 0, 4)).getStart());
	}

	@Test
	public void aLineBeforeAnyPinMapsToAnEmptySpanOnThatLine() {
		RelocationMap map = new RelocationMap();
		map.pinHead(new Position(40, 3, 0), new Position(90, 7, 0));
		Span line = map.computeTargetSpan(1);
		assertEquals(1, line.getLine());
		assertTrue(line.isEntireLine());
	}
}
