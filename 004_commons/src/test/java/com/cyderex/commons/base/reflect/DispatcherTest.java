/*
 * Exercises dispatchers built with DefaultDispatcher.Builder. Methods are registered under names,
 * optionally with implied trailing arguments. Instance methods become callable once the dispatcher
 * is bound to a receiver. CompoundDispatcher searches several dispatchers. The tests also check
 * overload choice and the exceptions thrown for an unknown name.
 */
package com.cyderex.commons.base.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;

public class DispatcherTest {

	@Test
	public void dispatchesByNameWithImpliedArgumentsAndReceivers() throws Exception {
		DefaultDispatcher dispatcher = new DefaultDispatcher.Builder()
				.method("hex", Integer.class.getMethod("parseInt", String.class, int.class)).implying(16).add()
				.method("join", String.class.getMethod("concat", String.class)).add()
				.build();

		// static methods need no receiver; the implied radix completes the call
		assertEquals(255, dispatcher.invokeMethod("hex", "ff"));
		// Only String is given: the implied int is not among the parameter types a caller must
		// match.
		assertTrue(dispatcher.hasMatchingMethod("hex", String.class));
		// an instance method is only reachable through a dispatcher bound to a receiver
		assertFalse(dispatcher.getMethodNames().contains("join"));
		// Binding "ab" as receiver makes join call "ab".concat("c").
		Dispatcher bound = dispatcher.createInstance("ab");
		assertEquals("abc", bound.invokeMethod("join", "c"));

		// a compound dispatcher asks each of its dispatchers in turn
		DefaultDispatcher other = new DefaultDispatcher.Builder()
				.method("upper", String.class.getMethod("toUpperCase")).add().build();
		Dispatcher both = new CompoundDispatcher(bound, other.createInstance("xy"));
		// upper exists only in the second dispatcher, bound to "xy"; join is found in the first,
		// bound to "ab", giving "abz".
		assertEquals("XY", both.invokeMethod("upper"));
		assertEquals("abz", both.invokeMethod("join", "z"));
	}

	@Test
	public void anUnknownNameIsRefusedWithItsName() throws Exception {
		try {
			new DefaultDispatcher.Builder().build().invokeMethod("missing");
			fail();
		} catch (IllegalArgumentException e) {
			// DefaultDispatcher wraps the checked NoSuchMethodException in an
			// IllegalArgumentException, while CompoundDispatcher throws the checked one itself.
			assertTrue(e.getCause() instanceof NoSuchMethodException);
			assertTrue(e.getMessage().contains("'missing'"));
		}
	}

	@Test
	public void aFixedArityOverloadBeatsAVarargsOne() throws Exception {
		DefaultDispatcher dispatcher = new DefaultDispatcher.Builder()
				.method("same", Arrays.class.getMethod("asList", Object[].class)).add()
				.method("same", Objects.class.getMethod("equals", Object.class, Object.class)).add()
				.build();

		// asList(Object...) would also accept two arguments; the result true rather than a list
		// shows that equals was chosen.
		assertEquals(true, dispatcher.invokeMethod("same", "a", "a"));
	}

	@Test
	public void aCompoundDispatcherRefusesAnUnknownNameWithTheCheckedException() throws Exception {
		Dispatcher both = new CompoundDispatcher(new DefaultDispatcher.Builder().build());
		try {
			both.invokeMethod("missing");
			fail();
		} catch (NoSuchMethodException e) {
			assertTrue(e.getMessage().contains("'missing'"));
		}
	}
}
