package com.cyderex.commons.transform.groovy;

import java.io.File;

import org.apache.commons.lang.ObjectUtils;

/**
 * An element of the stack trace generated during evaluation of scripts.
 * 
 */
public final class EvaluateStackTraceElement {

  private final String declaringClass;

  private final String methodName;

  private final String fileName;

  private final int lineNumber;

  private final String runtimeGroovyClassName;

  private final File sourceGroovyFile;

  /**
   * Built from a JVM frame, so there is no Groovy mapping. The runtime class name and source file
   * stay null.
   */
  EvaluateStackTraceElement(StackTraceElement stackTraceElement) {
    this.declaringClass = stackTraceElement.getClassName();
    this.methodName = stackTraceElement.getMethodName();
    this.fileName = stackTraceElement.getFileName();
    this.lineNumber = stackTraceElement.getLineNumber();
    this.runtimeGroovyClassName = null;
    this.sourceGroovyFile = null;
  }

  EvaluateStackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber,
      String runtimeGroovyClassName, File sourceGroovyFile) {
    this.declaringClass = declaringClass;
    this.methodName = methodName;
    this.fileName = fileName;
    this.lineNumber = lineNumber;
    this.runtimeGroovyClassName = runtimeGroovyClassName;
    this.sourceGroovyFile = sourceGroovyFile;
  }

  /**
   * Retrieves the name of the class for this stack trace element.
   * 
   * @return the class name
   */
  public String getClassName() {
    return declaringClass;
  }

  /**
   * Retrieves the name of the method for this stack trace element.
   * 
   * @return the method name
   */
  public String getMethodName() {
    return methodName;
  }

  /**
   * Determines if the method for this stack trace element is a native method.
   * 
   * @return <code>true</code> if the method is a native method, otherwise
   *         <code>false</code>
   */
  public boolean isNativeMethod() {
    // -2 is the line number StackTraceElement uses to mark a native method.
    return lineNumber == -2;
  }

  /**
   * Retrieves the line number for this stack trace element.
   * 
   * @return the line number
   */
  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * Retrieves the file name for this stack trace element.
   * 
   * @return the file name
   */
  public String getFileName() {
    return fileName;
  }

  String getRuntimeGroovyClassName() {
    return runtimeGroovyClassName;
  }

  File getSourceGroovyFile() {
    return sourceGroovyFile;
  }

  @Override
  public String toString() {
    // Mirrors the StackTraceElement format, for example "Foo.run(Foo.groovy:12)", or
    // "(Foo.groovy)" when the line is negative.
    return declaringClass + "." + methodName
        + (isNativeMethod() ? "(Native Method)" : (fileName != null && lineNumber >= 0 ? "(" + fileName + ":"
            + lineNumber + ")" : (fileName != null ? "(" + fileName + ")" : "(Unknown Source)")));
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof EvaluateStackTraceElement))
      return false;
    EvaluateStackTraceElement that = (EvaluateStackTraceElement) obj;
    // Only the four frame fields are compared; the Groovy mapping fields are ignored. Common-frame
    // elision in EvaluateException depends on this. Class and method names must be non-null.
    if (!declaringClass.equals(that.declaringClass) || !methodName.equals(that.methodName)
        || !ObjectUtils.equals(fileName, that.fileName) || lineNumber != that.lineNumber)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes a subset of the fields used by equals, which keeps the two consistent.
    return declaringClass.hashCode() ^ methodName.hashCode();
  }

}
