/*
 * Tests a PDFCreator whose property tab tables are empty one-column tables. Only the placing of
 * the tabs into a grid and the handling of an appendix page are exercised.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.pdf;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PDF model documentation: property tabs laid out in columns and the appendix pages.
 */
public class PDFCreatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PDFCreator creator = new PDFCreator(new StringWriter(), Collections.<ModelDocAttributeType>emptyList()) {
        @Override
        protected PdfPTable createPropertyTabTable(Element element, PDFCreatorContext context) {
            // No tab content is rendered; each tab contributes one plain cell table.
            return new PdfPTable(1);
        }
    };

    @Test
    public void sevenTabsKeepTheLastOne() {
        Set<Element> tabs = new HashSet<Element>();
        for (int i = 0; i < 7; i++) {
            tabs.add(DocumentHelper.createElement("Div"));
        }
        // The other arguments are null; only the set of seven tabs matters here.
        Paragraph paragraph = creator.internalCreatePropertiesParagraph(null, tabs, null);
        PdfPTable table = (PdfPTable) paragraph.get(paragraph.size() - 1);
        // The grid is the paragraph's last part. Three rows for seven tabs means the final,
        // incomplete row holding the seventh tab is kept.
        assertEquals(3, table.getRows().size());
    }

    @Test
    public void appendixWithWhitespaceBetweenDivs() throws Exception {
        Document document = new Document();
        // A writer must be attached to the document before open so that it can take content.
        PdfWriter.getInstance(document, new ByteArrayOutputStream());
        document.open();
        // The whitespace text between AppendixSection and its Div is the case under test; the test
        // passes if nothing throws.
        creator.addAppendixPage(document, DocumentHelper.parseText("<Page id=\"A\"><AppendixSection>\n"
                + "  <Div className=\"Anchor\"/>\n</AppendixSection></Page>").getRootElement(),
                new PDFCreatorContext(tmp.getRoot(), "png", creator, "xml", "style"));
        document.close();
    }
}
