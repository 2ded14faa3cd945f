/*
 * Renders a model-documentation XML tree into a PDF file with the iText library. createPDF opens
 * the document, registers PageEvents for the header, the footer and the total page count, and then
 * walks the root's children in order. Each Page element becomes a numbered chapter, or a section
 * of the previous chapter when needsNewChapter allows it, holding the page's full path, its
 * comments, its diagram and its property, summary and details sections. Each AppendixPage becomes
 * an unnumbered chapter of card tables. setCommentDataTypesMap must be called before any element
 * with Comment children is rendered, because appendComment looks comment types up in that map.
 * Rendering errors are logged to the Writer, or to the console when it is null, and are not
 * rethrown.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.pdf;

import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;
import com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreatorHelper;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Il documento e' diviso in capitoli, uno per ogni pagina:
 * <ul>
 *   <li>titolo pagina (e appendice relativa)</li>
 *   <li>path completo alla pagina</li>
 *   <li>immagine del diagramma</li>
 *   <li>descrizione della pagina</li>
 * </ul>
 * All'interno di ogni titolo pagina: 
 *          <ul>
 *            <li>path</li>
 *            <li>diagramma</li>
 *            <li>descrizione pagina</li> 
 *          </ul>
 *    
 */
public abstract class PDFCreator {
  
  /**
   * Destination of every log call; when null, messages go to standard output or standard error, or
   * are printed as a stack trace.
   */
  private final Writer log;
  /**
   * Number given to the next new chapter, starting at 1; addPage increments it only when it starts
   * a chapter. It lives on the instance, so a second createPDF call on the same object continues
   * the numbering.
   */
  private int               chapterNumer = 1;
  
  /**
   * The order of this list is the order used to sort property tabs in
   * internalCreatePropertiesParagraph.
   */
  private final List<ModelDocAttributeType> modelDocAttrTypes;
  /**
   * Keyed by name(); if two types share a name, the later one wins in the map while the list keeps
   * both.
   */
  public final Map<String, ModelDocAttributeType> modelDocAttrTypesMap; 
  /**
   * Assigned exactly once through setCommentDataTypesMap and read by appendComment through
   * PDFCommentInfo.createInfo.
   */
  private Map<String, Item.ItemCommentDataType> commentDataTypesMap;
  
  /**
   * The list is kept as an unmodifiable view, so later changes to the caller's list still show
   * through, while the name map is a snapshot built here.
   */
  public PDFCreator(Writer log, List<ModelDocAttributeType> modelDocAttrTypes) {
    this.log = log;
    this.modelDocAttrTypes = Collections.unmodifiableList(modelDocAttrTypes);
    Map<String, ModelDocAttributeType> map = new HashMap<>();
    for (ModelDocAttributeType modelDocAttributeType : modelDocAttrTypes) {
      map.put(modelDocAttributeType.name(), modelDocAttributeType);
    }
    this.modelDocAttrTypesMap = Collections.unmodifiableMap(map);
  }
  
  public final void setCommentDataTypesMap(Map<String, Item.ItemCommentDataType> commentDataTypesMap) {
    // One-shot setter: the first assertion rejects a second call, and the second rejects a null
    // map; both throw the Eclipse assertion failure instead of returning.
    Assert.isTrue(this.commentDataTypesMap == null);
    this.commentDataTypesMap = commentDataTypesMap;
    Assert.isNotNull(this.commentDataTypesMap);
  }
  
  protected final List<ModelDocAttributeType> getModelDocAttributeTypeList() {
    return modelDocAttrTypes;
  }
  
  /**
   * Returns null for any name not in the map, including a null name, because HashMap accepts a
   * null key.
   */
  protected final ModelDocAttributeType getModelDocAttributeType(String name) {
    return modelDocAttrTypesMap.get(name);
  }
  
  /**
   * Page-event listener installed by createPDF: on every page end it draws a footer "Page N of "
   * followed by a shared template, and a header with the title, an optional version and the date
   * on the left, the company centred and an optional logo on the right.
   */
  protected final class PageEvents extends PdfPageEventHelper {
    /**
     * Every header and footer line is drawn at 8 points.
     */
    private final float fontSize = 8.0f;
    private final String currentChapterTitle;
    private final String currentChapterVersion;
    private final String currentChapterDate;
    private final String currentCompany;
    private final Image logoImage;
    /**
     * A single 50x50 template is placed in every footer; because all pages reference the same
     * template, writing the total into it on close updates every page at once.
     */
    private PdfTemplate template;
    private BaseFont baseFont;

    public PageEvents(
        String projectName, String projectVersion, String creationDate, String currentCompany,
        Image logoImage
    ) {
      this.currentChapterTitle = projectName;
      this.currentChapterVersion = projectVersion;
      this.currentChapterDate = creationDate;
      this.currentCompany = currentCompany;
      this.logoImage = logoImage;
    }
    
    /**
     * Creates a non-embedded Helvetica font with Cp1252 encoding and the count template; a failure
     * is only logged, and the fields then stay null.
     */
    public void onOpenDocument(PdfWriter writer, Document document) {
      try {
        baseFont = BaseFont.createFont("Helvetica", "Cp1252", false);
        template = writer.getDirectContent().createTemplate(50, 50);
      } catch (Throwable e) {
        logException(e);
      }
    }
    public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {}
    public void onEndPage(PdfWriter writer, Document document) {
      try {
        // -- Header & Footer --------------------------------------------------
        int pageN = writer.getPageNumber(); 
        float pageWidth = document.getPageSize().getWidth();
        float pageLeft = document.leftMargin();
        float pageRight = document.rightMargin();
        
        // Footer
        String text = "Page "+ pageN +" of ";
        // Width of the footer text in points, used both to centre it and to place the template
        // right after it.
        float len = baseFont.getWidthPoint(text, fontSize);
        PdfContentByte cb = writer.getDirectContent();
        cb.beginText();
        cb.setFontAndSize(baseFont, fontSize);
        float y = 20;
        // Centres the text in the page width minus the right margin, e.g. A4 width 595, margin 10
        // and text width 40 give (595 - 10 - 40) / 2 = 272.5.
        float center = (pageWidth - pageRight - len) / 2;
        cb.setTextMatrix(center, y);
        cb.showText(text);
        cb.endText();          
        // the total page count is written into the template when the document is closed
        cb.addTemplate(template, center + len, y);
        
        // Header
        float x = pageLeft;
        // Header baselines are absolute: 820 for the title, then 14 points lower for each
        // following line. This puts the date at 806 without a version and at 792 with one, inside
        // the 58-point top margin set by createPDF for A4.
        y = 820;
        cb.beginText();
        cb.setFontAndSize(baseFont, fontSize);
        cb.setTextMatrix(pageLeft, y);
        cb.showText(currentChapterTitle);
        cb.endText();
        if (StringUtils.isNotBlank(currentChapterVersion)) {
          y -= 14;
          cb.beginText();
          cb.setFontAndSize(baseFont, fontSize);
          cb.setTextMatrix(pageLeft, y);
          cb.showText(currentChapterVersion);
          cb.endText();
        }
        y -= 14;
        cb.beginText();
        cb.setFontAndSize(baseFont, fontSize);
        cb.setTextMatrix(pageLeft, y);
        cb.showText(currentChapterDate);
        cb.endText();
        
        y = 820;
        // The company name is centred across the full page width, ignoring both margins.
        x = (pageWidth - baseFont.getWidthPoint(currentCompany, fontSize)) / 2;
        cb.beginText();
        cb.setFontAndSize(baseFont, fontSize);
        cb.setTextMatrix(x, y);
        cb.showText(currentCompany);
        cb.endText();
        
        if (logoImage != null) {
          y = 820;
          x = pageWidth - pageRight;
          float imgWidth = logoImage.getWidth();
          float imgHeight = logoImage.getHeight();
          // Scales the logo to fit a 38x38 box without enlarging it; a 100x50 image gives scaleX
          // 0.38, scaleY 0.76 and scale 0.38, so it is drawn at 38x19.
          float scaleX = 38f / imgWidth;
          float scaleY = 38f / imgHeight;
          float scale = Math.min(1f, Math.min(scaleX, scaleY));
          float sizeX = Math.min(38f, imgWidth * scale);
          float sizeY = Math.min(38f, imgHeight * scale);
          // The transform puts the image's lower-left corner at (right edge - width, 830 -
          // height), so the top edge sits at 830, right-aligned to the right margin.
          cb.addImage(logoImage, sizeX, 0, 0, sizeY, x - sizeX, y - sizeY + 10);
        }

      }
      catch (Throwable e) {
        logException(e);
      }
    }
    /**
     * Called once when the document closes; at that point the writer's page number is one past the
     * last page, so subtracting one gives the total written into the shared template.
     */
    public void onCloseDocument(PdfWriter writer, Document document) {
      try {
        template.beginText();
        template.setFontAndSize(baseFont, fontSize);
        template.showText(String.valueOf(writer.getPageNumber() - 1));
        template.endText();
      } catch (Throwable e) {
        logException(e);
      }
    }
  }
  
