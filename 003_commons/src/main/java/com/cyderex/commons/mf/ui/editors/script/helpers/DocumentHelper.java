/*
 * Turns a JFace-partitioned template or script document into plain text for editor assistance, and
 * supplies smaller caret-relative lookups. getScriptHelper walks the partitions in order. It keeps
 * script partitions, blanks expression-like ones and rewrites generation tags into braces with
 * variable declarations. It marks the caret with POSITION_STRING, strips comments through
 * clearScript, and hands the script and the marker's final index to ScriptHelper. The other
 * helpers read the last word or dotted type prefix before an offset, test quote nesting in the
 * default partition, build indent strings and find where imports go. All methods are static and
 * keep no state between calls.
 */
package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.script.helper.ScriptHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.groovy.GroovyScriptParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;

/**
 * Provides helpers to find code completion and
 * hyperlink detection elements inside documents. 
 *
 */
public class DocumentHelper
{
    /**
     * Carried through comment stripping and trimming so the caret's final index needn't be
     * computed by arithmetic. It must not occur in real document text.
     */
    public static final String POSITION_STRING = "__$$_POS_$$__";
    /**
     * Partition types whose text is treated as script; some are later blanked or rewritten.
     */
    private static final Set<String> SCRIPT_PARTITIONS = new HashSet<String>();

    static
    {
        SCRIPT_PARTITIONS.add("__template_script");
        SCRIPT_PARTITIONS.add("__template_expr");
        SCRIPT_PARTITIONS.add("__template_runtime_tag");
        SCRIPT_PARTITIONS.add("__template_dsl_tag");
        SCRIPT_PARTITIONS.add("__template_elexpr");
        SCRIPT_PARTITIONS.add("__template_generation_tag");
    }
    /**
     * Used by getImportOffset to recognise input and output directive lines at the top of a pure
     * script.
     */
    private static final Pattern INPUTS_PATTERN = GroovyScriptParser.getInputDirectiveType().getParametersPattern();
    private static final Pattern OUTPUTS_PATTERN = GroovyScriptParser.getOutputDirectiveType().getParametersPattern();

