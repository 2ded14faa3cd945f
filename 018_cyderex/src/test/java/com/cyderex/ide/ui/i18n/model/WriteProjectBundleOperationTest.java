/*
 * Runs WriteProjectBundleOperation against mocked workspace files and checks what reaches them.
 * When there is a bundle, the test inspects the XML stream handed to setContents; when the bundle
 * is null, it checks the deletions. The mocks answer isAccessible with true, so the operation
 * works on an existing file.
 */
package com.cyderex.ide.ui.i18n.model;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * I18n keys: a project bundle is written as Entry elements, keys in case-insensitive
 * order, keys without a value left out, non-ASCII text as character references; a null bundle
 * removes the file and its folder once empty.
 */
public class WriteProjectBundleOperationTest {

	@Test
	public void writesSortedNonEmptyEntries() throws Exception {
		IFile file = mock(IFile.class);
		when(file.isAccessible()).thenReturn(true);
		Map<String, String> bundle = new HashMap<String, String>();
		bundle.put("B.key", "Bee");
		bundle.put("a.key", "caf\u00e9");
		// An empty value is added so the test can show that it is dropped from the output.
		bundle.put("empty.key", "");

		new WriteProjectBundleOperation(file, bundle).execute();

		ArgumentCaptor<InputStream> content = ArgumentCaptor.forClass(InputStream.class);
		// Captures the stream passed to setContents, with both flags true and a null progress
		// monitor.
		verify(file).setContents(content.capture(), eq(true), eq(true), isNull(IProgressMonitor.class));
		String xml = IOUtils.toString(content.getValue(), "UTF-8");
		// é must appear as the reference &#233;, and the lowercase a.key must come before B.key,
		// which plain string order would reverse.
		int a = xml.indexOf("<Entry key=\"a.key\">caf&#233;</Entry>");
		int b = xml.indexOf("<Entry key=\"B.key\">Bee</Entry>");
		// a > 0 also requires something, such as a header or a root element, before the first
		// entry.
		assertTrue(xml, a > 0 && b > a);
		assertFalse(xml, xml.contains("empty.key"));
	}

	@Test
	public void nullBundleDeletesFileAndEmptyFolder() throws Exception {
		IFile file = mock(IFile.class);
		IContainer folder = mock(IContainer.class);
		when(file.isAccessible()).thenReturn(true);
		when(file.getParent()).thenReturn(folder);
		// An empty member list makes the folder count as empty, so it is deleted too.
		when(folder.members()).thenReturn(new IResource[0]);

		new WriteProjectBundleOperation(file, null).execute();

		verify(file).delete(true, null);
		verify(folder).delete(true, null);
		// A null bundle never writes content.
		verify(file, never()).setContents(any(InputStream.class), anyBoolean(), anyBoolean(), any());
	}
}
