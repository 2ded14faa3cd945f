/*
 * Holds the shared layout constants and per-run resources used to build a PDF from model-doc XML.
 * The constructor reads DecoderMap.properties from the model-doc XML folder into an anchor map,
 * which later converts anchor codes and checks anchor names. The image loaders resolve diagrams,
 * icons and a spacer image relative to the input folder and scale them for the page; getDiagram,
 * getIcon(Element) and getEmptyImage log failures through the creator and return null, while
 * getIcon(String) throws. The nested CardInfo turns a card element's Column and Row children into
 * a grid of cells with column spans.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;

public final class PDFCreatorContext {
	/**
	 * Width arrays for card tables, where each array's length is the number of columns it serves.
	 */
	public static final float[] CONNECTION_CARD_4_WIDTHS_A = new float[] { 60, 10, 20, 10 };
	public static final float[] CONNECTION_CARD_4_WIDTHS_B = new float[] { 10, 10, 10, 15 };
	public static final float[] CONNECTION_CARD_3_WIDTHS = new float[] { 24, 38, 38 };
	public static final float[] CONNECTION_CARD_2_WIDTHS_A = new float[] { 30, 70 };
	public static final float[] CONNECTION_CARD_2_WIDTHS_B = new float[] { 50, 50 };
	public static final float[] CONNECTION_CARD_2_WIDTHS_C = new float[] { 15, 85 };
	
	public static final Font DEFAULT_TEXT_FONT = FontFactory.getFont(FontFactory.HELVETICA, 8);

	public static final Font SECTION_TEXT_FONT = FontFactory.getFont(FontFactory.HELVETICA, 12);

	/**
	 * Two thirds of the 12-point section size gives 8 points.
	 */
	public static final Font SUB_SELECTION_TEXT_FONT = FontFactory.getFont(FontFactory.HELVETICA, SECTION_TEXT_FONT.getSize() * 2 / 3);

	/**
	 * Italic at four fifths of the 8-point default; getSize returns a float, so the result is 6.4
	 * points rather than a rounded value.
	 */
	public static final Font COMMENT_FONT = FontFactory.getFont(FontFactory.HELVETICA, DEFAULT_TEXT_FONT.getSize() * 4 / 5, Font.ITALIC);

	public static final Color COMMENT_BKCOLOR = new Color(241, 241, 255);
	
	/**
	 * Both values follow the default font, 8/2 = 4 and 8/4 = 2 points, so changing
	 * DEFAULT_TEXT_FONT rescales indents and padding too.
	 */
	public static final float BASE_INDENT=DEFAULT_TEXT_FONT.getSize()/2;
	public static final float BASE_PADDING=DEFAULT_TEXT_FONT.getSize()/4;


	/**
	 * Keeps the family and size of the given font but sets the style to underline only and the
	 * color to blue, so bold or italic on the source font is not carried over.
	 */
	public static final Font toHyperLinkFont(Font font){
    	return FontFactory.getFont(font.getFamilyname(), font.getSize(), Font.UNDERLINE,Color.blue);
	}
	
	/**
	 * Grid view of a card element: the columns are its Column children in document order, and each
	 * Row becomes a list of CellInfo matched to those columns by the cell's columnKey attribute.
	 */
	public static final class CardInfo {
		public static final class ColumnInfo {
			public final String key;
			public final String label;
			/**
			 * Private, so ColumnInfo objects are only created by CardInfo while it parses Column
			 * elements.
			 */
			private ColumnInfo(String key, String label) {
				super();
				this.key = key;
				this.label = label;
			}
		}
		public static final class CellInfo {
			public final String columnKey;
			/**
			 * Starts at 1 and is raised only by the CardInfo constructor, once for each following
			 * column that has no cell in the row.
			 */
			private int columnSpan = 1;
			public final Element cell;

			public CellInfo(Element cell) {
				super();
				this.columnKey = cell.valueOf("@columnKey");
				this.cell = cell;
			}

			public int getColumnSpan() {
				return columnSpan;
			}
			
		}

		/**
		 * Null in gives null out; otherwise the whole card is parsed eagerly in the constructor.
		 */
		public static final CardInfo createCardInfo(Element card) {
			if (card==null){
				return null;
			}
			return new CardInfo(card);
		}
		
		public final Element cardElement;
		private List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		/**
		 * One inner list per kept Row, holding only the cells actually placed, so a row's size can
		 * be smaller than the column count when spans are used.
		 */
		private List<List<CellInfo>> content = new ArrayList<List<CellInfo>>();
		
		@SuppressWarnings("unchecked")
		private CardInfo(Element cardElement) {
			super();

			this.cardElement = cardElement;
			
			{
	    		for (Element column : (List<Element>)cardElement.selectNodes("Column")){
	    			columns.add(new ColumnInfo(column.valueOf("@key"), column.valueOf("@label")));
	    		}
			}
			
    		// Example with columns a, b, c: a row holding cells a and c yields [a span 2, c span
    		// 1], and a row holding only c yields [synthetic a span 2, c span 1].
    		for (Element row : (List<Element>)cardElement.selectNodes("Row")){
    			List<CellInfo> cells=new ArrayList<CellInfo>();
    			CellInfo lastCellInfo=null;
        		for (ColumnInfo column : columns){
        			Element cell;
        			// selectSingleNode returns only the first Cell whose columnKey matches, so a
        			// duplicate cell for the same column is ignored.
        			cell=(Element)row.selectSingleNode("Cell[string(@columnKey) = '" + column.key + "']");
        			// Only the first column can get a synthetic empty cell: once a cell is added
        			// lastCellInfo stays set, so every kept row starts at the first column.
        			if (lastCellInfo==null && cell==null){
        				cell=DocumentHelper.createElement("Cell");
        				cell.addAttribute("columnKey", column.key);
        			}
        			if (cell != null){
        				CellInfo cellInfo=new CellInfo(cell);
        				cells.add(cellInfo);
        				lastCellInfo=cellInfo;
        			}else if (lastCellInfo!=null){
        				// a missing cell widens the previous one
        				lastCellInfo.columnSpan++;
        			}
        		}
        		// The list is empty only when the card has no Column children, so only then are
        		// rows dropped.
        		if (!cells.isEmpty()){
        			content.add(cells);
        		}
    		}

    		
		}
		
		public int getColumnCount() {
			return columns.size();
		}
		public List<ColumnInfo> getColumns() {
			return columns;
		}
		
		public List<List<CellInfo>> getContent() {
			return content;
		}
		
		
	}
	
	
    private final PDFCreator creator;
    private final File modelDocXMLFolder;
    private final File inputFolder;
    private final String diagramExtension;
    
    private final String modelDocStyleFolderName;
    
	public PDFCreatorContext(File inputFolder, String diagramExtension, PDFCreator creator, String modelDocXMLFolderName, String modelDocStyleFolderName) {
		super();
		this.creator = creator;
		this.inputFolder = inputFolder;
		// Resolved against the input folder; the decoder map and getModelDocXMLFolder both use
		// this path.
		this.modelDocXMLFolder=new File(inputFolder, modelDocXMLFolderName);
		this.diagramExtension=diagramExtension;
    	this.modelDocStyleFolderName=modelDocStyleFolderName;
    	
    	
    	InputStream inputStream = null;

    	Properties decoderMapProperties=new Properties();
    	try {
			// A missing or unreadable file is only logged, which leaves the map empty so that
			// convertAnchorCode returns null and isValidAnchorName returns false for every name.
			inputStream = new FileInputStream(new File(modelDocXMLFolder, "DecoderMap.properties"));
			decoderMapProperties.load(inputStream);
    	}catch(Throwable e){
    		creator.logException(e);
    	}finally{
            IOUtils.closeQuietly(inputStream);
    	}
    	
    	for (Map.Entry<?,?> entry : decoderMapProperties.entrySet()){
    		String key, value;
	    	key=(String)entry.getKey();
	    	value=(String)entry.getValue();
	    	// Keeps the text after the last comma, trimmed, minus one trailing bracket; for
	    	// example "x, y]" becomes "y", and a value with no comma becomes an empty string.
	    	value=StringUtils.substringAfterLast(value, ",").trim();
	    	if (value.endsWith("]")){
	    		value=value.substring(0, value.length()-1);
	    	}
	    	anchorMap.put(key, value);
    	}
        

    	
	}
	
    
    /**
     * Field initializers run before the constructor body, so this map already exists when the
     * constructor fills it, even though it is declared below.
     */
    private final Map<String, String> anchorMap=new HashMap<String, String>();
    
    
    public Image getDiagram(String id, Document document){
    	try {
    		File imgFile;
    		Image img;
    		float pageWidth;
    		float imgWidth;
    		float percentWidth;
    		float pageHeight;
    		float imgHeight;
    		float percentHeight;
    		float percent;

    		
        	// Diagrams are looked up as diagram/<id>.<extension> under the input folder, and a
        	// missing file yields null without logging.
        	imgFile=new File(inputFolder, "diagram/" + id + "." + diagramExtension);
    		if (!imgFile.isFile()){
    			return null;
    		}
    		img = Image.getInstance(imgFile.getAbsolutePath());
    		pageWidth=document.getPageSize().getWidth();
    		pageWidth-=document.leftMargin() + document.rightMargin();
    		imgWidth=img.getWidth();
    		// Example: a 600-wide page with 40+40 margins leaves 520, so a 1040-wide image gets
    		// 50%; a negative usable width is clamped to 0.
    		percentWidth=100*Math.max(0f,pageWidth)/imgWidth;
    		pageHeight=document.getPageSize().getHeight();
    		// Subtracts the vertical margins three times, which leaves extra room beside the
    		// diagram on the page.
    		pageHeight-=3*(document.topMargin() + document.bottomMargin());
    		imgHeight=img.getHeight();
    		percentHeight=100*Math.max(0f, pageHeight)/imgHeight;
    		// The smallest of the width fit, the height fit and 70% wins, so diagrams are never
    		// shown above 70% of their natural size.
    		percent=Math.min(70f, Math.min(
    				percentWidth,
    				percentHeight
    				));
			img.scalePercent(percent);
    		img.setAlignment(Image.MIDDLE);
    		return img;
    	} catch (Throwable e) {
    		this.creator.logException(e);
			return null;
		}
		
    	
    	
    }
         
    
    public final Image getIcon(Element element){
    	try {
			return getIcon(element.valueOf("@img"));
		} catch (Throwable e) {
    		this.creator.logException(e);
			return null;
		}
    }
    
    /**
     * Blank values give null, while a path that is not an existing file fails the Assert and
     * throws, which getIcon(Element) turns into a logged null.
     */
    public final Image getIcon(String imgAttrValue) throws Throwable{
    	Image img;
    	float imgWidth;
    	float percent;
		File imgFile;
		
		if (StringUtils.isBlank(imgAttrValue)){
			return null;
		}
		
    	imgFile=new File(this.inputFolder, imgAttrValue);
    	Assert.isTrue(imgFile.isFile());
    	img = Image.getInstance(imgFile.getAbsolutePath());
    	
		
    	imgWidth=img.getWidth();
		// Scales toward a 16-unit width: a 32-wide image gets min(100, 50) * 0.7 = 35%, and any
		// image 16 wide or narrower is capped at 100 * 0.7 = 70%.
		percent=1600F/imgWidth;
		img.scalePercent(Math.min(100, percent) * 0.7F);
		
    	return img;
    }
    
    public final Image getEmptyImage(){
        File imgFile;
        Image img;
    	try {
            // Loaded from the style folder's icons and forced to 1 by 10 points whatever its pixel
            // size.
            imgFile=new File(this.inputFolder, modelDocStyleFolderName + "/" + "icons/Empty1x1.png");
            img = Image.getInstance(imgFile.getAbsolutePath());
            img.scaleAbsoluteWidth(1f);
            img.scaleAbsoluteHeight(10f);
            return img;	
    	} catch (Throwable e) {
    		this.creator.logException(e);
            return null;
		}
    }
    
	public File getModelDocXMLFolder() {
		return modelDocXMLFolder;
	}
	
    public String convertAnchorCode(String anchorCode){
    	// Returns null for a code that the decoder map does not contain.
    	return anchorMap.get(anchorCode);
    }
    
    public boolean isValidAnchorName(String anchorName){
    	// Checks the decoded values, not the codes, by a linear search over the map's values.
    	if (anchorName==null || !anchorMap.values().contains(anchorName)){
    		return false;
    	}
    	return true;
    }
    
}
