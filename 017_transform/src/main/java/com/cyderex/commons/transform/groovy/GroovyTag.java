package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groovy tag implementation.
 */
public final class GroovyTag {

    /**
     * Groovy template for this tag.
     */
    private GroovyTemplate template;
    
    /**
     * Prepended to the expanded text before it is reparsed; it is empty when the tag source
     * declared no delimiters directive.
     */
    private String delimsDirective;

    /**
     * Tag index counter.
     */
    private static long _wr_tag_index = 1;

    /**
     * The constructor.
     *
     * @param template Groovy template for this tag
     * @param delimsDirective the delimiters directive prepended to the
     *        expanded text
     */
    public GroovyTag(GroovyTemplate template, String delimsDirective) {
        this.template = template;
        this.delimsDirective = delimsDirective;
    }

    /**
     * Expands this tag into the specified writer.
     *
     * @param attributes the tag attributes
     * @param standalone <code>true</code> if this is a standalone instance of
     *        this tag; <code>false</code> if it is associated to a tag body
     * @param ancestorTags an immutable list of attribute maps for the ancestor
     *        tags of this instance where the direct parent tag is last
     * @param vars a map of variables accessible from the parsed expression
     *        (these can be Groovy property expressions accessing values and
     *        objects passed to tags)
     * @param writer the writer where the output of the tag must be written to
     * @param format the format to be applied to the expansion
     * @throws IOException if a problem occurs while expanding this tag
     * @throws TransformException if a problem occurs while evaluating or
     *        parsing the tag template
     */
    public final void expand(
            Map attributes,
            boolean standalone,
            List ancestorTags,
            Map vars,
            Writer writer,
            GroovyTemplateFormat format)
            throws IOException, TransformException {
        Map map = new HashMap();
        Iterator i;
        StringWriter sw;
        StringReader reader;
        GroovyTemplateNode[] compiledTemplate;
        GroovyTemplateFormat newFormat;

        map.put("tag", attributes);
        map.put("standalone", standalone);
        map.put("ancestorTags", ancestorTags);
        // These keys are put before the vars, so a var with the same name ("tag", "standalone",
        // "ancestorTags", "_wr_tag_index") overrides them.
        map.put("_wr_tag_index", Long.toString(_wr_tag_index++));

        // put vars
        if (vars != null) {
            for (i = vars.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // expand template
        sw = new StringWriter();
        try {
            // The template output is buffered first because it is parsed again as a template
            // below.
            this.template.evaluate(map, sw);
        } catch (EvaluateException ex) {
            throw new TransformException(ex,
                GroovyProblem.fromEvaluateProblem(ex.getProblem()),
                this.template.getTemplateFile());
        }
        // parse expanded text as a template, prefixed by the delimiters
        // directive of the tag script
        try {
            // Prefixing the tag's own delimiters directive makes the expanded text parse with the
            // same delimiters the tag declared.
            reader = new StringReader(this.delimsDirective + sw.toString());
            compiledTemplate = new GroovyTemplateParser(null).parseNodes(
                reader, null, null, null, null);
            // output expanded template 
            newFormat = new GroovyTemplateFormat(format);
            // The prefixed directive would otherwise be printed into the output. The flag is set
            // on a new format built from the caller's, not on the caller's instance.
            newFormat.setHideDelimitersDirective(true);
            GroovyTemplatePrinter.print(compiledTemplate, writer, newFormat);
        } catch (TemplateException ex) {
            // Parse problems in the expanded text are reported against the tag template file.
            throw new TransformException(ex, ex.getProblems(), this.template.getTemplateFile());
        }
    }

    /**
     * Returns the compiled template for this tag.
     * 
     * @return the compiled template for this tag
     */
    public final GroovyTemplate getTemplate() {
        return this.template;
    }

}