  public void modifyRootElement(Element rootElement) {
  }
 
  /**
   * Hook for the page size; the header positions in PageEvents are fixed values that fit an A4
   * page.
   */
  protected Rectangle getPageSize() {
    return PageSize.A4;
  }

  /**
   * Runs the whole export: it builds the context and the document, writes every page, deletes the
   * temporary style and icon folders, and closes the document in finally. Any exception is logged
   * and never thrown to the caller, and the monitor may be null.
   */
  public final void createPDF(
      File inputFolder, File outputFile, Element rootElement, String diagramExtension, 
      String title, String projectVersion, String creationDate, String currentCompany,
      GenerationDocInfo generationDocInfo, String creatorValue, String modelId,
      String modelDocXMLFolderName, String modelDocStyleFolderName, IProgressMonitor monitor) 
  {
    long t = System.currentTimeMillis();
    Document outputDoc = null;
    try {
      
      // Selects every direct child element whatever its name; the monitor gets one unit per child
      // plus five for setup.
      List pages = rootElement.selectNodes("*");
      if (monitor != null) {
        monitor.beginTask("Write PDF", pages.size() + 5);
      }
      PDFCreatorContext context = new PDFCreatorContext(
          inputFolder, diagramExtension, this,
          modelDocXMLFolderName, modelDocStyleFolderName);
      // -- create document -------------------------------------------------
      outputDoc = new Document(getPageSize(), 10, 10, 58, 36);
      outputFile.getParentFile().mkdirs();
      
      logInfo(PDFCreatorContext.class.getSimpleName() + " init done in " + (System.currentTimeMillis()-t) + "[ms]");
      t = System.currentTimeMillis();
      
      // -- setup PDF writer ------------------------------------------------
      PdfWriter writer = PdfWriter.getInstance(outputDoc, new BufferedOutputStream(new FileOutputStream(outputFile)));
      // The logo is optional: any failure to load it is ignored and PageEvents then draws no logo.
      Image logoImage = null;
      try {
        logoImage = context.getIcon(AbstractModelDocContext.LOGO_IMAGE_LOCAL_PATH);
      } catch (Throwable e) {
        // do nothing!
      }
      writer.setPageEvent(new PageEvents(title, projectVersion, creationDate, currentCompany, logoImage));
      // Document metadata is added before open, as the library requires.
      PDFCreatorHelper.addCreationInfo(outputDoc, title, generationDocInfo, creatorValue);
      
      // -- compose PDF document --------------------------------------------
      outputDoc.open();
      
      if (monitor != null) {
        monitor.worked(5);
      }
      
     
      // Carries the previous page's chapter and tag into the next addPage call; appendix pages
      // leave it unchanged.
      AddPageResult lastChapter = null;
      for(Object obj : pages) {
        Element node = (Element) obj;
        final String tag = node.getQualifiedName();
        // Tags match case-insensitively; children with other tags are skipped but still advance
        // the monitor by one.
        if ("Page".equalsIgnoreCase(tag) ) {
          lastChapter = addPage(outputDoc, lastChapter, node, context, modelId);
        }
        else if ("AppendixPage".equalsIgnoreCase(tag) ) {
          addAppendixPage(outputDoc, node, context);
        }
        
        if (monitor != null) {
          monitor.worked(1);
        }
      }
      
      // clean
      FileUtils.forceDelete(new File(inputFolder, modelDocStyleFolderName));
      FileUtils.forceDelete(new File(inputFolder, "icons"));
    }
    catch (Throwable e) {
      logException(e);
    }
    finally {
      try {
        // Closing writes the PDF trailer and fires onCloseDocument, which fills in the total page
        // count.
        outputDoc.close();
      }
      catch (Throwable e) {  
        logException(e);
      }
      // The time covers writer setup through close, since t was reset after context init; the size
      // is whole kilobytes by integer division and reads 0 when the file does not exist.
      logInfo("PDF document created in " + (System.currentTimeMillis()-t) + "[ms] writing " + outputFile.length()/1024 + "[KB]");
    }
  }
  
  // -- appendElement...Ref -----------------------------------------------------------------
  
  protected boolean appendElementFullRef(Paragraph paragraph, Element element, Font font, PDFCreatorContext context, boolean readPrimaryProperties) {
    if (element == null) {
      return false;
    }
    boolean res = false;
    boolean addSepFlag = false;
    for (Iterator i = element.selectNodes("Item").iterator(); i.hasNext();) {
      Element node = (Element) i.next();
      
      if (element.valueOf("@className").indexOf("PreNewLine") >= 0) {
        paragraph.add(new Chunk("\n", font));
        res = true;
      }
      
      if (addSepFlag && "true".equalsIgnoreCase(node.valueOf("@isElementName"))) {
        appendElementRefSeparator(paragraph, context);
      }
      
      // Primary properties are requested only for element-name items, and only when the caller
      // asked for them.
      addSepFlag = appendElementRef(paragraph, node, font, context, readPrimaryProperties && "true".equalsIgnoreCase(node.valueOf("@isElementName")));
      if (addSepFlag) {
        res = true;
      }
      
      if (element.valueOf("@className").indexOf("PostNewLine") >= 0) {
        paragraph.add(new Chunk("\n", font));
        res = true;
      }
    }
    return res;
  }
  
