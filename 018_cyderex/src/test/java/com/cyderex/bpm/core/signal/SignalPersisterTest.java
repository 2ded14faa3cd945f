/*
 * Reads a signal from in-memory XML, edits its parameter list the way an editor would, and checks
 * that the edited signal survives a write and a re-read unchanged. The single scenario runs in
 * order: parse and resolve lookups, clone, add a parameter through a replacement list, confirm
 * that a parameter made by another signal is refused, then serialize and compare.
 */
package com.cyderex.bpm.core.signal;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Signal editor side: a signal file read, a parameter added as the signal editor adds it,
 * the markers' locations resolved, written and read back.
 */
public class SignalPersisterTest {

	static Signal read(byte[] content) throws Exception {
		// readSignal returns a pair, and only its first member, the signal, is kept; the second
		// argument is passed as null.
		return SignalPersister.readSignal(new ByteArrayInputStream(content), null).first;
	}

	@Test
	public void editAndRoundTrip() throws Exception {
		Signal signal = read(("<?bpm version=\"2.1\"?><Signal uuid='s1'><Parameter uuid='p1' name='order' type='string'/></Signal>")
				.getBytes(StandardCharsets.UTF_8));
		assertEquals("s1", signal.getUUID());
		// The signal's own location resolves back to the signal, so getElement covers the root as
		// well as parameters looked up by uuid.
		assertSame(signal, signal.getElement(signal.getLocation()));
		assertEquals("order", ((SignalParameter) signal.getElement("p1")).getName());

		// The clone is taken before the edit so that the inequality check further down shows that
		// the edit changed equality.
		Signal saved = signal.getClone();
		List<SignalParameter> parameters = new ArrayList<SignalParameter>(signal.getParameterList());
		// The parameter is created by this signal, which is why handing the same list to the clone
		// must throw.
		SignalParameter amount = signal.createParameter("p2");
		amount.setName("amount");
		amount.setType("float");
		parameters.add(amount);
		signal.setParameterList(parameters);
		assertFalse(saved.equals(signal));
		try {
			saved.setParameterList(parameters);
			fail("a parameter of another signal was accepted");
		} catch (SignalException expected) {
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SignalPersister.writeSignal(signal, out);
		Signal reread = read(out.toByteArray());
		// Equality with the re-read copy covers p2's name and type as they were written.
		assertEquals(signal, reread);
		assertEquals("float", reread.getParameterByUUID("p2").getType());
	}
}
