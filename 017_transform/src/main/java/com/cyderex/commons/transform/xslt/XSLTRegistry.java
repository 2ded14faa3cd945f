/*
 * Caches compiled XSLT stylesheets by canonical file path using Saxon's factory, and recompiles an
 * entry when the main file's timestamp changes or any included or imported file changes or
 * disappears. getTemplates compiles through a resolver that records each referenced file and its
 * timestamp at compile time. getTransformer builds a fresh Transformer from the cached Templates,
 * and flushAll empties the cache.
 */
package com.cyderex.commons.transform.xslt;

import com.icl.saxon.TransformerFactoryImpl;
import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class XSLTRegistry {

	/**
	 * Canonical path strings map to MapEntry, so two different relative paths to one file share
	 * one entry.
	 */
	private Map templateRegistry = new HashMap();

	public final Transformer getTransformer(File file, ErrorListener errListener) throws TransformException {
		try {
			// Each call gets a new Transformer, since a Templates object can be shared but a
			// Transformer keeps per-run state.
			return getTemplates(file, errListener).newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new TransformException(e);
		}
	}

	public final Templates getTemplates(File file, ErrorListener errListener) throws TransformException {
		if (file == null)
			throw new TransformException("XSLT file must be not null");

		if (!file.exists())
			throw new TransformException(new FileNotFoundException(file.getAbsolutePath()));

		try {
			MapEntry mapEntry;
			// The timestamp is read before compiling, so an edit during compilation leaves a
			// mismatch that forces a rebuild on the next call.
			long fileLastModified = file.lastModified();

			mapEntry = (MapEntry)templateRegistry.get(file.getCanonicalPath());
			if (mapEntry == null || mapEntry.isModified(fileLastModified)) {
				// A new factory per compile gives each build its own resolver and error listener,
				// so references recorded for one stylesheet never land in another entry.
				TransformerFactory trFactory = new TransformerFactoryImpl();

				if (errListener != null)
					trFactory.setErrorListener(errListener);

				// Wraps the factory's default resolver, so resolution itself is unchanged while
				// every href is recorded.
				ReferenceResolver refResolver = new ReferenceResolver(trFactory.getURIResolver());
				trFactory.setURIResolver(refResolver);

				Templates tpls;

				tpls = trFactory.newTemplates(new StreamSource(file));
				mapEntry = new MapEntry(tpls, fileLastModified, refResolver.getReferencedFiles(), refResolver.getReferencedLastModified());

				mapEntry.lastModified = fileLastModified;
				templateRegistry.put(file.getCanonicalPath(), mapEntry);
			}

			return mapEntry.templates;
		} catch (IOException e) {
			throw new TransformException(e);
		} catch (TransformerConfigurationException e) {
			throw new TransformException(e);
		}
	}

	public final void flushAll() {
		templateRegistry.clear();
	}

	// A MapEntry encapsulates a Templates object memorizing also last modified
	// time for both main XSLT file and those included or imported in it.

	private static final class MapEntry {
		private Templates	templates;
		private long	lastModified;
		private List	refFiles;
		private List	refLastModified;

		public MapEntry(Templates templates, long lastModified, List refFiles, List refLastModified) {
			this.templates = templates;
			this.lastModified = lastModified;
			this.refFiles = refFiles;
			this.refLastModified = refLastModified;
		}

		/**
		 * Example: stored 1000 and main file 1000, but one import stored at 500 now reads 600, so
		 * this returns true; a deleted import also returns true.
		 */
		public final boolean isModified(long lastModified) {
			if (this.lastModified != lastModified)
				return true;

			for (int i=0; i<refFiles.size(); ++i) {
				File refFile = (File)refFiles.get(i);
				if (!refFile.exists())
					return true;
				if (refFile.lastModified() != ((Long)refLastModified.get(i)).longValue())
					return true;
			}

			return false;
		}
	}


	// The ReferenceResolver class tracks files references in included or imported XSLT files based on hrefs.

	private static final class ReferenceResolver implements URIResolver {
		private URIResolver	innerResolver;
		private List		refFiles;
		private List		refLastModified;

		public ReferenceResolver(URIResolver uriResolver) {
			this.innerResolver = uriResolver;
			this.refFiles = new ArrayList();
			this.refLastModified = new ArrayList();
		}

		public final List getReferencedFiles() {
			return refFiles;
		}

		public final List getReferencedLastModified() {
			return refLastModified;
		}

		// Assumptions: file based base and 'href'; it works this way with the XSLT parser...
		@Override
		public Source resolve(String href, String base) throws TransformerException {
			// Resolution is delegated first, so if it fails the exception leaves before anything
			// is recorded.
			Source src = innerResolver.resolve(href, base);

			if (base != null) {
				try {
					// Example: base file:/x/main.xsl with href inc/a.xsl yields /x/inc/a.xsl; a
					// null base or malformed URL leaves the reference untracked.
					URL baseURL = new URL(base);
					URL refURL = new URL(baseURL, href);
					File refFile = new File(refURL.getFile());

					refFiles.add(refFile);
					refLastModified.add(new Long(refFile.lastModified()));
				} catch (MalformedURLException e) {
				}
			}

			return src;
		}

	}

}