  /**
   * Builds one reference from an optional icon, an optional "[tag] " prefix, the label, optional
   * primary properties and an optional comment. It returns true if the icon, tag, label or comment
   * contributed something. The label chunk is added even when blank, but only a non-blank label
   * sets the flag.
   */
  protected boolean appendElementRef(Paragraph paragraph, Element element, Font font, PDFCreatorContext context, boolean readPrimaryProperties) {
    if (element == null) {
      return false;
    }
    
    boolean res = false;
    Image img = context.getIcon(element);
    if (img != null) {
      // The icon is shifted 2 points below the baseline so it lines up with the text, and a space
      // separates it from what follows.
      paragraph.add(new Chunk(img, 0f, -2f));
      paragraph.add(new Chunk(" ", font));
      res |= true;
    }
    
    String tag = element.valueOf("@tag");
    if (!StringUtils.isBlank(tag)) {
      paragraph.add(new Chunk("["+tag+"] ", font));
      res |= true;
    }
    
    String label = element.valueOf("@label");
    if (!StringUtils.isBlank(label)) {
      res |= true;
    }
    
    // A non-empty anchorRefTemp is converted by the context; when the result is a valid anchor,
    // the label becomes an internal link in the hyperlink font and the method returns early.
    // Otherwise a warning is logged and the label falls through to plain text.
    String anchorCode = element.valueOf("@anchorRefTemp");
    if (!StringUtils.isEmpty(anchorCode)) {
      String anchorName = context.convertAnchorCode(anchorCode);
      if(context.isValidAnchorName(anchorName)) {
        Chunk chunk = new Chunk(label,  PDFCreatorContext.toHyperLinkFont(font));
        chunk.setLocalGoto(anchorName);
        paragraph.add(chunk);
        // Primary properties are read from the parent of this Item, and only when something
        // visible was already added for it.
        if (readPrimaryProperties && res) {
          res |= PDFCreatorHelper.appendElementPrimaryProperties(paragraph, element.getParent(), font);
        }
        res |= appendComment(paragraph, element);
        return res;
      }
      logWarning("Missing anchor name for code '" + anchorCode + "'  (anchorName='" + anchorName + "')");
    }
    
    paragraph.add(new Chunk(label, font));
    if (readPrimaryProperties && res) {
      res |= PDFCreatorHelper.appendElementPrimaryProperties(paragraph, element.getParent(), font);
    }
    res |= appendComment(paragraph, element);
    return res;
  }
  
  /**
   * Returns false and adds nothing when every Comment child is blank or of an unknown type.
   * Otherwise it appends a full-width, one-cell shaded table that keeps together on one page,
   * holding each non-blank comment with its optional type title.
   */
  protected boolean appendComment(Phrase phrase, Element element) {
    PDFCommentInfo commentInfo = PDFCommentInfo.createInfo(element, commentDataTypesMap);
    if (commentInfo.isEmpty()) {
      return false;
    }
    
    PdfPTable table = new PdfPTable(1);
    table.setKeepTogether(true); // may break page layout ?
    table.setSpacingBefore(0);
    table.setSpacingAfter(5); 
    table.setWidthPercentage(100);
    
    // Leading is the comment font size plus BASE_INDENT, the same spacing rule used for the other
    // paragraphs here.
    Phrase commentPhrase = new Phrase(PDFCreatorContext.COMMENT_FONT.getSize()+PDFCreatorContext.BASE_INDENT, "", PDFCreatorContext.COMMENT_FONT);
    boolean added = false;
    for (PDFCommentInfo.Data data : commentInfo.dataList) {
      // A newline goes before an entry only if the previous append returned true, so a blank entry
      // adds no extra separator; append itself also starts each entry with a newline.
      if (added) {
        commentPhrase.add(new Chunk("\n", PDFCreatorContext.COMMENT_FONT));
      }
      added = data.append(commentPhrase, data.type.title, PDFCreatorContext.COMMENT_FONT, PDFCreatorContext.COMMENT_FONT);
    }
    
    // set cell
    PdfPCell cell = new PdfPCell(commentPhrase);
    // 0.1-point light grey border around the comment cell.
    cell.setBorderWidth(0.1f); // points
    cell.setBorderColor(Color.lightGray);
    cell.setBackgroundColor(PDFCreatorContext.COMMENT_BKCOLOR);
    table.addCell(cell);
    
    phrase.add(table);
    return true;
  }

  /**
   * Adds an invisible named destination so that local links can jump here. It goes into phrase, or
   * into oldPhrase when phrase is null, which lets an untitled element anchor onto the most recent
   * title. If both are null, the name is invalid or the context gives no empty image, it logs and
   * adds nothing.
   */
  protected void placeAnchor(Phrase phrase, Phrase oldPhrase, String anchorName, PDFCreatorContext context) {
    try {
      // The assertion throws when both phrases are null; it is caught so the problem is logged
      // instead of ending the export.
      Assert.isTrue(phrase != null || oldPhrase != null);
    } catch (Exception e) {
      logException(e);
      return;
    }
    if (!context.isValidAnchorName(anchorName)) {
      logWarning("Invalid anchor name '" + anchorName + "' (never used)");
      return;
    }
    Image img = context.getEmptyImage();
    if (img == null) {
      logException(new Exception("Cannot create empty icon"));
      return;
    }
    // A single space in the hidden font carries the destination, so the anchor takes no visible
    // space.
    Chunk chunk = new Chunk(' ', RTFCreatorHelper.FONT_HIDDEN);
    chunk.setLocalDestination(anchorName);
    if (phrase != null) {
      phrase.add(chunk);
    } else {
      oldPhrase.add(chunk);
    }
  }
  
  protected void appendElementRefSeparator(Phrase phrase, PDFCreatorContext context) {
    // The separator always uses the default text font, whatever font the surrounding reference
    // uses.
    Chunk sepPart = new Chunk(" / ", PDFCreatorContext.DEFAULT_TEXT_FONT);
    phrase.add(sepPart);
  }
  
  // override if necessary
  protected String computeDiagramId(Element element) {
    // The diagram id is the page prefix attribute followed by the label of the Id item in the
    // header; prefix "A_" and label "12" give "A_12".
    return element.valueOf("@sheetKind_pagePrefix") + element.valueOf("HeaderSection/Div[string(@className) = 'HeaderSection']/Div[string(@className) = 'Id']/Item/@label"); 
  }
  
  /**
   * overridable
   */
  protected boolean needsNewChapter(String elementTag, String lastChapterTag) {
    // Returning true makes every Page a new chapter, so addPage nests pages as sections only when
    // a subclass overrides this.
    return true;
  }
  
  /**
   * Pairs the chapter a page belongs to with the element tag of the page that opened it, for the
   * next addPage call.
   */
  private static final class AddPageResult {
    public final Chapter currentChapter;
    public final String currentChapterTag;
    public AddPageResult(Chapter currentChapter, String currentChapterTag) {
      this.currentChapter = currentChapter;
      this.currentChapterTag = currentChapterTag;
    }
  }
  
