package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Span;

import java.io.File;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Conveys informations about errors occured during evaluation of scripts.
 * 
 */
public final class EvaluateProblem {

  private final String description;

  private final File file;

  private final Span location;

  public EvaluateProblem(String description) {
    this(description, null, null);
  }

  /**
   * Instantiates a new EvaluateProblem.
   * 
   * @param description
   *            a description of the problem
   * @param file
   *            the source file of the script that generated the problem
   * @param location
   *            the location of the problem inside the source file
   */
  public EvaluateProblem(String description, File file, Span location) {
    // A null description becomes "Problem", and the first letter is upper-cased. For example,
    // "division by zero" becomes "Division by zero". The description is therefore never null,
    // which equals and hashCode rely on.
    this.description = StringUtils.capitalize(StringUtils.defaultString(description, "Problem"));
    this.file = file;
    this.location = location;
  }

  /**
   * Retrieves the problem description.
   * 
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Retrieves the source file of the script that generated the problem. May be
   * null if no source information is available.
   * 
   * @return the file or <code>null</code> if no source information is
   *         available
   */
  public File getFile() {
    return file;
  }

  /**
   * Retrieves the location of the problem inside the source file. May be null
   * if no source information is available.
   * 
   * @return the location or <code>null</code> if no source information is
   *         available
   */
  public Span getLocation() {
    return location;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof EvaluateProblem)) {
      return false;
    }
    EvaluateProblem p = (EvaluateProblem) obj;
    // File and location may be null and compare null-safely. All three fields take part,
    // consistent with hashCode.
    if (!ObjectUtils.equals(file, p.file) || !ObjectUtils.equals(location, p.location)
        || !description.equals(p.description)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hashCode(file) ^ ObjectUtils.hashCode(location) ^ description.hashCode();
  }

}
