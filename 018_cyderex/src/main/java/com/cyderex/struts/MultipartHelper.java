/*
 * Builds and parses header values for multipart messages whose attachments come from BLOB data,
 * with every member static. Header parameters such as charset, boundary and filename are read
 * through one shared parser. Outgoing content types are filled from templates, and content IDs and
 * dispositions are derived from the BLOB name. Lines are written as UTF-8 followed by CRLF. The
 * only mutable state is the part counter used for boundaries.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXBLOBData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * this helper class builds and parses multipart messages with attachments.
 */
public final class MultipartHelper {

  /**
   * Shared by every caller and raised by one on each createUniqueBoundary call, so boundaries made
   * in the same millisecond still get different counter values.
   */
  private static int part=0;
  private static final String MAIN_CONTENT_TYPE = "multipart/related; type=\"text/xml\"; start=\"${startId}\"; boundary=\"${boundary}\"";
  private static final String ATTACHMENT_CONTENT_TYPE = "multipart/mixed; boundary=\"${boundary}\"; name=\"${name}\"";
  private static final byte[] NEW_LINE;
  static {
    // Stays an empty array only if UTF-8 is unsupported, which the Java platform rules out because
    // every implementation must support it.
    byte[] newLine=new byte[0];
    try {
      newLine="\r\n".getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // ignore
    }
    NEW_LINE = newLine;
  }

  /**
   * It cannot be instantiated.
   */
  private MultipartHelper() {    
  }
  
  public static String getCharset(String contentType) {
     return getHeaderParameterValue(contentType,"charset");
  }
  
  public static String getBoundary(String contentType) {
     return getHeaderParameterValue(contentType,"boundary");
  }
  
  /**
   * The filename comes from the first disposition that has a filename parameter, then from the
   * content type's name parameter, then from contentId; a null list counts as empty.
   */
  public static String getFilename(List contentDispositions, String contentType, String contentId) {
    if (contentDispositions==null)
      contentDispositions = Collections.EMPTY_LIST;
    String s;
    for (Iterator i = contentDispositions.iterator(); i.hasNext();) {
      s = (String) i.next();
      s = getHeaderParameterValue(s,"filename");
      if (s != null)
        return s;
    }
    s = getHeaderParameterValue(contentType,"name");
    return ( s != null ? s: contentId);
  }
  
  private static String getHeaderParameterValue(String header,String parameterName) {
    String s;
    if (header==null)
      return null;
    s=null;
    parameterName=parameterName+"=";
    // Takes the text after the first "param=" up to the next ';' or the end, trimmed; for
    // boundary="abc"; the result is "abc" once the first and last characters are dropped.
    int p=header.indexOf(parameterName);
    if (p == -1)
      return null;
    p = p+parameterName.length();
    if (header.indexOf(';',p) == -1)
      s = header.substring(p).trim();
    else
      s = header.substring(p, header.indexOf(';',p)).trim();
    if (s.startsWith("\""))
      s = s.substring(1, s.length()-1);
    return s;
  }
  
  public static String createUniqueBoundary() {
    StringBuffer sb=new StringBuffer();
    // Gives ----=_Part_<counter>_<hash of the new buffer>.<current millis>.
    sb.append("----=_Part_").append(part++).append('_').append(sb.hashCode()).append('.').append(System.currentTimeMillis());
    return sb.toString();
  }
  
  public static String getMainContentType(String boundary, String startId) {
    Map<String,String> m=new HashMap<String,String>();
    m.put("boundary",boundary);
    m.put("startId",startId);
    StrSubstitutor s=new StrSubstitutor(m);
    return s.replace(MAIN_CONTENT_TYPE);
  }
  public static String getAttachmentContentType(String boundary, String name) {
    Map<String,String> m=new HashMap<String,String>();
    m.put("boundary",boundary);
    m.put("name",name);
    StrSubstitutor s=new StrSubstitutor(m);
    return s.replace(ATTACHMENT_CONTENT_TYPE);
  }  

  public static String getContentId(RTXBLOBData blob) {
    // Equal BLOB names give equal content IDs, because the ID is only the name's hash code inside
    // angle brackets.
    return new StringBuffer("<").append(blob.getName().hashCode()).append(">").toString();
  }
  public static String getContentDisposition(RTXBLOBData blob) {
    return new StringBuffer("attachment; name=\"").append(blob.getName()).append("\"; filename=\"").append(blob.getName()).append("\"").toString();
  }
  
  public static void writeln(OutputStream out) throws IOException {
    out.write(NEW_LINE);
  }
  public static void writeln(String s,OutputStream out) throws IOException {
    out.write(s.getBytes("UTF-8"));
    out.write(NEW_LINE);
  }
}