  /**
   * Renders one Page element into a new chapter or into a section of the previous chapter, adds it
   * to the document and returns the chapter pair for the next page.
   */
  private final AddPageResult addPage(Document document, AddPageResult lastChapterPair, Element element, PDFCreatorContext context, String modelId)
      throws DocumentException
  {
    Chapter lastChapter = lastChapterPair != null ? lastChapterPair.currentChapter : null;
    String  lastChapterTag = lastChapterPair != null ? lastChapterPair.currentChapterTag : null;
    
    // dom4j valueOf yields an empty string, not null, when the attribute is missing.
    String elementTag = element.valueOf("@elementTag");

    String sheetKind_pagePrefix = element.valueOf("@sheetKind_pagePrefix");
    // Underscores are removed from the prefix and the rest is bracketed, so "SK_" becomes " (SK)";
    // a blank result adds nothing to the title.
    String postPageTitle = StringUtils.remove(sheetKind_pagePrefix, '_');
    if (!StringUtils.isBlank(postPageTitle)) {
      postPageTitle = " (" +postPageTitle + ")";
    }
    String diagramId = computeDiagramId(element);
    // The anchor is looked up first one Div deeper under HeaderSection, then directly under it.
    String anchorName = element.valueOf("HeaderSection/Div/Div[string(@className) = 'Anchor']/Title/@anchorName");
    if(StringUtils.isBlank(anchorName)){
      anchorName = element.valueOf("HeaderSection/Div[string(@className) = 'Anchor']/Title/@anchorName");
    }
    List fullPathItems = element.selectNodes("HeaderSection/Div[string(@className) = 'HeaderSection']/Div[string(@className) = 'FullPath']/Item");
    // The last full-path item, the page's own element; null when the path has no items.
    Element modelItemElement = (Element)(fullPathItems.size() > 0 ? fullPathItems.get(fullPathItems.size()-1) : null);
    
    // Pages for the model's root type are titled "Project". Any other page gets "[tag] label"
    // trimmed, then the suffix; tag "Area", label "Main" and prefix "A_" give "[Area] Main (A)".
    String bookmarkTitle = "Project";
    if (elementTag != null && !MFRegistry.getModelFactory(modelId).getRootTypeClassQualifiedName().equals(elementTag)) {
      bookmarkTitle = ("[" + elementTag + "] " + modelItemElement.valueOf("@label")).trim()+postPageTitle;
    }
    
    Chapter currentChapter = null;
    Section chapter = null;
    String currentChapterTag = null;
    String num = "";
    // A new chapter takes chapterNumer and increments it. A section reuses the current value
    // without incrementing it, takes the previous chapter's tag, and keeps the first element of
    // its computed bookmark title as a prefix for the bookmark text.
    if (lastChapter == null || needsNewChapter(elementTag, lastChapterTag)) {
      currentChapter = new Chapter(bookmarkTitle, chapterNumer); // This is a new chapter 
      chapter = currentChapter;
      currentChapterTag = elementTag;
      chapterNumer++;
    }
    else {
      currentChapter = lastChapter;
      chapter = currentChapter.addSection(bookmarkTitle, chapterNumer); // This is a section of the last chapter
      currentChapterTag = lastChapterTag;
      num = chapter.getBookmarkTitle().get(0) + "";
    }
    
    // Bookmarks start collapsed; the bookmark text is the prefix, empty for a chapter, followed by
    // the title.
    chapter.setBookmarkOpen(false);
    chapter.setBookmarkTitle(num + bookmarkTitle);

    // -- full path --------------------------------------------------------------------------------
    
    Paragraph fullPathParagraph = new Paragraph(PDFCreatorContext.DEFAULT_TEXT_FONT.getSize() + PDFCreatorContext.BASE_INDENT);
    Element fullPathElement = (Element) element.selectSingleNode("HeaderSection/Div[string(@className) = 'HeaderSection']/Div[string(@className) = 'FullPath']");
    appendElementFullRef(fullPathParagraph, fullPathElement, PDFCreatorContext.DEFAULT_TEXT_FONT, context, false);
    placeAnchor(fullPathParagraph, null, anchorName, context);
    fullPathParagraph.setSpacingAfter(5);
    chapter.add(fullPathParagraph);
    boolean addedComment = false;
    Paragraph commentParagraph = new Paragraph(PDFCreatorContext.COMMENT_FONT.getSize());
    // Only header Items whose Comment text is non-empty are used, and the comment paragraph is
    // added only if at least one of them rendered.
    List commentNodes = element.selectNodes("HeaderSection/Div[string(@className) = 'HeaderSection']/Item[string(Comment) != '']");
    for (int i = 0; i < commentNodes.size(); i++) {
      Element commentElement = (Element) commentNodes.get(i);
      addedComment |= appendComment(commentParagraph, commentElement);
    }
    if (addedComment) {
      chapter.add(commentParagraph);
    }

    // -- diagram ----------------------------------------------------------------------------------

    Image diagram = context.getDiagram(diagramId, document);
    if (diagram != null) {
    Paragraph diagramParagraph = new Paragraph(PDFCreatorContext.SECTION_TEXT_FONT.getSize() + PDFCreatorContext.BASE_INDENT);
      Table  table  = new Table(1);
      table.setBorderColor(Color.blue);
      table.setBorderWidth(2);
      table.setPadding(table.getBorderWidth()*2f);
      table.addCell(new Cell(diagram));
      diagramParagraph.add(table);
      chapter.add(diagramParagraph);
      
    }
    
    // -- generic prop section ---------------------------------------------------------------------
    Section section = null;
    // Properties, summary and details are added in that order; each is optional and each section
    // it creates starts collapsed in the bookmarks.
    section = processGenericPropertySection(chapter, (Element) element.selectSingleNode("PropertySection/Div"), true, context);
    if (section != null) {
      section.setBookmarkOpen(false);
    }
    
    // -- summary section --------------------------------------------------------------------------
    section = processSummarySection(chapter, (Element) element.selectSingleNode("SummarySection/Div"), true, context);
    if (section != null) {
      section.setBookmarkOpen(false);
    }
      
    // -- details section --------------------------------------------------------------------------
    section = processGenericPropertySection(chapter, (Element) element.selectSingleNode("DetailsSection/Div"), true, context);
    if (section != null) {
      section.setBookmarkOpen(false);
    }
     
    // The chapter is written only after all its content has been collected.
    document.add(chapter);
    return new AddPageResult(currentChapter, currentChapterTag);
  }

  // -- summary section -----------------------------------------------------------------
  
  /**
   * overridable
   */
  protected boolean skipSummarySectionTitle(String child_className) {
    // Hook: returning true renders each Node of that summary child as its own titled subsection
    // instead of under a shared title.
    return false;
  }
  
