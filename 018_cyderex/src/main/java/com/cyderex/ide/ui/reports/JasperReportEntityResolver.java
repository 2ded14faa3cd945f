/*
 * A single enum constant serves as the SAX entity resolver; returning null hands the entity back
 * to the parser's default handling.
 */
package com.cyderex.ide.ui.reports;

import java.io.InputStream;

import net.sf.jasperreports.engine.JasperReport;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs a report design names (jasperreport.dtd, ...) to the copies inside the
 * JasperReports library, so reading a report needs no network; other entities are left to the
 * parser.
 */
public enum JasperReportEntityResolver implements EntityResolver {
	INSTANCE;

	private static final String DTDS = "/net/sf/jasperreports/engine/dtds/";

	public InputSource resolveEntity(String publicId, String systemId) {
		if (systemId == null || !systemId.endsWith(".dtd")) {
			return null;
		}
		// Only the last path segment is kept: a system id ending in "/jasperreport.dtd" is looked
		// up as DTDS plus "jasperreport.dtd" through the JasperReport class.
		String name = systemId.substring(systemId.lastIndexOf('/') + 1);
		InputStream dtd = JasperReport.class.getResourceAsStream(DTDS + name);
		// A DTD name the library lacks also falls back to the parser.
		if (dtd == null) {
			return null;
		}
		InputSource source = new InputSource(dtd);
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
