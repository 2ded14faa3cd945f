package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.mf.TestModel;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.lowagie.text.Chapter;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RTF model documentation: the appendix pages, the title of a page, and the passes that rewrite
 * the written file (one header and footer kept, image placeholders replaced).
 */
public class RTFPostProcessingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String fix(String rtf) throws Exception {
        File file = tmp.newFile("doc.rtf");
        FileUtils.writeStringToFile(file, rtf, "US-ASCII");
        RTFHeaderFooterFixer.fix(file);
        return FileUtils.readFileToString(file, "US-ASCII");
    }

    @Test
    public void headerDistanceWordIsNoHeaderBlock() throws Exception {
        assertEquals("{\\rtf1{\\f0 Arial;}\\headery720{\\header A}x}",
                fix("{\\rtf1{\\f0 Arial;}\\headery720{\\header A}{\\header B}x}"));
    }

    @Test
    public void blockRightAfterShortenedFirstHeaderIsDropped() throws Exception {
        assertEquals("{\\rtf1{\\header \\cell A}x}", fix("{\\rtf1{\\header \\clcbpat12\\cell A}{\\header B}x}"));
    }

    @Test
    public void failedFixKeepsTheDocument() throws Exception {
        String rtf = "{\\rtf1{\\header A}{\\header B";
        try {
            fix(rtf);
            fail("unbalanced braces");
        } catch (RuntimeException e) {
            // expected
        }
        assertEquals(rtf, FileUtils.readFileToString(new File(tmp.getRoot(), "doc.rtf"), "US-ASCII"));
    }

    @Test
    public void imageIsReplacedWhenAnotherAnnotationFollows() throws Exception {
        FileUtils.writeByteArrayToFile(new File(tmp.getRoot(), "img.png"), new byte[] { 1, 2, 3 });
        File file = tmp.newFile("doc.rtf");
        FileUtils.writeStringToFile(file, "{\\*\\atnid }{\\*\\annotation WRImg:img.png|picscalex50|picscaley50}"
                + "{\\*\\atnid }{\\*\\annotation note}\\par\n", "US-ASCII");
        RTFImageReplacer.replace(file, new RTFCreatorContext(tmp.getRoot(), "png", 100, null, "xml", "doc"));
        assertTrue(FileUtils.readFileToString(file, "US-ASCII").contains("{{\\pict\\pngblip\\picscalex50"));
    }

    @Test
    public void appendixWithWhitespaceBetweenDivs() throws Exception {
        RTFCreator creator = new RTFCreator(null, Collections.<ModelDocAttributeType>emptyList()) {
        };
        List<Chapter> chapters = new ArrayList<Chapter>();
        creator.addAppendixPage(null, DocumentHelper.parseText("<Page id=\"A\"><AppendixSection>\n"
                + "  <Div className=\"Anchor\"/>\n</AppendixSection></Page>").getRootElement(), null, chapters);
        assertEquals(1, chapters.size());
    }

    @Test
    public void pageWithAOneItemFullPathIsTitledByThatItem() throws Exception {
        TestModel.register();
        StringWriter log = new StringWriter();
        RTFCreator creator = new RTFCreator(log, Collections.<ModelDocAttributeType>emptyList()) {
        };
        creator.setCommentDataTypesMap(Collections.<String, Item.ItemCommentDataType>emptyMap());
        tmp.newFolder("style");
        tmp.newFolder("icons");
        File rtf = new File(tmp.getRoot(), "doc.rtf");
        // a node whose path holds itself alone (it has no parent)
        creator.createRTF(tmp.getRoot(), rtf, DocumentHelper.parseText("<Doc><Page elementTag=\"Node\"><HeaderSection>"
                + "<Div className=\"HeaderSection\"><Div className=\"FullPath\"><Item label=\"Orders\"/></Div></Div>"
                + "</HeaderSection></Page></Doc>").getRootElement(), "png", 100, "Shop", "", "", "",
                new GenerationDocInfo(TestModel.MODEL_ID, "style", false), "", TestModel.MODEL_ID, "xml", "style", null);
        assertTrue(log.toString(), FileUtils.readFileToString(rtf, "US-ASCII").contains("[Node] Orders"));
    }
}
