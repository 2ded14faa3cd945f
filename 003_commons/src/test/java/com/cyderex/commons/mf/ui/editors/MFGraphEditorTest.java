package com.cyderex.commons.mf.ui.editors;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The circle polygon used to round tool bar shells: the upper half left to right, then the lower
 * half right to left, every slot filled.
 */
public class MFGraphEditorTest {

	@Test
	public void theCirclePolygonHoldsBothHalves() {
		assertArrayEquals(new int[] { 9, 10, 10, 11, 11, 10, 11, 10, 10, 9, 9, 10 },
				MFGraphEditor.circle(1, 10, 10));
	}
}
