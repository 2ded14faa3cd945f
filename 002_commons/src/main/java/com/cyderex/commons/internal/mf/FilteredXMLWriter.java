/*
 * Writes dom4j XML while leaving out every element the given filter rejects. writeElement asks the
 * filter first and passes only accepted elements on to XMLWriter, so a rejected element is dropped
 * together with all of its content. Both constructors replace a null filter with one that accepts
 * everything.
 */
package com.cyderex.commons.internal.mf;

import com.cyderex.commons.mf.IMFWriterFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class FilteredXMLWriter extends XMLWriter {
  private static final IMFWriterFilter ACCEPT_ALL_FILTER = new IMFWriterFilter() {
    @Override
    public boolean accept(Element elem) {
      return true;
    }
  };

  private IMFWriterFilter filter;

  public FilteredXMLWriter(Writer writer, OutputFormat format,
      IMFWriterFilter filter) {
    super(writer, format);
    this.filter = (IMFWriterFilter) ObjectUtils.defaultIfNull(filter,
        ACCEPT_ALL_FILTER);
  }

  public FilteredXMLWriter(OutputStream out, OutputFormat format,
      IMFWriterFilter filter) throws UnsupportedEncodingException {
    super(out, format);
    this.filter = (IMFWriterFilter) ObjectUtils.defaultIfNull(filter,
        ACCEPT_ALL_FILTER);
  }

  protected void writeElement(Element element) throws IOException {
    // XMLWriter writes child elements through this same overridden method, so nested elements are
    // filtered as well.
    if (filter.accept(element)) {
      super.writeElement(element);
    }
  }
}