  /**
   * Renders every non-Title Div of a summary block. A child with a title gets its own subsection,
   * its Node divs become reference paragraphs and its Card children become tables. The method then
   * recurses into that child without creating another section. It returns null when the block is
   * missing or has no such children.
   */
  protected Section processSummarySection(Section parentSection, Element element, boolean createNewSection, PDFCreatorContext context) {
    if (element == null) {
      return null;
    }
    final List children = element.selectNodes("Div[string(@className) != 'Title']");
    if (children.isEmpty()) {
      return null;
    }
    // Without a new section, the parent's own bookmark title paragraph is the fallback target for
    // anchors of untitled children.
    Section section = createNewSection ? createSectionTitle(parentSection, element, createNewSection, context) : parentSection;
    Font font = PDFCreatorContext.DEFAULT_TEXT_FONT;
    Paragraph oldTitleParagraph = section.getBookmarkTitle();
    for (Object childObj : children) {
      Element child = (Element) childObj;
      // oldTitleParagraph advances only when a child has a title, so anchors of untitled children
      // attach to the latest title seen.
      Paragraph titleParagraph = createTitleParagraph(child, PDFCreatorContext.SUB_SELECTION_TEXT_FONT, context, oldTitleParagraph);
      if (titleParagraph != null) {
        titleParagraph.setSpacingAfter(3);
      }
      boolean newSection = (titleParagraph != null);
      if (newSection) {
        oldTitleParagraph = titleParagraph;
      }
      Section subSection = section;
      boolean filled = false;
      
      final String child_className = child.valueOf("@className");
      final List nodes = child.selectNodes("Div[string(@className) = 'Node']");
      
      // In skip-title mode each Node is its own subsection whose title is the node's reference
      // paragraph.
      if (skipSummarySectionTitle(child_className)) {
        for (Object nodeObj : nodes) {
          Element node = (Element) nodeObj;
          Paragraph paragraph = new Paragraph("", font);
          filled |= appendElementFullRef(paragraph, node, font, context, false);
          subSection = section.addSection(0f, paragraph);
          
          // trim bookmark...
          StringBuffer sb = new StringBuffer();
          // The bookmark text is the paragraph's chunks trimmed and joined without spaces,
          // skipping single U+FFFC tokens; chunks "[Area] " and "Main" give "[Area]Main".
          ListIterator li = paragraph.listIterator();
          while (li.hasNext()) {
            String token = li.next().toString().trim();
            if (token.length() == 1 && '\uFFFC' == token.charAt(0)) {
              continue;
            }
            sb.append(token);
          }
          // The subsection's existing bookmark first element is kept in front of the joined text.
          subSection.setBookmarkTitle(subSection.getBookmarkTitle().get(0) + sb.toString());
        }
      }
      else {
        if (newSection) {
          subSection = section.addSection(0f, titleParagraph); 
        }
        for (Object nodeObj : nodes) {
          Element node = (Element) nodeObj;
          // In normal mode the Nodes go into the child's subsection, or into the current section
          // when the child has no title, with primary properties enabled.
          Paragraph paragraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT);
          filled |= appendElementFullRef(paragraph, node, font, context, true);
          subSection.add(paragraph);
        }
      }
      // Card children are rendered without header rows, and any non-null table marks the child as
      // filled.
      for (Iterator cards = child.selectNodes("Card").iterator(); cards.hasNext();) {
        Element node = (Element) cards.next();
        PdfPTable table = getCardTable(node, font, false, context);
        if (table != null) {
          subSection.add(table);
          filled = true;
        }
      }
      // A blank paragraph spaces out a titled subsection that received content.
      if (newSection && filled) {
        subSection.add(new Paragraph(" "));
      }
      if (newSection) {
        // Recursing on the child itself makes its nested non-Title Divs render inside the
        // subsection just created.
        Section resSection = processSummarySection(subSection, child, false, context);
        if (resSection != null) {
          resSection.setBookmarkOpen(false);
        }
      }
    }
    return section;
  }
  
  // -- generic property section -----------------------------------------------------------------

  // create property for ModelDocAttributeType
  protected final Paragraph internalCreatePropertiesParagraph(Element element, Set<Element> set, PDFCreatorContext context) {
    // Returns null when no tab yields a table; otherwise it returns a paragraph holding a grid of
    // property-tab tables.
    Paragraph propertiesParagraph = null;
    List<Element> list = new ArrayList<Element>(set);
    // Tabs are ordered by the position of their attribute type in the list; a className with no
    // type maps to null, whose index -1 sorts it first.
    Collections.sort(list, new Comparator<Element>() { 
      public int compare(Element o1, Element o2) {
        ModelDocAttributeType c1 = getModelDocAttributeType(o1.valueOf("@className")); 
        ModelDocAttributeType c2 = getModelDocAttributeType(o2.valueOf("@className")); 
        return getModelDocAttributeTypeList().indexOf(c1) - getModelDocAttributeTypeList().indexOf(c2);
      }
    });
      
    List<PdfPCell> subCells = new ArrayList<PdfPCell>();
    for (Element tab : list) {
      PdfPTable subTable = createPropertyTabTable(tab, context);
      if (subTable != null) {
        PdfPCell cell = new PdfPCell(subTable);
        cell.setPadding(0);
        subCells.add(cell);
      }
    }
    
    final int subCellsSize = subCells.size(); 
    if (subCellsSize > 0) {
      // One tab gets 1 column, an even count gets 2 and any other odd count gets 3.
      int columns = 3;
      if (subCellsSize == 1) { 
        columns = 1;
      }
      else if (subCellsSize % 2 == 0) {
        columns = 2;
      }
      PdfPTable table  = new PdfPTable(columns);
      table.setWidthPercentage(100);
      
      int cnt = 1;
      for (Iterator<PdfPCell> i = subCells.iterator(); i.hasNext();) {
        PdfPCell cell = i.next();
        // The last cell spans the rest of its row. With 5 tabs in 3 columns, cnt 5 gives mod 2 and
        // span (3 - 2) + 1 = 2; with 7 tabs, mod 1 gives span 3, so the last tab fills a row
        // alone.
        int mod = cnt % columns;
        if (!i.hasNext() && mod != 0) {
          int span = (columns - mod) + 1;
          cell.setColspan(span);
        }
        table.addCell(cell);
        cnt++;
      }
      if (propertiesParagraph == null) {
        // A 2-point Helvetica space opens the paragraph before the grid table.
        propertiesParagraph = new Paragraph(new Chunk(" ", FontFactory.getFont(BaseFont.HELVETICA, (float) 2)));
      }
      propertiesParagraph.add(table);
      return propertiesParagraph;
    }
    return propertiesParagraph;
    
  }
  
  /**
   * Collects the child divs whose class name maps to a known attribute type
   * and builds the properties paragraph from them.
   */
  protected Paragraph createPropertiesParagraph(Element element, PDFCreatorContext context) {
    Set<Element> set = new HashSet<>();
    for (Iterator children=element.selectNodes("Div").iterator(); children.hasNext();) {
      Object div = children.next();
      String objClassName = ((Element)div).valueOf("@className");
      ModelDocAttributeType docAttributeType = null;
      // Any exception from the lookup is swallowed and the div is skipped; the HashSet drops
      // duplicate nodes, and order is restored by the sort.
      try {// may it throws exceptions
        docAttributeType = getModelDocAttributeType(objClassName);
      } catch (Throwable e) { /* nothing */}
      if (docAttributeType != null) {
        set.add((Element) div);
      }
    }
    return internalCreatePropertiesParagraph(element, set, context);
  }
  
  /**
   * Returns a section only when the element produced properties or list children; the title
   * section is created lazily, at most once, by whichever of the two comes first.
   */
  protected Section processGenericPropertySection(Section parentSection, Element element, boolean createNewSection, PDFCreatorContext context) {
    if (element == null) {
      return null;
    }
    
    Section section = null;

    // -- properties
    Paragraph propertiesParagraph = createPropertiesParagraph(element, context);
    if (propertiesParagraph != null) {
      if (section == null) {
        section = createSectionTitle(parentSection, element, createNewSection, context);
      }
      section.add(propertiesParagraph);
    }
    
    // -- child list
    final String expr = "Div[(string(@className) != 'Title') and (string(@className) != 'Anchor') and (string(@className) != 'ElementDescription') and (string(@className) != 'EndOfDetailsCard')]";
    for (Iterator children=element.selectNodes(expr).iterator(); children.hasNext();) {
      Object div = children.next();
      Element elementList = (Element)div;
      if (section == null) {
        section = createSectionTitle(parentSection, element, createNewSection, context);
      }
      processElementList(section, elementList, true, context);
    }
    
    return section;
  }
  
  /**
   * Uses the element's title, or an empty paragraph with the usual leading when it has none. With
   * createNewSection false, the title is appended to the parent and the parent is returned, so no
   * bookmark level is added.
   */
  protected Section createSectionTitle(Section parentSection, Element element, boolean createNewSection, PDFCreatorContext context) {
    Font font = PDFCreatorContext.SECTION_TEXT_FONT;
    Paragraph titleParagraph = createTitleParagraph(element, font, context, null);
    if (titleParagraph == null) {
      titleParagraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT);
    }

    if (!createNewSection) {
      parentSection.add(titleParagraph);
      return parentSection;
    }
    return parentSection.addSection(0f, titleParagraph);
  }
  
  /**
   * Walks each Div of the list and renders only those with a DetailsCard or with non-Title,
   * non-card Div children that have element children. The list's title is built lazily on the
   * first such Div, and if there is none, title lookup stops for the rest of the list.
   */
  protected void processElementList(Section parentSection, Element elementList, boolean createNewSection, PDFCreatorContext context) {
    Paragraph titleParagraph = null;
    boolean enableTitleParagraph = true;
    for (Iterator children=elementList.selectNodes("Div").iterator(); children.hasNext();) {
      Element elementListChild = (Element) children.next();
      Element ditailsCard = (Element) elementListChild.selectSingleNode("Div[string(@className) = 'DetailsCard']");
      // child::* keeps only Divs that have at least one element child.
      List children2 = elementListChild.selectNodes("Div[(child::*) and (string(@className) != 'DetailsCard') and (string(@className) != 'Title')]");
      if (ditailsCard != null || !children2.isEmpty()) {
        Section section = parentSection;
        if (titleParagraph == null && enableTitleParagraph) {
          titleParagraph = createTitleParagraph(elementList, PDFCreatorContext.SUB_SELECTION_TEXT_FONT, context, null);
          if (titleParagraph != null) {
            if (createNewSection) {
              section = parentSection.addSection(0f, titleParagraph);
            }
            else {
              section.add(titleParagraph);
            }
          }
          else {
            enableTitleParagraph = false;
          }
        }

        // The details card renders as a generic property section merged into the current section,
        // with no new bookmark level.
        if (ditailsCard != null) {
          processGenericPropertySection(section, ditailsCard, false, context);
        }
        
        for (Iterator iterator = children2.iterator(); iterator.hasNext();) {
          Element elementListChild2 = (Element) iterator.next();
          // Nested lists recurse without new sections, so only the top level of a list adds
          // bookmark entries.
          processElementList(section, elementListChild2, false, context);
        }

        if (createNewSection) {
          // A blank paragraph follows each rendered child when sections are being created.
          section.add(new Paragraph(" "));
        }
      }
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

  protected Paragraph createTitleParagraph(Element element, Font font, PDFCreatorContext context, Paragraph oldTitleParagraph)  {
    Element descrElement = (Element) element.selectSingleNode("Div[string(@className) = 'ElementDescription']");
    Element titleElement = (Element) element.selectSingleNode("Div[string(@className) = 'Title']/Title");
    Element pathElement = (Element) ((descrElement != null) ? descrElement.selectSingleNode("Div[string(@className) = 'ElementPath']") : null);
    Paragraph titleParagraph  = null;
    if (pathElement != null) {
      titleParagraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT);
      appendElementFullRef(titleParagraph, pathElement, font, context, false );
    }
    else if (titleElement != null) {
      String title = titleElement.valueOf("@title");
      if (!StringUtils.isBlank(title) && !"Children List".equalsIgnoreCase(title)) {
        titleParagraph = new Paragraph(title, font);
        // Item comments are added to the title only when the element's className contains
        // hasItemComment.
        if (element.valueOf("@className").indexOf("hasItemComment") >=0 ) {
          final List commentItems = element.selectNodes("Item[string(Comment) != '']");
          for (Object itemObj : commentItems) {
            appendComment(titleParagraph, (Element) itemObj);
          }
        }
      }
    }
    
    List list = new ArrayList();
    list.addAll(element.selectNodes("Div[string(@className) = 'Anchor']/Title"));
    // The second query uses a self step, so the element's own Title children count when the
    // element is itself an Anchor div.
    list.addAll(element.selectNodes(".[string(@className) = 'Anchor']/Title"));
    for (Object titleObj : list) {
      Element titleObjElement = (Element) titleObj;
      String anchorName = titleObjElement.valueOf("@anchorName");
      if (!StringUtils.isBlank(anchorName)) {
        placeAnchor(titleParagraph, oldTitleParagraph, anchorName, context);
      }
    }
    
    return titleParagraph;
  }
  
  // -- property tab table ----------------------------------------------------------------------
  
  protected PdfPTable createPropertyTabTable(Element element, PDFCreatorContext context) {
    if (element == null) {
      return null;
    }
    
    PDFCreatorContext.CardInfo cardInfo = PDFCreatorContext.CardInfo.createCardInfo((Element) element.selectSingleNode("Card"));
    if (cardInfo == null) {
      return null;
    }
    
    PdfPTable table = new PdfPTable(1);
    table.setWidthPercentage(100);
    
    // -- title
    PdfPCell cell = null;
    Element titleElement = (Element) element.selectSingleNode("Div[string(@className) ='Title']");
    if (titleElement != null) {
      cell = new PdfPCell(createPropertyTabTitle(titleElement, context));
      cell.setBackgroundColor(Color.lightGray);
      table.addCell(cell);
    }
    
    // -- card
    PdfPTable subTable = getCardTable((Element) element.selectSingleNode("Card"), PDFCreatorContext.DEFAULT_TEXT_FONT, false, context);
    PdfPCell subTableCell = null;
    if (subTable != null) {
      subTableCell = new PdfPCell(subTable); 
    }
    else {
      subTableCell = new PdfPCell();
      subTableCell.setBorder(0);
    }

    table.addCell(subTableCell);
    
    return table;
  }

  /**
   * The title takes the icon of the first Item with an img attribute and the label of the first
   * Item with a label, in that order.
   */
  protected Paragraph createPropertyTabTitle(Element titleElement, PDFCreatorContext context) {
    Font font = PDFCreatorContext.DEFAULT_TEXT_FONT;
    Paragraph titleParagraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT);
    
    // -- img
    Element imgTitleElement = (Element) titleElement.selectSingleNode("Item[string(@img) != '']");
    if (imgTitleElement != null) {
      Image img = context.getIcon(imgTitleElement);
      if (img != null) {
        Chunk imgPart = new Chunk(img, 0f, -2f);
        titleParagraph.add(imgPart);
        Chunk sepPart = new Chunk(" ", font);
        titleParagraph.add(sepPart);
      }
    }
    
    Element labelTitleElement = (Element) titleElement.selectSingleNode("Item[string(@label) != '']");
    if (labelTitleElement != null) {
      titleParagraph.add(new Chunk(labelTitleElement.valueOf("@label"), font));
    }
    return titleParagraph;
  }

  // -- card table ----------------------------------------------------------------------

  protected PdfPTable getCardTable(Element card, Font font, boolean showHeader, PDFCreatorContext context) {
    // A null CardInfo, as for a missing or unusable card, makes the whole method return null.
    PDFCreatorContext.CardInfo cardInfo = PDFCreatorContext.CardInfo.createCardInfo(card);
    
    if (cardInfo == null) {
      return null;
    }
    
    // create table
    PdfPTable table = new PdfPTable(cardInfo.getColumnCount());
    table.setWidthPercentage(100);
    
    // fill table
    processCard(cardInfo, table, showHeader, context);
    
    return table;
  }
  
  /**
   * Sets column widths from the card's kind, optionally adds a header row and then fills one table
   * cell per card cell.
   */
  protected void processCard(PDFCreatorContext.CardInfo cardInfo, PdfPTable table, boolean showHeader, PDFCreatorContext context) {
    final String cardClassName = cardInfo.cardElement.valueOf("@className");
    final int columnCount = cardInfo.getColumnCount();
    // Connection cards are those whose className starts with Incoming, Outgoing or Internal and
    // that have 3 or 4 columns.
    final boolean connectionCard = 
          (cardClassName.startsWith("Incoming") || cardClassName.startsWith("Outgoing") || cardClassName.startsWith("Internal"))
        &&  (columnCount == 3 || columnCount == 4);
    // The className is split on whitespace so each class token can be tested on its own.
    Set<String> cardClassNames = new HashSet<>(Arrays.asList(StringUtils.split(cardClassName)));
    
    try {
      if (connectionCard) {
        table.setSpacingBefore(PDFCreatorContext.BASE_INDENT);
        if (columnCount == 3) {
          table.setWidths(PDFCreatorContext.CONNECTION_CARD_3_WIDTHS);
        }
        else {
          table.setWidths(PDFCreatorContext.CONNECTION_CARD_4_WIDTHS_B);
        }
      }
      else if(cardInfo.cardElement.selectSingleNode("ancestor-or-self::AppendixSection") != null) {
        if (  cardClassNames.contains("Structure") 
           || cardClassNames.contains("Navigation") 
           || cardClassNames.contains("Content_Units") 
           || cardClassNames.contains("Operation_Units")
            ) 
        {
          table.setWidths(PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_A);
        }
        else if (cardClassNames.contains("I18N")) {
          if (columnCount == 3) {
            table.setWidths(PDFCreatorContext.CONNECTION_CARD_3_WIDTHS);
          }
          else if (columnCount == 2) {
            table.setWidths(PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_A);
          }
          else {
            // This RuntimeException is not caught by the DocumentException handler below, so it
            // propagates up to the caller.
            throw new RuntimeException("Unsupported case");
          }
        }
        else if (cardClassNames.contains("BusinessObjectCard")) {
          Assert.isNotNull(columnCount == 4);
          table.setWidths(PDFCreatorContext.CONNECTION_CARD_4_WIDTHS_A);
        }
      }
      else {
        if (columnCount == 2) {   // usual case
          if ("CouplingParameterWebMLDocProperty".equals(cardClassName)) {
            table.setWidths(PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_B);
          }
          else {
            // -- check parent if is a mapping -----------------------------------------------------------
            final Element parentElement = cardInfo.cardElement.getParent();          
            // A two-column card whose parent is a Cell with columnKey Mapping, matched ignoring
            // case, uses the A widths; other two-column cards use the C widths.
            if ("Cell".equals(parentElement.getQualifiedName()) && "Mapping".equalsIgnoreCase(parentElement.attributeValue("columnKey"))) {
              table.setWidths(PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_A);
            }
            else {
              table.setWidths(PDFCreatorContext.CONNECTION_CARD_2_WIDTHS_C);
            }
          }
        }
      }
    }
    catch (DocumentException e) {
      // setWidths throws DocumentException when the number of widths does not match the column
      // count; the table then keeps its default widths.
      logException(e);
    }
    
    if (showHeader) {
      // -- header ---------------------------
      for (PDFCreatorContext.CardInfo.ColumnInfo columnInfo : cardInfo.getColumns()) {
        // The header stops at the first column whose label equals its key and starts with
        // "Column", so that column and every later one get no header cell.
        if (columnInfo.label.equals(columnInfo.key) && columnInfo.label.startsWith("Column")) {
          break;
        }
        Font font = PDFCreatorContext.DEFAULT_TEXT_FONT;
        Paragraph paragraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT, columnInfo.label, font);
        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBackgroundColor(Color.lightGray);
        table.addCell(cell);
      }

    }
    // For each cell, the cell element and its Div children are rendered as references; if none of
    // them adds content, the cell instead holds a nested table of their Cards.
    for (List<PDFCreatorContext.CardInfo.CellInfo> row : cardInfo.getContent()) {
      for (PDFCreatorContext.CardInfo.CellInfo cellInfo : row) {
        Element cellElement = cellInfo.cell;
        final String cellElementClassName = cellElement.valueOf("@className");
        int colSpan = cellInfo.getColumnSpan();
        Font font = PDFCreatorContext.DEFAULT_TEXT_FONT;
        List children = new ArrayList();
        children.add(cellElement);
        for (Iterator iterator1 = cellElement.selectNodes("Div").iterator(); iterator1.hasNext();) {
          Element node = (Element) iterator1.next();
          children.add(node);
        }
        PdfPCell cell = null;
        Paragraph paragraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT);
        // anchor
        final String anchorName = cellElement.valueOf("Div[string(@className) = 'Anchor']/Title/@anchorName");
        if (!StringUtils.isBlank(anchorName)) {
          placeAnchor(paragraph, null, anchorName, context);
        }

        {
          boolean flag = false;
          for (Iterator iterator2 = children.iterator(); iterator2.hasNext();) {
            Object child = iterator2.next();
            flag |= appendElementFullRef(paragraph, (Element) child, font, context, false);
          }

          if (!flag) {
            PdfPTable subTable = new PdfPTable(1);
            for (Iterator iterator2 = children.iterator(); iterator2.hasNext();) {
              Object child = iterator2.next();
              appendCards(subTable, (Element) child, font, showHeader, context);
            }
            cell = new PdfPCell(subTable);
          }
          else {
            cell = new PdfPCell(paragraph);
            // Text cells use the paragraph's leading, no padding except half the font size at the
            // bottom and left.
            cell.setLeading(paragraph.getLeading(), 0f);
            cell.setPadding(0f);
            float padding = font.getSize() / 2;
            cell.setPaddingBottom(padding);
            cell.setPaddingLeft(padding);
          }
        }

        if (cell != null) {
          cell.setVerticalAlignment(4);
          // Value cells of list properties and every cell of a connection card are drawn without
          // borders.
          if ("ListCydeRexProperty_value".equals(cellElementClassName) || connectionCard) {
            cell.setBorder(0);
          }
          cell.setColspan(colSpan);
          table.addCell(cell);
        }
      }

      // Connection cards with 4 columns get a 2-point borderless spacer row spanning all columns
      // after each row.
      if (connectionCard && columnCount > 3) {
        PdfPCell cell = new PdfPCell();
        cell.setFixedHeight(2);
        cell.setBorder(0);
        cell.setPadding(0);
        cell.setColspan(columnCount);
        table.addCell(cell);
      }
    }

  }
  
  /**
   * Adds one cell per Card child of element, each holding that card's table; cards that give no
   * table are skipped.
   */
  protected void appendCards(PdfPTable parentTable, Element element, Font font, boolean showHeader, PDFCreatorContext context) {
    if (element == null) {
      return;
    }
    for (Iterator i = element.selectNodes("Card").iterator(); i.hasNext();) {
      Element node = (Element) i.next();
      PdfPTable table = getCardTable(node, font, showHeader, context);
      if (table != null) {
        PdfPCell cell = new PdfPCell(table);
        parentTable.addCell(cell);
      }
    }
  }
  
  // -- appendix pages ---------------------------------------------------------------------------
  
  protected void addAppendixPage(Document document, Element element, PDFCreatorContext context) throws DocumentException {
    // -- create main chapter ----------------------------------
    final Paragraph chapterParagraph = new Paragraph();
    final String anchorName = element.valueOf("AppendixSection/Div[string(@className) = 'Anchor']/Title/@anchorName");
    placeAnchor(chapterParagraph, null, anchorName, context);
    String bookmarkTitle = element.valueOf("@id");
    chapterParagraph.add(new Chunk(bookmarkTitle, PDFCreatorContext.SECTION_TEXT_FONT));
    final Chapter chapter = new Chapter(chapterParagraph, 0);
    chapter.setNumberDepth(0);
    chapter.setBookmarkOpen(true);
    chapter.setBookmarkTitle(bookmarkTitle);

    Element appendixSection = (Element) element.selectSingleNode("AppendixSection");
    if (appendixSection == null) {
      return;
    }
    
    // -- create headers ------------------------------------------------------
    
    for(Object contentObj : appendixSection.content()) {
      if (!(contentObj instanceof Element)) {
        continue;
      }
      Element child = (Element) contentObj;
      String className = child.valueOf("@className");
      if ("Anchor".equals(className) || "Header".equals(className)) {
        continue; // skip
      }
      
      // Each remaining child becomes a titled section; its inner Divs go through
      // appendAppendixParagraph, carrying the latest title forward so untitled divs can anchor
      // onto it.
      Section parentSection = createSectionTitle(chapter, child, true, context);
      
      // append the content of each child div
      Paragraph oldTitleParagraph = null;
      List children = child.selectNodes("Div[(string(@className) != 'Title') and (string(@className) != 'Anchor')]");
      for (Object childObj : children) {
        Element childDiv = (Element) childObj;
        Paragraph titleParagraph = appendAppendixParagraph(childDiv, oldTitleParagraph, parentSection, context);
        if (titleParagraph !=null) {
          oldTitleParagraph = titleParagraph;
        }
      }
      
      // The child's own Cards, with headers, go into a table with 15 points of spacing added to
      // the chapter itself, after all of its sections' content.
      PdfPTable subTable = new PdfPTable(1);
      subTable.setWidthPercentage(100); 
      subTable.setSpacingBefore(15);
      subTable.setSpacingAfter(15);
      appendCards(subTable, child, PDFCreatorContext.DEFAULT_TEXT_FONT, true, context);
      chapter.add(subTable);
    }

    document.add(chapter);
  }
  
  /**
   * Renders one appendix div: a titled subsection when it has a title, its Cards with headers, and
   * then its nested Divs as reference paragraphs. It returns the title, or null, so the caller can
   * track the latest one.
   */
  protected Paragraph appendAppendixParagraph(Element child2, Paragraph oldTitleParagraph, Section parentSection,  PDFCreatorContext context) {
    Paragraph titleParagraph = createTitleParagraph(child2, PDFCreatorContext.SUB_SELECTION_TEXT_FONT, context, oldTitleParagraph);
    boolean newSection = (titleParagraph != null);
    Section subSection = newSection ? parentSection.addSection(0f, titleParagraph) : parentSection; 
    final Font font = PDFCreatorContext.DEFAULT_TEXT_FONT;
    Paragraph paragraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT);
    final PdfPTable subTable = new PdfPTable(1);
    subTable.setWidthPercentage(100); 
    subTable.setSpacingBefore(15);
    appendCards(subTable, child2, font, true, context);
    paragraph.add(subTable);
    fillAppendixParagraph(paragraph, child2, font, context);
    subSection.add(paragraph);
    
    return titleParagraph;
  }
  
  /**
   * Recurses through every non-Title Div, nesting each sub-paragraph inside its parent's
   * paragraph, so the paragraph nesting follows the XML nesting.
   */
  protected void fillAppendixParagraph(Paragraph paragraph, Element element, Font font, PDFCreatorContext context) {
    if (element == null) {
      return;
    }
    for (Iterator i = element.selectNodes("Div[string(@className) != 'Title']").iterator(); i.hasNext();) {
      Element node = (Element) i.next();
      Paragraph subParagraph = new Paragraph(font.getSize() + PDFCreatorContext.BASE_INDENT);
      appendElementFullRef(subParagraph, node, font, context, false);
      fillAppendixParagraph(subParagraph, node, font, context);
      paragraph.add(subParagraph);
    }
  }
  
  // -- comment info ------------------------------------------------------------------------------
  
  public final static class PDFCommentInfo {
    public final List<Data> dataList;
    private boolean isEmpty;
    
    public PDFCommentInfo(List<Data> dataList) {
      this.dataList = Collections.unmodifiableList(dataList);
      this.isEmpty = true;
      for (Data data : dataList) {
        // The first non-blank entry decides the result; an empty list leaves the info empty.
        if (!data.isEmpty()) {
          this.isEmpty = false;
          return;
        }
      }
    }
    
    public boolean isEmpty() {
      return isEmpty;
    }
    
    /**
     * Reads each Comment child's type and trimmed text; a type missing from the map is logged as
     * an error and that comment is skipped. A null element gives an empty info.
     */
    public static PDFCommentInfo createInfo(Element element, Map<String, Item.ItemCommentDataType> commentDataTypesMap) {
      List<Data> dataList = new ArrayList<>();
      if (element != null) {
        for (Object child : element.selectNodes("Comment")) {
          Element childElement = (Element) child;
          String commentTypeValue = childElement.valueOf("@commentType");
          String content = childElement.valueOf("string(.)").trim();
          Item.ItemCommentDataType type = commentDataTypesMap.get(commentTypeValue);
          if (type == null) {
            Logs.logError(new RuntimeException("Type not found (commentTypeValue="+commentTypeValue+")"), MFUIPlugin.getDefault().getBundle());
            continue;
          }
          dataList.add(new Data(type, content));
        }
      }
      return new PDFCommentInfo(dataList);
    }
    
    /**
     * One comment of a known type; blank content makes it render nothing.
     */
    public final static class Data {
      public final Item.ItemCommentDataType type;
      public final String content;
      public Data(Item.ItemCommentDataType type, String content) {
        this.type = type;
        // Null content becomes an empty string; the type is asserted non-null after assignment.
        this.content = StringUtils.defaultString(content);
        Assert.isNotNull(type);
      }
      public boolean isEmpty() {
        return StringUtils.isBlank(content);
      }
      /**
       * Writes a newline, then the caller's title text on its own line when the type's title is
       * not blank, then the content. It returns false without writing anything when the content is
       * blank.
       */
      public boolean append(Phrase commentPhrase, String titleText, Font titleFont, Font contentFont) {
        if (isEmpty()) {
          return false;
        }
        commentPhrase.add(new Chunk("\n", titleFont));
        if (StringUtils.isNotBlank(type.title)) {
          commentPhrase.add(new Chunk(titleText+"\n", titleFont));
        }
        commentPhrase.add(new Chunk(content, contentFont));
        return true;
      }
    }
  }
  
  // log
  
  public final void logInfo(String info) {
    // Write failures are swallowed so that logging never interrupts rendering; nothing is flushed
    // here.
    try {
      if (log == null) {
        System.out.println(info);
        return;
      }
      log.write(info + "\n");
    }
    catch (Throwable e) {
    }
  }
  
  public final void logWarning(String warning) {
    // Same handling as logInfo, but prints to standard error when there is no log writer.
    try {
      if (log == null) {
        System.err.println(warning);
        return;
      }
      log.write(warning + "\n");
    }
    catch (Throwable e) {
    }
  }
  
  public final void logException(Throwable exception) {
    // Writes a "# Exception" header and the full stack trace to the log, or prints the trace when
    // there is no log writer.
    try {
      if (log == null) {
        exception.printStackTrace();
        return;
      }
      log.write("\n# Exception\n"+ ExceptionUtils.getFullStackTrace(exception) + "\n");
    }
    catch (Throwable e) {
    }
  }
}
