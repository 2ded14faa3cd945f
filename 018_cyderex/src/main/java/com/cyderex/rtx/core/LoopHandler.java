/*
 * Tracks which loop units are open in an operation chain. One handler is stored per operation
 * context under a fixed key, so every unit working on that context shares it.
 */
package com.cyderex.rtx.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loops running in an operation chain (kept in the operation context): the loop units
 * started and not yet ended, with the context they started in.
 */
public class LoopHandler {

	private static final String KEY = "com.cyderex.rtx.LOOP_HANDLER";

	private final Map loops = new LinkedHashMap();

	public static LoopHandler get(Map operationContext) {
		LoopHandler h = (LoopHandler) operationContext.get(KEY);
		if (h == null) {
			h = new LoopHandler();
			operationContext.put(KEY, h);
		}
		return h;
	}

	public void startLoop(String loopId, Map operationContext) {
		// Starting a loop that is already open keeps the context it was first started with.
		if (!loops.containsKey(loopId)) {
			loops.put(loopId, operationContext);
		}
	}

	public void endLoop(String loopId) {
		loops.remove(loopId);
	}

	public boolean isInLoop(String loopId) {
		return loops.containsKey(loopId);
	}
}
