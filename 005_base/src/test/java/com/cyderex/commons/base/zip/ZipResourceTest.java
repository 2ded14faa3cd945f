/*
 * Builds a zip in memory from three entries, one of which uses backslash separators, and opens it
 * as a ZipResource. It then walks the resulting tree of folder and file entries. The checks cover
 * paths normalized to slashes, the original entry name and the readable file content.
 */
package com.cyderex.commons.base.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipResourceTest {

	@Test
	public void entriesFormATreeOfFoldersAndReadableFiles() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Each entry's content is its own name, so reading c.txt back proves that the right
			// bytes belong to it.
			for (String name : new String[] { "top.txt", "a\\b\\c.txt", "a/d.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		ZipResource res = ZipResource.create(ByteSource.wrap(bytes.toByteArray()));

		assertEquals(2, res.getChildren().size());
		// Five nodes: folders a and a/b, which exist only as parents in entry names, plus the
		// files c.txt, d.txt and top.txt.
		assertEquals(5, res.getDescendants().size());
		ZipFolderEntry a = (ZipFolderEntry) res.getChild("a");
		ZipFolderEntry b = (ZipFolderEntry) a.getChild("b");
		// Backslash and slash names merge into one folder a, and paths are given with slashes.
		assertEquals("a/b", b.getPath());
		ZipFileEntry c = (ZipFileEntry) b.getChild("c.txt");
		assertEquals("c.txt", c.getName());
		assertEquals("a\\b\\c.txt", c.getOriginalPath());
		assertEquals("a\\b\\c.txt", c.asByteSource().asCharSource(StandardCharsets.UTF_8).read());
		assertTrue(res.getChild("top.txt") instanceof ZipFileEntry);
		assertEquals("top.txt", res.getChild("top.txt").getPath());
	}
}
