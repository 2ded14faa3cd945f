/*
 * Renders a dom4j model-documentation tree into an RTF file with the iText RTF writer. createRTF
 * binds a Document to RtfWriter2, sets a three-cell header table and a numbered footer, then walks
 * the root's children. "Page" elements become chapters or sections through addPage, which the
 * needsNewChapter and incNumberDepth hooks steer; "AppendixPage" elements become chapters that are
 * collected and written after all pages. Summary sections, appendix sections and cards become
 * nested sections, paragraphs and Tables. Marker characters from FooChars are inserted during
 * rendering, and after close removeFooChars rewrites the finished file as text, before the
 * header/footer fixer and the image replacer run. The chapterNumer counter is shared by pages and
 * appendix pages, and the comment data type map must be set before createRTF.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import static com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.BASE_INDENT;
import static com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_A;
import static com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_B;
import static com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_C;
import static com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CONNECTION_CARD_3_WIDTHS;
import static com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CONNECTION_CARD_4_WIDTHS_A;
import static com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CONNECTION_CARD_4_WIDTHS_B;
import static com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.COMMENT_FONT;
import static com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.FONT_12;
import static com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.FONT_14;
import static com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.FONT_8;
import static com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.FONT_8_ITALIC;
import static com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.FONT_9;
import static com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.computeFontFor;

import com.google.common.base.Preconditions;
import com.lowagie.text.Annotation;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.table.RtfCell;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreator;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreator.PDFCommentInfo;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CardInfo;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CardInfo.CellInfo;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext.CardInfo.ColumnInfo;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorHelper;
import com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper.FooChars;
import com.cyderex.commons.startup.commons.Pair;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class RTFCreator {

    /**
     * Wraps text between two FOO_CHAR_07 marker characters. appendComment uses this as the label
     * of each comment data entry, so the label can be found again in the written file by the
     * pattern getFooItalicToFind builds.
     */
    private final static String getFooItalic(String text) {
        return new StringBuilder(new String(new char[] { (char) FooChars.FOO_CHAR_07.decimalValue})).append(text).append(new String(new char[] { (char) FooChars.FOO_CHAR_07.decimalValue})).toString();
    }

    private final static String getFooItalicToFind(String text) {
        return new StringBuilder("\\u").append(FooChars.FOO_CHAR_07.decimalText).append("?").append(text).append("\\u").append(FooChars.FOO_CHAR_07.decimalText).append("?").toString();
    }

    /**
     * Padding shared by the page header table, every card table and the one-column sub-tables
     * built for nested cards.
     */
    protected static float TABLE_PADDING = 2f;

    /**
     * Next chapter number. addPage advances it only when it opens a new chapter, and
     * addAppendixPage advances it for every appendix page. Both use the same counter, so appendix
     * chapters continue the numbering in the order the pages are processed.
     */
    private int chapterNumer = 1;
    
    /**
     * May be null; the log methods then write to standard output or standard error instead.
     */
    private final Writer log;

    private final List<ModelDocAttributeType> modelDocAttrTypes;

    /**
     * Attribute types keyed by name(), built once in the constructor. If two types share a name,
     * the later one in the list wins.
     */
    public final Map<String, ModelDocAttributeType> modelDocAttrTypesMap;

    /**
     * Null until setCommentDataTypesMap is called. appendComment and removeFooChars both read it.
     */
    private Map<String, Item.ItemCommentDataType> commentDataTypesMap;

    /**
     * The list field is an unmodifiable view of the caller's list, so later changes to that list
     * show through getModelDocAttributeTypeList. The map is filled only here, so it does not
     * reflect those changes.
     */
    public RTFCreator(final Writer mainLog, final List<ModelDocAttributeType> modelDocAttributeTypeList) {
        this.log = mainLog;
        this.modelDocAttrTypes = Collections.unmodifiableList(modelDocAttributeTypeList);
        Map<String, ModelDocAttributeType> map = new HashMap<String, ModelDocAttributeType>();
        for (ModelDocAttributeType attr : modelDocAttributeTypeList) {
            map.put(attr.name(), attr);
        }
        this.modelDocAttrTypesMap = Collections.unmodifiableMap(map);
    }

    public final void setCommentDataTypesMap(Map<String, Item.ItemCommentDataType> commentDataTypesMap) {
        // The assertions allow exactly one call with a non-null map. A second call, or a null
        // argument, fails with an Eclipse assertion error.
        Assert.isTrue(this.commentDataTypesMap == null);
        this.commentDataTypesMap = commentDataTypesMap;
        Assert.isNotNull(this.commentDataTypesMap);
    }

    protected final List<ModelDocAttributeType> getModelDocAttributeTypeList() {
        return modelDocAttrTypes;
    }

    protected final ModelDocAttributeType getModelDocAttributeType(String key) {
        return modelDocAttrTypesMap.get(key);
    }

    public void modifyRootElement(Element root) {
        // Hook
    }

    /**
     * 
     * @return the desidered page size
     */
    protected Rectangle getPageSize() {
        // createRTF builds the Document with this size; subclasses may override it.
        return PageSize.A4;
    }

    /**
     * Creates a renderer context for RTF creation
     * 
     * @return the created renderer context
     */
    protected RTFCreatorContext createRTFCreatorContext(final File modelFolder, final String diagramExtension, final int imageMaxWidth, final String modelDocXMLFolderName,
            final String sourceFileName) {
        // createRTF calls this once per run; subclasses may override it to return their own
        // context type.
        return new RTFCreatorContext(modelFolder, diagramExtension, imageMaxWidth, this, modelDocXMLFolderName, sourceFileName);
    }

    /**
     * Writes the modeling document
     */
    public final void createRTF(File inputFolder, File rtfFile, Element root, String diagramExtension, int imageMaxWidth, String projectName, String projectVersion, String date, String companyName,
            GenerationDocInfo generationDocInfo, String user, String modelId, String modelDocXMLFolderName, String modelDocStyleFolderName, IProgressMonitor monitor) {
        // The timer is first used to report context initialisation, then reset. The final log line
        // therefore reports only the time spent after init.
        long interval = System.currentTimeMillis();
        Document doc = null;
        try {
            // Only direct element children are visited. The monitor total is their count plus 10:
            // 5 units after open, one per child, and 5 at the end. With 7 children, the total is
            // 17.
            List<?> list = root.selectNodes("*");
            if (monitor != null) { monitor.beginTask("Write RTF", list.size() + 10); }
            RTFCreatorContext context = createRTFCreatorContext(inputFolder, diagramExtension, imageMaxWidth, modelDocXMLFolderName, generationDocInfo.getSourceFileName());
            // The margins are 37 on the left, right and bottom and 100 at the top, which leaves
            // room for the header table.
            doc = new Document(getPageSize(), 37.0f, 37.0f, 100.0f, 37.0f);
            // Creates the missing parent folders so that opening the FileOutputStream does not
            // fail.
            rtfFile.getParentFile().mkdirs();
            logInfo(RTFCreatorContext.class.getSimpleName() + " init done in " + (System.currentTimeMillis() - interval) + "[ms]");
            interval = System.currentTimeMillis();
            // Binds the writer to doc, so everything added after open is written to rtfFile.
            // Creation info is added between binding and open.
            RtfWriter2.getInstance(doc, new BufferedOutputStream(new FileOutputStream(rtfFile)));
            PDFCreatorHelper.addCreationInfo(doc, projectName, generationDocInfo, user);
            doc.open();
            if( monitor!=null ) {monitor.worked(5);}
            //Creating Header
            try {
                Table headerTable = new Table(3);
                headerTable.setPadding(TABLE_PADDING);
                headerTable.setSpacing(0.0f);
                headerTable.setWidth(100.0f);

                // Table header cell #01
                RtfCell headerCell01 = new RtfCell(new Phrase(
                		new StringBuilder(String.valueOf(projectName))
                		.append("\n")
                		.append(StringUtils.isBlank(projectVersion) ? "" : new StringBuilder(projectVersion).append("\n").toString())
                		.append(date)
                .toString(), FONT_8));
                // The first cell's text is the project name, then the version line only when
                // projectVersion is not blank, then the date. Name P, a blank version and date D
                // give P\nD. String.valueOf turns a null name into the text "null".
                headerCell01.setVerticalAlignment("top");
                headerTable.addCell(headerCell01);

                // Table header cell #02
                RtfCell headerCell02 = new RtfCell(new Phrase(new StringBuilder(String.valueOf(companyName)).append("\n").append(generationDocInfo.getAuthor()).toString(), FONT_8));
                // The company name goes through String.valueOf in the same way, followed by the
                // author taken from generationDocInfo.
                headerCell02.setHorizontalAlignment("Center");
                headerCell02.setVerticalAlignment("Top");
                headerTable.addCell(headerCell02);

                // Table header cell #03
                Phrase headerPhrase03 = new Phrase();
                // The logo is used only when its file exists under inputFolder. Otherwise an empty
                // string is added, so the third cell is still present and the header row keeps
                // three cells.
                if (new File(inputFolder, AbstractModelDocContext.LOGO_IMAGE_LOCAL_PATH).isFile()) {
                	Annotation imageAnnotation = RTFImageReplacer.getImageAnnotation(AbstractModelDocContext.LOGO_IMAGE_LOCAL_PATH, 0, 0, 70, 2);
                    headerPhrase03.add(imageAnnotation);
                } else {
                    headerPhrase03.add("");
                }
                RtfCell headerCell03 = new RtfCell(headerPhrase03);
                headerCell03.setHorizontalAlignment("Right");
                headerCell03.setVerticalAlignment("Top");
                headerTable.addCell(headerCell03);
                // Table header
                Phrase headerPhrase = new Phrase();
                headerPhrase.add(headerTable);
                // The second argument false gives an unnumbered header; the footer below passes
                // true, so it gets the page number after its single space.
                doc.setHeader(new HeaderFooter(headerPhrase, false));
            } catch (Throwable tr) {
                // Any failure while building the header is rethrown. The outer catch then logs it,
                // and the rest of the document is not written.
                throw new RuntimeException(tr);
            }
            
            HeaderFooter footer = new HeaderFooter(new Phrase(" ", FONT_8), true);
            footer.setAlignment(com.lowagie.text.Element.ALIGN_CENTER);
            doc.setFooter(footer);
            
            // lastChapterPair carries the chapter that is still open, with its tag, from one page
            // to the next. A chapter is added to doc only when addPage starts the next chapter, or
            // after this loop. addedChapters records the chapters already added so that none is
            // added twice.
            Pair<Chapter, String> lastChapterPair = null;
            Set<Chapter> addedChapters = new HashSet<Chapter>();
            List<Chapter> appedixChapterList = new ArrayList<Chapter>();
            for (Object obj : list) {
                Element elem = (Element) obj;
                String qn = elem.getQualifiedName();
                // Element names are compared ignoring case. Children that are neither kind are
                // skipped but still count as one monitor unit.
                if ("Page".equalsIgnoreCase(qn)) {
                    lastChapterPair = addPage( doc, lastChapterPair, addedChapters, elem, modelId, context ); 
                } else if ( "AppendixPage".equalsIgnoreCase(qn) ) {
                    addAppendixPage(doc, elem, context, appedixChapterList);
                }
                if( monitor!=null ) {monitor.worked(1);}
            }
            Chapter lastChapter = lastChapterPair!=null ? lastChapterPair.first : null;
            // Adds the chapter still open after the last page, unless addPage already added it.
            if( lastChapter!=null && !addedChapters.contains(lastChapter)) {doc.add( lastChapter ); }
            // Appendix chapters always follow all page chapters, wherever the AppendixPage
            // elements stood among the pages.
            for (Chapter chapter : appedixChapterList) {
            	doc.add( chapter );
			}
            doc.add(new Chunk(' '));
            doc.close();
            // The three rewrites read the finished file from disk, so they must run after close
            // has written it. The marker replacement comes first.
            removeFooChars( rtfFile );
            RTFHeaderFooterFixer.fix(rtfFile);
            RTFImageReplacer.replace(rtfFile, context);
            
            // FileUtils.forceDelete throws when the folder does not exist. In that case the
            // exception is logged by the catch below and the final monitor step is skipped.
            FileUtils.forceDelete(new File(inputFolder, modelDocStyleFolderName));
            FileUtils.forceDelete(new File(inputFolder, "icons"));
            
            if( monitor!=null ) {monitor.worked(5);}
        } catch (Throwable tr) {
            logException(tr);
        } finally {
            // close runs here whether or not the body finished, and a failure from it is only
            // logged.
            try { doc.close(); } catch (Throwable tr) { logException(tr); }
            long elapsed = (System.currentTimeMillis() - interval);
            // Integer division rounds down, so a 2047-byte file is reported as 1 KB.
            logInfo("RTF document created in " + elapsed + "[ms] writing " + (rtfFile.length() / 1024) + "[KB]");
        }
    }

	protected void removeFooChars(File rtfFile) {
		try {
			// Reads the whole file as one string and writes it back at the end. If any step fails,
			// the exception is logged and the file stays as it was.
			String data = FileUtils.readFileToString(rtfFile);

			// Each comment label written as marker-wrapped type id becomes an RTF italic group
			// holding the type title. This loop reads commentDataTypesMap, so the map must have
			// been set.
			for (Item.ItemCommentDataType type : commentDataTypesMap.values()) {
				String searchValue = getFooItalicToFind(type.id);
				String replaceValue = type.title;
				data = StringUtils.replace(data, searchValue, new StringBuilder("{\\i ").append(replaceValue).append("}").toString());
			}

			// "\\sect\\" is the six-character text \sect\, so the repeat count is 4. sectToReplace
			// is a backslash followed by four FOO_CHAR_06 characters.
			String sectToReplace = new StringBuilder("\\").append(StringUtils.repeat(new String(new char[] { (char) FooChars.FOO_CHAR_06.decimalValue}), "\\sect\\".length() - 2)).toString();
			// These three steps rewrite only the last \sect\ in the file: it becomes a backslash,
			// the four-marker run and another backslash.
			String pre = StringUtils.substringBeforeLast(data, "\\sect\\");
			String post = StringUtils.substringAfterLast(data, "\\sect\\");
			data = new StringBuilder(pre).append(sectToReplace).append("\\").append(post).toString();
			
			// Deleting the marker run leaves a single backslash where the last \sect\ was. That
			// section break disappears, and the following control word keeps its leading
			// backslash.
			data = StringUtils.replace(data, sectToReplace, "");
			// Every other section break becomes a formatting reset plus a page break.
			data = StringUtils.replace(data, "\\sect\\", "\\plain\\page\\");
			// For each FooChars value, removes a space, its escaped form and \par together. This
			// deletes the marker-only content inserted during rendering.
			for (FooChars foo : FooChars.values()) {
				String toRemove = " \\u" + foo.decimalText + "?\\par";
				data = StringUtils.remove(data, toRemove);
			}
			FileUtils.writeStringToFile(rtfFile, data);
		} catch (Throwable tr) {
			logException(tr);
		}
	}

    /**
     * Renders every Item child of elem through appendElementRef. The newline checks test elem's
     * className, not the item's, so with PreNewLine each item gets a newline before it. " / " is
     * inserted only when the previous item added something and the current item has
     * isElementName="true". For items A and B, with B flagged, the result is "A / B". Returns true
     * if any item or newline added content.
     */
    protected final boolean appendElementFullRef(final Phrase par, final Element elem, Font font, RTFCreatorContext context, boolean isPrimaryProperty) {
        if (elem == null) { return false; }
        boolean ret = false;
        boolean sep = false;
        for (Iterator<?> items = elem.selectNodes("Item").iterator(); items.hasNext();) {
            Element container = (Element) items.next();
            if (elem.valueOf("@className").indexOf("PreNewLine") >= 0) {
                par.add(new Chunk("\n", font));
                ret = true;
            }
            if (sep && "true".equalsIgnoreCase(container.valueOf("@isElementName"))) {
                par.add(new Chunk(" / ", font));
            }
            sep = appendElementRef(par, container, font, context, isPrimaryProperty && "true".equalsIgnoreCase(container.valueOf("@isElementName")));
            if (sep) {
                ret = true;
            }
            if (elem.valueOf("@className").indexOf("PostNewLine") >= 0) {
                par.add(new Chunk("\n", font));
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Adds, in order: the icon and a space, "[tag] ", the label, the primary properties when
     * requested, and the comment with a trailing newline. Returns true if any of these added
     * content. Primary properties are appended only when something was already added.
     */
    private final boolean appendElementRef(final Phrase par, final Element elem, final Font font, RTFCreatorContext context, boolean isPrimaryProperty) {
        if (elem == null) { return false; }
        boolean ret = false;
        Annotation icon = context.getIcon(elem);
        if (icon != null) {
            par.add(icon);
            par.add(new Chunk(" ", font));
            ret |= true;
        }
        String tag = elem.valueOf("@tag");
        if (!StringUtils.isBlank(tag)) {
            par.add(new Chunk(new StringBuilder("[").append(tag).append("] ").toString(), font));
            ret |= true;
        }
        String label = elem.valueOf("@label");
        if (!StringUtils.isBlank(label)) {
            ret |= true;
        }
        // The label chunk is always added, even when blank, but only a non-blank label counts as
        // content.
        par.add(new Chunk(label, font));
        if (isPrimaryProperty && ret) {
            ret |= PDFCreatorHelper.appendElementPrimaryProperties( par, elem.getParent(), FONT_8 );
        }
        // appendComment returns false only for an empty comment info. A failure while building the
        // comment is logged and still reported as added.
        ret |= appendComment(par, elem, true);
        return ret;
    }

    /**
     * Builds comment data from elem and the comment data type map. Each entry is labelled with its
     * type id wrapped in markers; removeFooChars later swaps that label for the type title. When
     * an entry's append returns true, the next entry starts on a new line. br adds a final
     * newline.
     */
    protected boolean appendComment(final Phrase par, final Element elem, boolean br) {
        try {
            PDFCommentInfo info = PDFCreator.PDFCommentInfo.createInfo( elem, commentDataTypesMap );
            if( info.isEmpty() ) { return false; }
            Phrase completeCommentPhrase = new Phrase("", COMMENT_FONT);
            boolean inlineMode = false;
            for (PDFCommentInfo.Data data : info.dataList) {
                if( inlineMode ) { completeCommentPhrase.add(new Chunk("\n", FONT_8_ITALIC)); }
                inlineMode = data.append(completeCommentPhrase, getFooItalic(data.type.id), FONT_8_ITALIC, COMMENT_FONT);
            }
            if( br ) { completeCommentPhrase.add(new Chunk("\n", FONT_8_ITALIC)); }
            par.add(completeCommentPhrase);
        } catch (Throwable tr) {
            logException(tr);
        }
        return true;
    }

    /**
     * Concatenates the page prefix with the label of the Id item in the header. Prefix X_ and
     * label 12 give X_12. A missing part contributes an empty string. addPage passes the result to
     * context.getDiagram.
     */
    protected String computeDiagramId(final Element page) {
    	return new StringBuilder(page.valueOf("@sheetKind_pagePrefix"))
    	.append(page.valueOf("HeaderSection/Div[string(@className) = 'HeaderSection']/Div[string(@className) = 'Id']/Item/@label"))
    	.toString();
	}

    /**
     * Default hook: the number depth is never increased, so summary sections are not wrapped in an
     * extra "Summary Sections" level.
     */
    protected boolean incNumberDepth(Chapter lastChapter, String elementTag, String lastChapterTag) {
        return false;
    }

    /**
     * Default hook: every page opens its own chapter, and the previous chapter is written to the
     * document when the next one starts.
     */
    protected boolean needsNewChapter(Chapter lastChapter, String elementTag, String lastChapterTag) {
        return true;
    }
    
    /**
     * Turns one Page element into a chapter, or into a section of the open chapter. It then adds
     * the header comments, the diagram, the property section and the summary sections. Returns the
     * chapter now open, with its tag, for the next call.
     */
    private final Pair<Chapter, String> addPage( Document doc, Pair<Chapter, String> lastChapterPair, Set<Chapter> addedChapters, Element page, String modelId, RTFCreatorContext context ) throws DocumentException {
        Chapter lastChapter = lastChapterPair!=null ? lastChapterPair.first : null;
        String lastChapterTag = lastChapterPair!=null ? lastChapterPair.second : null;
        String elementTag = page.valueOf("@elementTag");
        String pagePrefixKey = page.valueOf("@sheetKind_pagePrefix");
        // Underscores are removed and the rest is wrapped in parentheses, so AB_ becomes " (AB)".
        // A blank prefix adds nothing to the title.
        String titlePrefix = StringUtils.remove(pagePrefixKey, '_');
        if( !StringUtils.isBlank(titlePrefix)) { titlePrefix = new StringBuilder(" (").append(titlePrefix).append(")").toString(); }
        String diagramId = computeDiagramId( page );
        List<?> items = page.selectNodes("HeaderSection/Div[string(@className) = 'HeaderSection']/Div[string(@className) = 'FullPath']/Item");
        // This is the last FullPath item, the page's own element, or null when there is none.
        Element fullPathNode = (Element)(items.size()>0 ? items.get(items.size()-1) : null);
        // Must compute the title
        String title = getProjectBookmarkTitle( context );
        if( elementTag!=null && !MFRegistry.getModelFactory(modelId).getRootTypeClassQualifiedName().equals(elementTag) ) {
            title = new StringBuilder(("[" + elementTag + "] " + fullPathNode.valueOf("@label")).trim()).append(titlePrefix).toString();
        }
        boolean incNumberDepth = false;
        Chapter chapter = null;
        Section section = null;
        String sectionTag = null;
        incNumberDepth = incNumberDepth( lastChapter, elementTag, lastChapterTag );
        boolean newChapter = needsNewChapter( lastChapter, elementTag, lastChapterTag);
        // Continuing a chapter adds a new section titled with the font computeFontFor picks for
        // the chapter. The sectionTag returned stays the chapter's original tag, not this page's
        // tag.
        if (!newChapter) {
            chapter = lastChapter;
            Paragraph par = new Paragraph(title, computeFontFor(chapter));
            par.setSpacingBefore(0);
            par.setSpacingAfter(0);
            section = chapter.addSection(par, chapterNumer);
            sectionTag = lastChapterTag;
        } else {
            // Before a new chapter starts, the previous one is written and recorded in
            // addedChapters so that createRTF does not add it again. The new chapter takes the
            // current number, and the counter then advances.
            if (lastChapter != null) {
                doc.add(lastChapter);
                addedChapters.add(lastChapter);
            }
            Paragraph par = new Paragraph(title, FONT_14);
            par.setSpacingBefore(0);
            par.setSpacingAfter(0);
            chapter = new Chapter(par, chapterNumer);
            section = chapter;
            sectionTag = elementTag;
            chapterNumer++;
        }
        if (section != null) {
            // Chapters and sections do not force a new page themselves, and their bookmarks open
            // with the computed title.
            section.setTriggerNewPage(false);
            section.setBookmarkOpen(true);
            section.setBookmarkTitle(title);
        }
        boolean addedComment = false;
        // Collects the comments of header items whose Comment is non-empty. br is i>0, so every
        // comment except the first ends with a newline: with three comments, the second and third
        // get one.
        Paragraph commentPar = new Paragraph(COMMENT_FONT.getSize());
        List<?> selectNodes = page.selectNodes("HeaderSection/Div[string(@className) = 'HeaderSection']/Item[string(Comment) != '']");
        for (int i = 0; i < selectNodes.size(); i++) {
            Element container = (Element) selectNodes.get(i);
            addedComment |= appendComment(commentPar, container, i>0);
        }
        if( section!=null ) {
            // When no comment was added, a FOO_CHAR_01 marker is added instead; removeFooChars
            // strips it from the written file.
            if (!addedComment) {
            	commentPar.add(new Phrase(new Chunk(new String(new char[] { (char) FooChars.FOO_CHAR_01.decimalValue}), COMMENT_FONT )));
            }
            section.add(commentPar);
        }
        // The diagram is looked up by the id from computeDiagramId. It is added only when the
        // context returns one.
        com.lowagie.text.Element diagram = context.getDiagram(diagramId, doc);
        if (diagram != null && section != null) {
        	section.add(diagram);
        }
        // Either node may be missing; the default property hook does nothing, and
        // processSummarySection returns at once for a null div.
        processPropertySection(section, (Element) page.selectSingleNode("PropertySection/Div"), context, incNumberDepth);
        processSummarySection(section, (Element) page.selectSingleNode("SummarySection/Div"), context, incNumberDepth);
        
        return new Pair<Chapter, String>( chapter , sectionTag);
    }

    protected String getProjectBookmarkTitle(RTFCreatorContext context) {
        return "Project";
    }

    protected boolean processPropertySection(Section section, Element page, RTFCreatorContext context, boolean incNumberDepth) {
        return false;
    }

    protected boolean skipSummarySection(String className) {
        return false;
    }

    protected boolean skipSummarySectionTitle(String className) {
        return false;
    }

    /**
     * Renders each non-Title child Div as a titled subsection with its nodes and cards, then
     * recurses into it with incNumberDepth false. A child Div with no title paragraph is skipped
     * entirely, including its cards and nested Divs. Returns true if anything was added.
     */
    protected boolean processSummarySection(Section section, Element page, RTFCreatorContext context, boolean incNumberDepth) {
        if( page==null || section==null) { return false; }
        List<?> list = page.selectNodes( "Div[string(@className) != 'Title']" );
        if( list.isEmpty() ) { return false; }
        boolean added = false;
        // With incNumberDepth, everything goes under an extra "Summary Sections" subsection, added
        // with zero indentation and followed by a FOO_CHAR_02 marker chunk.
        if( incNumberDepth ) { section = section.addSection(0, new Paragraph("Summary Sections", FONT_12) ); section.add( FooChars.FOO_CHAR_02.createFooChunk() ); }
        // The title font is taken from the section that receives the titles, after any wrapping.
        // Each recursive call computes its own font from its subsection.
        Font titleFont = computeFontFor(section);
        for (Object object : list) {
            Element div = (Element) object;
            String className = div.valueOf("@className");
            if( skipSummarySection(className)) { continue; }
            Paragraph par = createTitleParagraph( div, titleFont, context );
            if( par!=null ) {
                Section subSection = section;
                List<?> nodes = div.selectNodes("Div[string(@className) = 'Node']");
                // When the title is skipped, each Node becomes its own subsection titled by its
                // reference, and the cards stay in the current section. Otherwise one subsection
                // is titled by the div and the nodes become paragraphs inside it.
                if( skipSummarySectionTitle(className)) {
                    for (Object object2 : nodes) {
                        Paragraph nodePar = new Paragraph("", titleFont);
                        Element node = (Element) object2;
                        added |= appendElementFullRef(nodePar, node, FONT_9, context, true);
                        section.addSection(0, nodePar);
                    }
                } else {
                    subSection = section.addSection(0, par);
                    
                    for (Object object2 : nodes) {
                        Paragraph nodePar = new Paragraph(titleFont.getSize());
                        Element node = (Element) object2;
                        added |= appendElementFullRef(nodePar, node, FONT_9, context, true);
                        subSection.add(nodePar);
                        added = true;
                    }
                }
                // Each card table is preceded by a FOO_CHAR_03 marker chunk.
                for (Object object3 : div.selectNodes("Card")) {
                    Element card = (Element) object3;
                    Table table = getCardTable(card, titleFont, false, context);
                    if (table != null) {
                    	subSection.add(FooChars.FOO_CHAR_03.createFooChunk());
                        subSection.add(table);
                        added = true;
                    }
                }
                added |= processSummarySection(subSection, div, context, false);
            }
        }
        return added;
    }

    /**
     * Without a title paragraph, an empty paragraph with leading of font size plus 5 is used; a
     * size of 10 gives 15. When newSection is false, the paragraph goes into the given section and
     * that section is returned.
     */
    protected Section createSectionTitle(Section section, Element div, boolean newSection, RTFCreatorContext context) {
        Font titleFont = computeFontFor(section);
        Paragraph par = createTitleParagraph(div, titleFont, context);
        if( par==null) { par = new Paragraph( titleFont.getSize() + 5 ); }
        if( !newSection ) { section.add(par); return section; }
        Section subSection = section.addSection( 0, par );
        return subSection;
    }

    private final Paragraph createTitleParagraph(final Element div, final Font titleFont, RTFCreatorContext context) {
        Element sourceNode = (Element)div.selectSingleNode("Div[string(@className) = 'ElementDescription']");
        Element targetNode = (Element)div.selectSingleNode("Div[string(@className) = 'Title']/Title");
        Element _elementPath = (Element) (sourceNode!=null ? sourceNode.selectSingleNode("Div[string(@className) = 'ElementPath']") : null);
        Paragraph par = null;
        if( _elementPath!=null ) {
            par = new Paragraph(titleFont.getSize() + 5);
            appendElementFullRef(par, _elementPath, titleFont, context, false);
        } else if( targetNode!=null ) {
        	String title = targetNode.valueOf("@title");
        	if( !StringUtils.isBlank(title) && !"Children List".equalsIgnoreCase(title) ) {
                par = new Paragraph(title, titleFont);
                if (div.valueOf("@className").indexOf("hasItemComment") >= 0) {
                    List<?> selectNodes = div.selectNodes("Item[string(Comment) != '']");
                    for (Object object : selectNodes) {
                        Element commentElem = (Element) object;
                        appendComment(par, commentElem, true);
                    }
                }
        	}
        }
        return par;
    }

    /**
     * Returns null when no CardInfo can be built, or when Table rejects the column count.
     * Otherwise the table is returned even if processCard failed partway.
     */
    private final Table getCardTable( final Element card, final Font font, final boolean showHeaders, RTFCreatorContext context ) {
        CardInfo cardInfo = CardInfo.createCardInfo( card );
        if( cardInfo==null) {return null;}
        Table ret = null;
        try {
            ret = new Table(cardInfo.getColumnCount());
            ret.setPadding(TABLE_PADDING);
            ret.setSpacing(0);
            ret.setWidth(100.0f);
        } catch (BadElementException e) {
            return null;
        }
        processCard(cardInfo, ret, showHeaders, context);
        return ret;
    }

    /**
     * Any failure while filling the table is logged. The cells added so far remain.
     */
    private final void processCard(final CardInfo cardInfo, final Table table, final boolean showHeaders, RTFCreatorContext context) {
        try {
            doProcessCard(cardInfo, table, showHeaders, context);
        } catch (Throwable tr) {
            logException(tr);
        }
    }

    private final void doProcessCard(final CardInfo cardInfo, final Table table, final boolean showHeaders, RTFCreatorContext context) throws Throwable {
        table.setPadding(TABLE_PADDING);
        String className = cardInfo.cardElement.valueOf("@className");
        int columnCount = cardInfo.getColumnCount();
        // A connection card has a className starting with Incoming, Outgoing or Internal and
        // exactly 3 or 4 columns. Its cells are later drawn without borders.
        boolean isConnectionCard = (className.startsWith("Incoming") || className.startsWith("Outgoing") || className.startsWith("Internal")) && (columnCount == 3 || columnCount == 4);
        // The className is split into whitespace-separated tokens. The appendix rules test these
        // tokens; the non-appendix rule compares the whole string.
        Set<String> classes = new HashSet<String>(Arrays.asList(StringUtils.split(className)));
        try {
            // Cards not matched by any branch keep the table's default widths. A DocumentException
            // from setWidths is logged, and the cells are still added.
            if( isConnectionCard ) {
                if( columnCount == 3 ) {
                    table.setWidths( CONNECTION_CARD_3_WIDTHS );
                } else { 
                    table.setWidths( CONNECTION_CARD_4_WIDTHS_B ); 
                }
            } else {
                if (cardInfo.cardElement.selectSingleNode("ancestor-or-self::AppendixSection") != null) {
                    if (classes.contains("Structure") || classes.contains("Navigation") || classes.contains("Content_Units") || classes.contains("Operation_Units")) {
                        table.setWidths( CONNECTION_CARD_2_WIDTHS_A );
                    } else if (classes.contains("I18N")) {
                        if (columnCount == 3) {
                            table.setWidths( CONNECTION_CARD_3_WIDTHS );
                        } else if (columnCount == 2) { 
                            table.setWidths( CONNECTION_CARD_2_WIDTHS_A ); 
                        } else {
                            // This exception leaves doProcessCard before any cell is added;
                            // processCard logs it.
                            throw new RuntimeException("Unsupported case");
                        }
                    } else if (classes.contains("BusinessObjectCard")) {
                        Assert.isNotNull(Boolean.valueOf(columnCount == 4));
                        table.setWidths( CONNECTION_CARD_4_WIDTHS_A );
                    }
                } else {
                    if (columnCount == 2) {
                        if ("CouplingParameterWebMLDocProperty".equals(className)) {
                            table.setWidths( CONNECTION_CARD_2_WIDTHS_B );
                        } else {
                            table.setWidths( CONNECTION_CARD_2_WIDTHS_C );
                        }
                    }                
                }
            }
        } catch (DocumentException e1) {
            logException(e1);
        }               
        // Header
        if (showHeaders) {
            for (ColumnInfo columnInfo : cardInfo.getColumns()) {
                if (columnInfo.label.equals(columnInfo.key) && columnInfo.label.startsWith("Column")) {
                    break;
                }
                Font headerFont = RTFCreatorHelper.FONT_8_BOLD;
                // The header leading is the bold font size plus BASE_INDENT.
                Paragraph par = new Paragraph(headerFont.getSize() + BASE_INDENT, columnInfo.label, headerFont );
                RtfCell c = new RtfCell(par);
                c.setBackgroundColor(Color.lightGray);
                table.addCell(c);
            }
        }
        // Cell table
        List<List<CellInfo>> rows = cardInfo.getContent();
        // For each cell, the references of the cell and its Div children are tried first. If none
        // adds content, a Mapping cell is rendered as key=value lines, and any other cell as a
        // one-column table of nested cards. When even that is empty, an empty cell is added so the
        // row keeps its column count.
        for (List<CellInfo> cells : rows) {
            for (CellInfo cellInfo : cells) {
                Element cell = cellInfo.cell;
                String cellClassName = cell.valueOf("@className");
                int span = cellInfo.getColumnSpan();
                Font cellFont = RTFCreatorHelper.FONT_8;
				List<Object> toVisit = new ArrayList<Object>();
                toVisit.add(cell);
                toVisit.addAll(cell.selectNodes("Div"));
                RtfCell newCell = null;
                Paragraph par = new Paragraph(cellFont.getSize());
                boolean hasContent = false;
                for (Iterator<?> iterator = toVisit.iterator(); iterator.hasNext();) {
                    Element item = (Element) iterator.next();
                    hasContent |= appendElementFullRef(par, item, cellFont, context, false);
                }
                if (hasContent) {
                    newCell = new RtfCell(par);
                } else {
                	Table subTable;
                    
                    // A Mapping cell is a Cell element whose columnKey is "Mapping", ignoring
                    // case. It never gets a sub-table.
                    if ("Cell".equals(cell.getQualifiedName()) && "Mapping".equalsIgnoreCase(cell.attributeValue("columnKey"))) {
                    	subTable = null;
                        newCell = createMappingCell(cell, cellFont, context);
                    } else {
                    	subTable = new Table(1);
                        subTable.setPadding(TABLE_PADDING);
                        subTable.setSpacing(0.0f);
                        for (Iterator<?> iterator = toVisit.iterator(); iterator.hasNext();) {
                            Element item = (Element) iterator.next();
                            hasContent |= appendCards(subTable, item, cellFont, showHeaders, context);
                        }
                    }
                    if (newCell == null) {
                        if (hasContent) {
                            com.google.common.base.Preconditions.checkNotNull(subTable);
                            newCell = new RtfCell(subTable);
                        } else {
                            newCell = new RtfCell("");
                        }
                    }
                }
                if (newCell != null) {
                    newCell.setVerticalAlignment(RtfCell.ALIGN_TOP);
                    // Cells of connection cards and cells with className ListCydeRexProperty_value
                    // are drawn without borders. The column span comes from CellInfo.
                    if ("ListCydeRexProperty_value".equals(cellClassName) || isConnectionCard) { newCell.setBorder(Rectangle.NO_BORDER); }
                    newCell.setColspan(span);
                    table.addCell(newCell);
                }
            }
        }
    }

	/**
	 * Writes one "key=value" line per Row of the cell's nested Card. Each row must have exactly
	 * two Cells; otherwise checkState throws, and processCard logs the exception.
	 */
	private RtfCell createMappingCell(Element cell, Font cellFont, RTFCreatorContext context) throws BadElementException {
    	Paragraph par = new Paragraph(cellFont.getSize());
        Element outerCard = cell.element("Card");
        for (Object obj : outerCard.elements("Row")) {
        	Element row = (Element) obj;
			List<?> rowCells = row.elements("Cell");
			Preconditions.checkState(rowCells.size() == 2);
			Element key = (Element) rowCells.get(0);
			Element value = (Element) rowCells.get(1);

			// Takes the first Card/Row/Cell of the value side. If that cell's first child element
			// is not an Item, for example a Div holding Items, that child is used instead, and
			// appendElementFullRef reads the Div's Items.
			Element valueItem = (Element) value.selectSingleNode("Card/Row/Cell");
			Element val = (Element) valueItem.elements().iterator().next();
			if (!val.getQualifiedName().equals("Item")) {
				valueItem = val;
			}
			
			appendElementFullRef(par, key, cellFont, context, false);
			par.add(new Chunk("=", cellFont));
			appendElementFullRef(par, valueItem, cellFont, context, false);
			par.add(new Chunk("\n", cellFont));
		}
    	return new RtfCell(par);
    }

    /**
     * Renders each Card child as its own table and places it in a cell of the one-column itemRow
     * table, writing a warning line to the log each time. Returns true if at least one table was
     * added.
     */
    private final boolean appendCards(Table itemRow, final Element cell, final Font cellFont, final boolean showHeaders, RTFCreatorContext context) {
        if (cell == null) { return false; }
        boolean ret = false;
        for (Iterator<?> iterator = cell.selectNodes("Card").iterator(); iterator.hasNext();) {
            Element card = (Element) iterator.next();
            Table t = getCardTable(card, cellFont, showHeaders, context);
            if (t != null) {
                logWarning("This call should be unsupported");
                try {
                    itemRow.addCell(new RtfCell(t));
                    ret = true;
                } catch (BadElementException e) {
                    logException(e);
                }
            }
        }
        return ret;
    }

	/**
	 * Builds one appendix chapter titled by the page's id and stores it in appedixChapterList for
	 * createRTF to add after the pages. The chapter number is consumed even when there is no
	 * AppendixSection; that chapter is then neither added nor listed.
	 */
	protected void addAppendixPage(Document doc, Element elem, RTFCreatorContext context, List<Chapter> appedixChapterList) throws DocumentException {
		String title = elem.valueOf("@id");

		Paragraph par = new Paragraph(title, RTFCreatorHelper.FONT_14);
		par.setSpacingBefore(0);
		par.setSpacingAfter(0);
		Chapter chapter = new Chapter(par, chapterNumer);
		chapterNumer++;
		chapter.setTriggerNewPage(false);
		chapter.setBookmarkOpen(true);
		chapter.setBookmarkTitle(title);

		Element root = (Element) elem.selectSingleNode("AppendixSection");
		if (root == null) { 
			return; 
		}

		for (Iterator<?> iterator = root.elements().iterator(); iterator.hasNext();) {
			Element child = (Element) iterator.next();
			String child_className = child.valueOf("@className");
			// Anchor and Header children produce no section.
			if ("Anchor".equals(child_className) || "Header".equals(child_className)) {
				continue;
			}
			Section currentSection = createSectionTitle(chapter, child, true, context);
			Paragraph currentPar = null;
			List<?> childrenElements = child.selectNodes("Div[(string(@className) != 'Title') and (string(@className) != 'Anchor')]");
			for (Iterator<?> iterator2 = childrenElements.iterator(); iterator2.hasNext();) {
				Element grandChild = (Element) iterator2.next();
				// A failure in one grandchild is logged, and the remaining grandchildren are still
				// rendered.
				try {
					Paragraph newCurrentPar = appendAppendixParagraph(grandChild, currentPar, currentSection, context);
					if (newCurrentPar != null) {
						currentPar = newCurrentPar;
					}
				} catch (Throwable tr) {
					logException(tr);
				}
			}
			// Cards directly under a child are added to the chapter itself, not to the child's
			// subsection, each after a FOO_CHAR_03 marker chunk.
			for (Iterator<?> iterator3 = child.selectNodes("Card").iterator(); iterator3.hasNext();) {
				Element card = (Element) iterator3.next();
				Table t = getCardTable(card, RTFCreatorHelper.FONT_8, true, context);
				if (t != null) {
					chapter.add(FooChars.FOO_CHAR_03.createFooChunk());
					chapter.add(t);
				}
			}
		}
		appedixChapterList.add(chapter);
	}

    /**
     * If the div has a title, a new subsection is opened with zero indentation; otherwise the
     * current section is used. The cards, each preceded by a FOO_CHAR_03 marker, and then the
     * nested Divs go into one paragraph with leading of font size plus 5. Returns the title
     * paragraph, or null.
     */
    protected Paragraph appendAppendixParagraph(Element div, Paragraph currentPar, Section currentSection, RTFCreatorContext context) throws BadElementException {
        Font font01 = computeFontFor(currentSection);
        
        Paragraph title = createTitleParagraph( div, font01, context );
        boolean newSection = title!=null;
        Section section = newSection ? currentSection.addSection(0, title) : currentSection;
        Font font02 = computeFontFor(section);
        
        Paragraph par = new Paragraph( (font02.getSize()) + 5);
        // Cards
        for (Iterator<?> iterator2 = div.selectNodes("Card").iterator(); iterator2.hasNext();) {
            Element card = (Element) iterator2.next();
            Table t = getCardTable( card, RTFCreatorHelper.FONT_8, true, context);
            if (t != null) {
            	par.add(FooChars.FOO_CHAR_03.createFooChunk());
            	par.add( t );
            }
        }
        fillAppendixParagraph( par, div, font02, context );
        section.add(par);
        return title;
    }

    /**
     * Each non-Title Div child becomes a nested paragraph holding its reference, followed by its
     * own children, recursively. A Div tree three levels deep therefore becomes paragraphs nested
     * three deep.
     */
    protected void fillAppendixParagraph( final Paragraph par, final Element div, final Font font02, RTFCreatorContext context ) {
        if( div==null) { return; }
        for (Iterator<?> iterator = div.selectNodes("Div[string(@className) != 'Title']").iterator(); iterator.hasNext();) {
            Element node = (Element) iterator.next();
            Paragraph _par = new Paragraph( (font02.getSize() + 5) );
            appendElementFullRef(_par, node, font02, context, false);
            fillAppendixParagraph(_par, node, font02, context);
            par.add( _par );
        }
    }

    /**
     * Write failures are swallowed. Nothing in this class flushes or closes the writer.
     */
    public final void logInfo(String message) {
        try {
            if (log != null) {
                log.write(new StringBuilder(String.valueOf(message)).append("\n").toString());
            } else {
                System.out.println(message);
            }
        } catch (Throwable tr) {}
    }

    public final void logWarning(String warn) {
        try {
            if (log != null) {
                log.write(new StringBuilder(String.valueOf(warn)).append("\n").toString());
            } else {
                // Without a writer, warnings go to standard error rather than standard output.
                System.err.println(warn);
            }
        } catch (Throwable tr) {}
    }

    public final void logException(Throwable exception) {
        try {
            if (log != null) {
                // Writes the full stack trace under a "# Exception" line. Without a writer, the
                // trace is printed to standard error.
                log.write(new StringBuilder("\n# Exception\n").append(ExceptionUtils.getFullStackTrace(exception)).append("\n").toString());
            } else {
                exception.printStackTrace();
            }
        } catch (Throwable tr) {}
    }

}