    /**
     * Scans back over identifier characters and ':' and stops at the first other character, which
     * is normally excluded. A '<' is kept, and so is a '#' or "#?" that has only whitespace before
     * it on its line. For example, "x <wr:if" with offset at the end gives "<wr:if", and "obj.foo"
     * gives "foo". An offset of 0 gives "".
     */
    public static String getLastWord(IDocument doc, int offset)
    {
        try
        {
            for (int pos = offset-1; pos >= 0; pos--)
            {
                char c = doc.getChar(pos);
                if (!Character.isJavaIdentifierPart(c) && c != ':')
                {
                	if(c=='<')
                	{
                		return doc.get(pos, offset-pos);
                	}
                	else if(c=='#' && StringUtils.isBlank(DocumentHelper.getLinePrefix(doc, pos)))
                	{
                		return doc.get(pos, offset-pos);
                	}
    				else if(c=='?')
    				{
    					// A blank stands in for the character before position 0.
    					char cc = pos>0 ? doc.getChar(pos-1) : ' ';
    					if(cc=='#' && StringUtils.isBlank(DocumentHelper.getLinePrefix(doc, pos-1)))
                    		return doc.get(pos-1, offset-pos+1);
    				}
                	return doc.get(pos+1, offset-pos-1);
                }
                else if(pos==0)
                	return doc.get(0, offset);
            }
        }
        catch (Exception e)
        {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
        return "";
    }

    /**
     * Returns the whole text of the partition that contains pos.
     */
    public static String getPartition(IDocument doc, int pos) throws BadLocationException
    {
        ITypedRegion region = doc.getPartition(pos);
        return getRegionAsString(doc, region);
    }

    public static String getRegionAsString(IDocument doc, IRegion region) throws BadLocationException
    {
        int start = region.getOffset();
        int length = region.getLength();
        return doc.get(start, length);
    }

    /**
     * Walks back over identifier characters and dots, then drops the last dot and what follows.
     * For " foo.bar.ba" with prefixStart at the last "ba", it takes " foo.bar.", cuts it to "
     * foo.bar" and returns "foo.bar". Blank text gives null, and offset 0 gives "".
     */
    public static String getTypePart(IDocument doc, int prefixStart) throws BadLocationException
    {
        if(prefixStart==0) return "";
        int i = 0;
        // Index 0 is never tested, and the breaking character is included in the text, which is
        // why the result is trimmed.
        for(i=prefixStart-1; i>0; i--)
        {
            char c = doc.getChar(i);
            if(!Character.isJavaIdentifierPart(c) && c!='.')
                break;
        }
        
        String result = doc.get(i, prefixStart-i);
        result = StringUtils.substringBeforeLast(result, ".");
        if(StringUtils.isBlank(result))
            return null;
        return result.trim();
    }

    /**
     * The result has the document's length, with partitions of other types replaced by spaces, so
     * offsets match the document. maxIterations caps the walk at twice the document length.
     */
    public static String getBasePartition(IDocument doc, String baseType) throws BadLocationException
    {
        StringBuffer buf = new StringBuffer();
        int docLength = doc.getLength();
        int maxIterations = docLength*2;
        for (int i=0; i<docLength && maxIterations>0;maxIterations--)
        {
        	String t = doc.getPartition(i).getType();
            String part = getPartition(doc, i);
            if(t.equals(baseType))
                buf.append(part);
            else
                buf.append(StringUtils.repeat(" ", part.length()));
            i += part.length();
        }
        return buf.toString();
    }

    /**
     * Returns false outside the default partition. Otherwise it tracks single or double quotes in
     * the default-partition text up to offset and returns true only when offset is not inside a
     * quoted value. A quote preceded by a backslash does not close the value.
     */
    public static boolean isAttribute(IDocument doc, int offset) throws BadLocationException
    {
        String type = doc.getPartition(offset).getType();
        if(!type.equals(IDocument.DEFAULT_CONTENT_TYPE))
            return false;
        
        String basePartition = getBasePartition(doc, IDocument.DEFAULT_CONTENT_TYPE);
        char sep = 0;
        boolean inAttr = false;
        for (int i = 0; i < offset; i++)
        {
            char c = basePartition.charAt(i);
            if(inAttr && sep==c)
            {
                // Safe because inAttr is only true after a quote was seen at an earlier index.
                char prev = basePartition.charAt(i-1);
                if(prev!='\\')
                    inAttr = false;
            }
            else if(!inAttr)
            {
                if(c=='"' || c=='\'')
                {
                    sep = c;
                    inAttr = true;
                }
            }
        }
        return !inAttr;
    }
    
    public static ScriptHelper getScriptHelper(IDocument doc, 
            int position,
            IProposalProvider proposalProvider, boolean ignorePartitions)
    {
		int docPosition = position;
        ScriptHelper templateHelper = null;
        try
        {
            Map<String, TagProposal> bracketedTags = new HashMap<String, TagProposal>();
            // Only template providers with partitions honoured supply bracketed generation tags,
            // keyed by tag name.
            if(!ignorePartitions && proposalProvider instanceof ITemplateProposalProvider)
            {
                List<TagProposal> tags = ((ITemplateProposalProvider)proposalProvider).getGenerationTagProposals();
                for (TagProposal tag : tags)
                {
                    if(tag.hasBrackets())
                        bracketedTags.put(tag.getTagName(), tag);
                }
            }
            
            Map<?, ?> delimiters = TemplateEditorHelper.getDelimiters(doc);
            String scriptStartDelim = (String) delimiters.get("sectionStartDelimiter");
            String scriptEndDelim = (String) delimiters.get("sectionEndDelimiter");

            StringBuffer buf = new StringBuffer();
            int line = -1;
            boolean positionSet = false;
            ITypedRegion region;
            int docLength = doc.getLength();
            int maxIterations = docLength*2;
            for (int i=0; i<docLength && maxIterations>0;maxIterations--)
            {
                region = doc.getPartition(i);
                String type = region.getType();
                String part = getPartition(doc, i);
                // With ignorePartitions, every partition is treated as script and none is blanked
                // or rewritten.
                if(SCRIPT_PARTITIONS.contains(type) || ignorePartitions)
				{
					int regionStart = region.getOffset();
					int regionEnd = regionStart + region.getLength();
					if (!ignorePartitions) {
						if (type.equals("__template_expr")
								|| type.equals("__template_runtime_tag")
								|| type.equals("__template_dsl_tag")
								|| type.equals("__template_elexpr")) {
							part = "";
						} else if (type.equals("__template_generation_tag")) {
							part = getGenerationTagReplacementString(bracketedTags,
									part);
						}
					}

					// The range check includes both ends. For a region at 100 with the caret at
					// 104, the marker goes after the part's fourth character. If the part was
					// blanked, substring clamps and the part becomes the marker alone.
					if (regionStart <= position && position <= regionEnd) {
						int p = position - region.getOffset();
						part = StringUtils.substring(part, 0, p)
								+ POSITION_STRING
								+ StringUtils.substring(part, p);
						positionSet = true;
					}
					// A line separator is added only when a script region starts on a different
					// line than the previous one, so regions on one line run together.
					int doclineOfOffset = doc.getLineOfOffset(i);
					if (line == -1) {
						line = doclineOfOffset;
					} else if (line != doclineOfOffset) {
						line = doclineOfOffset;
						buf.append(SystemUtils.LINE_SEPARATOR);
					}

					part = StringUtils.removeStart(part, scriptStartDelim);
					part = StringUtils.removeEnd(part, scriptEndDelim);
					// A caret in a non-script gap maps to the start of the next script region.
					if (!positionSet && position < regionStart) {
						buf.append(POSITION_STRING);
						positionSet = true;
					}
					buf.append(part);
				}
                i += region.getLength();
            }
            
            String script = clearScript(buf);
            // The index is -1 when the caret lies after every script region, because no marker was
            // inserted.
            position = script.indexOf(POSITION_STRING);
            if(position>=0)
                script = StringUtils.substring(script, 0, position)+StringUtils.substring(script, position+POSITION_STRING.length());

            // Template mode also passes the raw document text and the original caret offset.
            if(!ignorePartitions)
                templateHelper = new ScriptHelper(script, position,doc.get(),docPosition);
            else
                templateHelper = new ScriptHelper(script, position);
        }
        catch (Exception th)
        {
        }
        // Any exception during extraction yields null.
        return templateHelper;
    }

    /**
     * Removes block comments from the given buffer in place. It then drops blank lines, trims
     * lines, turns tabs into spaces, strips line comments and pads each line with one space on
     * each side. The result begins with four spaces. For example, "  a = 1 // x\n\n" becomes "
     * a = 1  \n".
     */
    public static String clearScript(StringBuffer buffer)
    {
        removeMultiLineComments(buffer);
        String script = buffer.toString();

        //Removing single line comments
        String[] lines = StringUtils.splitByWholeSeparator(script, "\n");
        StringBuffer buf = new StringBuffer("    ");
        for(int i=0; i<lines.length; i++)
        {
            if(!StringUtils.isBlank(lines[i]))
            {
            	String l = lines[i].trim();
        		l = StringUtils.replaceChars(l, '\t', ' ');
        		buf.append(" "+removeSingleLineComment(l)+" ");
        		buf.append("\n");
            }
        }
        return buf.toString();
    }

    /**
     * Tags not in the bracketed map give "", and closing tags give " } ". An opening tag gives "{"
     * plus one declaration per variable with a value. For a variable named item of type String and
     * the tag text <loop item="row">, it appends "  String row= " followed by the variable text
     * between $$WR_DESCR$$ markers.
     */
    private static String getGenerationTagReplacementString(Map<String, TagProposal> bracketedTags, String part)
    {
        boolean isCloseTag = part.startsWith("</");
        String tagName = getGenerationTagName(part);
        TagProposal tag = bracketedTags.get(tagName);
        if(tag==null)
            return "";
        if(isCloseTag)
            return " } ";
        StringBuffer buf = new StringBuffer("{");
        List<Element> variables = tag.getVariables();
        if(variables!=null && !variables.isEmpty())
        {
            for (Element var : variables)
            {
            	String value = null;
            	try
            	{
        				// Group 2 captures the quoted word-character value of the attribute with
        				// this name. When nothing matches, group throws and the variable's default
        				// value is used.
        				Pattern pattern = Pattern.compile("([\\s]+"+var.valueOf("@name")+"[\\s]*\\=[\\s]*[\\\"'])([\\w]*)([\\\"'])");
					Matcher matcher = pattern.matcher(part);
					matcher.find();
					value = matcher.group(2);
            	}
            	catch (Throwable th)
            	{
            		value = var.valueOf("@defaultValue");
            	}
            	// Variables with no value produce no declaration.
            	if(!StringUtils.isBlank(value))
            	{
	            	buf.append("  "+var.valueOf("@type")+" "+value+"= ");
	                buf.append("$$WR_DESCR$$\""+var.getText()+"\"" + "$$WR_DESCR$$" + ";");
            	}
			}
        }
        return buf.toString();
    }

    /**
     * After stripping "<" and "/", the name ends at the first space, else the first "/", else ">".
     * So "</loop>" gives "loop" and "<br/>" gives "br". Text not starting with "<" gives null,
     * which finds no tag.
     */
    private static String getGenerationTagName(String docPart)
    {
        if(!docPart.startsWith("<"))
            return null;
        docPart = StringUtils.removeStart(docPart, "<");
        docPart = StringUtils.removeStart(docPart, "/");
        if(docPart.indexOf(" ")!=-1)
            return StringUtils.substringBefore(docPart, " ");
        else if(docPart.indexOf("/")!=-1)
            return StringUtils.substringBefore(docPart, "/");
        else
            return StringUtils.substringBefore(docPart, ">");
    }

    /**
     * Keeps tabs and turns every other character into a space, so "\tfoo(" becomes a tab plus four
     * spaces and aligns a new line with start.
     */
    public static String getIndentString(IDocument document, int lineStart, int start) throws BadLocationException
    {
        String text = document.get(lineStart, start-lineStart);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c!='\t')
                c=' ';
            buf.append(c);
        }
        return buf.toString();
    }

	/**
	 * Gives the text from the start of offset's line up to offset. getLastWord uses it to check
	 * that '#' comes first on the line.
	 */
	public static String getLinePrefix(IDocument document, int offset) throws BadLocationException
	{
        IRegion info = document.getLineInformationOfOffset(offset);
        int start = info.getOffset();
        return document.get(start, offset-start);
	}

    /**
     * Only double quotes open or close a string, and a quote after a backslash does not. The first
     * "//" outside a string cuts the line there.
     */
    private static String removeSingleLineComment(String line)
    {
        try
        {
    		int length = line.length();
    		boolean isString = false;
    		char c = 0, cc = 0;
    		for (int i = 0; i < length; i++)
    		{
    			cc = c;
    			c = line.charAt(i);
    			if (c == '"' && cc != '\\')
    			{
    				isString = !isString;
    			}
    			else if (!isString && (cc == '/' && c == '/'))
    			{
    				// i - 1 is the index of the first slash.
    				return line.substring(0, i - 1);
    			}
    		}
    		return line;
    	}
    	catch (Throwable th)
    	{
    		return line;
    	}
    }

	/**
	 * Quote toggling pauses inside a comment, and an unclosed comment is left in the text.
	 */
	private static void removeMultiLineComments(StringBuffer buf) {
		int length = buf.length();
		boolean isString = false;
		int startComment = -1;
		char c = 0, cc = 0;
		List<Pair<Integer, Integer>> comments = new ArrayList<Pair<Integer,Integer>>();
		for (int i = 0; i < length; i++)
		{
			cc = c;
			c = buf.charAt(i);
			if (startComment == -1 && c == '"' && cc != '\\')
			{
				isString = !isString;
			}
			else if (!isString && startComment == -1 && (cc == '/' && c == '*'))
			{
				// Points at the '/' that opens the comment.
				startComment = i - 1;
			}
			else if (startComment != -1 && (cc == '*' && c == '/'))
			{
				// Prepending keeps the ranges in descending order, so later deletions never shift
				// indices still waiting to be deleted.
				comments.add(0, new Pair<Integer, Integer>(startComment, i));
				startComment = -1;
			}
		}
		for (Pair<Integer, Integer> comment : comments)
		{
			// the end index is inclusive of the closing '/'
			buf.delete(comment.first, comment.second + 1);
		}
	}

	public static int getImportOffset(IDocument document, boolean isPureScript)
	{
		int lines;
		try
		{
			if(isPureScript)
			{
	            lines = document.getNumberOfLines();
	            int lastLine = -1;
	            for(int i=0; i<lines; i++)
	            {
	                IRegion region = document.getLineInformation(i);
	                String lineString = getRegionAsString(document, region);
	                if(!StringUtils.isBlank(lineString))
	                {
	                    if(lineString.startsWith("//inputs=") || lineString.startsWith("//outputs=") ||
	                            INPUTS_PATTERN.matcher(lineString).matches() || OUTPUTS_PATTERN.matcher(lineString).matches())
	                        lastLine = i;
	                    else
	                        break;
	                }
	            }
			    return document.getLineInformation(lastLine+1).getOffset();
			}
			
			int offset = -1;
			ITypedRegion region;
            int docLength = document.getLength();
            int maxIterations = docLength*2;
            for (int i=0; i<docLength && maxIterations>0;maxIterations--)
            {
            	region  = document.getPartition(i);
				if("__template_script".equals(region.getType()))
				{
					offset = region.getOffset();
					break;
				}
                i += region.getLength();
            }
			if(offset==-1)
				return offset;

            Map<?, ?> delimiters = TemplateEditorHelper.getDelimiters(document);
			String openScript = (String) delimiters.get("sectionStartDelimiter");
			return offset+openScript.length();
		}
		catch (Throwable th)
		{
			return -1;
		}
	}
}
