/*
 * Turns the library name in an include directive into a ScriptHyperlink to that library. The
 * directive pattern comes from the template parser or the script parser, depending on whether the
 * editor holds a template. Detection reads the whole line under the cursor. A link is offered only
 * when the full line matches the pattern and the classpath info knows the library named by the
 * first group.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.transform.groovy.GroovyScriptParser;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

class LibraryHyperlinkDetector extends AbstractHyperlinkDetector
{
  private static final Pattern LIBRARY_SCRIPT_PATTERN = GroovyScriptParser.getIncludeDirectiveType().getParametersPattern();

  private static final Pattern LIBRARY_TEMPLATE_PATTERN = GroovyTemplateParser.getIncludeDirectiveType().getParametersPattern();
  private final Pattern libraryPattern;
  private final IClasspathInfo classpathInfo;

  public LibraryHyperlinkDetector(boolean inTemplate, IClasspathInfo classpathInfo)
  {
    this.libraryPattern = (inTemplate ? LIBRARY_TEMPLATE_PATTERN : LIBRARY_SCRIPT_PATTERN);

    this.classpathInfo = classpathInfo;
  }

  public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks)
  {
    IHyperlink[] result = null;

    // A missing viewer, region or classpath info yields null rather than an empty array.
    if ((region == null) || (textViewer == null) || (this.classpathInfo == null)) {
      return null;
    }
    IDocument document = textViewer.getDocument();
    int offset = region.getOffset();

    if (document == null) {
      return null;
    }

    IRegion lineInfo;
    String line;
    try
    {
      lineInfo = document.getLineInformationOfOffset(offset);
      line = document.get(lineInfo.getOffset(), lineInfo.getLength());
    } catch (BadLocationException e) {
      return null;
    }

    // Cursor position relative to the line start; for example, a region offset of 120 on a line
    // starting at 100 gives 20.
    int offsetInLine = region.getOffset() - lineInfo.getOffset();

    // link the library name of an include directive on the current line
    ICodeUnit library = null;
    IRegion libraryRegion = null;
    Matcher m = this.libraryPattern.matcher(line);
    // Only the start of the name is checked against the cursor. The link region covers just the
    // name, shifted back to document offsets by adding the line offset.
    if ((m.matches()) && (m.start(1) <= offsetInLine)) {
      library = this.classpathInfo.getScriptLibrary(m.group(1));
      libraryRegion = new Region(lineInfo.getOffset() + m.start(1), m.group(1).length());
    }

    if (library == null) {
      return null;
    }

    result = new IHyperlink[] { new ScriptHyperlink(libraryRegion, library) };

    return result;
  }
}
