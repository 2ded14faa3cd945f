package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Tag parser.
 */
public class GroovyTagParser {
    private static final String LN = SystemUtils.LINE_SEPARATOR;

    /**
     * The trailing space means a line matches only when the name is followed by a space.
     */
    private static final String DELIMITERS_DIRECTIVE_NAME =
        GroovyTemplateParser.getDelimitersDirectiveType().getName() + " ";

    private static final String DELIMITERS_DIRECTIVE =
        "#?" + DELIMITERS_DIRECTIVE_NAME + "$$, $$, $$=, $$";

    /**
     * Delimiters directive. Stored in the transformation step.
     */
    private String delimsDirective;

    /**
     * Parses the groovy template in the <code>reader</code> and returns the
     * resulting tag.
     *
     * @param reader The reader.
     * @param name The name.
     * @param classLoader The class loader.
     * @return the tag
     * @throws IOException if a problem occurs while reading the source
     * @throws TransformException if a problem occurs while parsing the source
     */
    public final GroovyTag parse(Reader reader, String name, GroovyClassLoader2 classLoader)
            throws IOException, TransformException {
        GroovyTemplateParser templateParser = new GroovyTemplateParser(null);
        GroovyTemplate template =
            templateParser.parse(this.transform(reader), name, classLoader, null, null);
        return new GroovyTag(template, this.delimsDirective);
    }

    /**
     * Transform the source.
     *
     * @param reader the reader of the source, read line by line.
     * @return the reader after transformation.
     * @throws IOException if a problem occurs while reading the source
     */
    private Reader transform(Reader reader) throws IOException {
        boolean delimsLine;
        String line, source;
        StringBuffer transformed;
        // init state and load source
        this.delimsDirective = "";
        source = IOUtils.toString(reader);
        transformed = new StringBuffer(DELIMITERS_DIRECTIVE);
        // check if we have anything to process
        if (source.length() > 0) {
            BufferedReader bufReader = new BufferedReader(new StringReader(source));
            line = null;
            while ((line = bufReader.readLine()) != null) {
                delimsLine = false;
                // check first two characters and strip if directive
                if (line.startsWith("#?")) {
                    // Every line starting with "#?" loses that prefix, but only a delimiters line
                    // is dropped and remembered. If there are several, the last one wins.
                    line = StringUtils.substringAfter(line, "#?");
                    // check delimiters directive
                    if (line.startsWith(DELIMITERS_DIRECTIVE_NAME)) {
                        this.delimsDirective = "#?" + line + LN;
                        delimsLine = true;
                    }
                }
                // keep every line except the delimiters directive
                if (!delimsLine) {
                    // The separator goes before each line, so source line n becomes line n+1 after
                    // the fixed directive, shifted up by one for each dropped delimiters line.
                    transformed.append(LN).append(line);
                }
            }
        } else {
            // An empty source still yields the fixed directive followed by one line separator.
            transformed.append(LN);
        }
        // we have now the transformed reader
        return new StringReader(transformed.toString());
    }

}
