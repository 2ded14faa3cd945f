package com.cyderex.commons.transform;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.groovy.GroovyProblem;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * An exception accounted by a transformation error.
 */
public class TransformException extends Exception {

    private static final long serialVersionUID = 8557741022745245024L;

    private List<GroovyProblem> problems;
    private @Nullable File sourceFile;


    /**
     * Creates an exception, using message as single problem.
     */
    public TransformException(String message) {
        super(message);
        initProblems(message, null, null, null);
    }

    /**
     * Creates an exception with given cause, using cause message as single problem.
     */
    public TransformException(Throwable cause) {
        super(cause);
        initProblems(null, cause, null, null);
    }

    /**
     * Creates an exception with given cause and problems.
     * If problems are not specified (null or empty), the cause message is used as single problem.
     */
    public TransformException(Throwable cause, List<GroovyProblem> problems, File sourceFile) {
        super(cause);
        initProblems(null, cause, problems, sourceFile);
    }

   /**
    * Creates an exception with given message and cause,
    * using message as single problem.
    */
   public TransformException(String message, Throwable cause) {
       super(message, cause);
       initProblems(message, cause, null, null);
   }

   /**
    * Creates an exception with given message, cause and problems.
    * If problems are not specified (null or empty), the message is used as single problem.
    */
   public TransformException(String message, Throwable cause, List<GroovyProblem> problems, File sourceFile) {
       super(message, cause);
       initProblems(message, cause, problems, sourceFile);
   }



   private void initProblems(String message, Throwable cause, List<GroovyProblem> problems, File sourceFile) {
       // Null or empty problems become a single ERROR problem, so the list is never empty.
       // getMessage relies on this when it reads element 0.
       if(problems == null || problems.isEmpty()) {
           if(message == null) {
               if(cause != null) {
                   // With no message, the cause is used, e.g. "Error: file not found". Without a
                   // cause it is just "Error".
                   message = "Error: " + cause.getMessage();
               } else {
                   message = "Error";
               }
           }
           problems = ImmutableList.of(new GroovyProblem(GroovyProblem.Severity.ERROR, message, null, cause));
       } else {
           // An immutable copy, so later changes to the caller's list do not show here and
           // getProblems cannot be modified.
           problems = ImmutableList.copyOf(problems); //protect
       }

       this.problems = problems;
       this.sourceFile = sourceFile;
   }


   /**
    * Returns the problems accounted with this exception.
    * The problems are records of errors/warnings that determined the
    * exceptional condition.
    */
   public List<GroovyProblem> getProblems() {
       return problems;
   }

   /**
    * Returns the first problem that has severity ERROR.
    */
   public @Nullable GroovyProblem getFirstError() {
       for(GroovyProblem p : problems) {
           if(p.getSeverity() == GroovyProblem.Severity.ERROR)
               return p;
       }
       return null;
   }

   /**
    * Returns the last problem that has severity ERROR.
    */
   public @Nullable GroovyProblem getLastError() {
       // The iterator starts past the last element, so previous() walks from the end toward the
       // front.
       ListIterator<GroovyProblem> iter = problems.listIterator(problems.size());
       while(iter.hasPrevious()) {
           GroovyProblem p = iter.previous();
           if(p.getSeverity() == GroovyProblem.Severity.ERROR)
               return p;
       }
       return null;
   }

   /**
    * Sets the file where the error occurred, if any.
    */
   public void setSourceFile(@Nullable File sourceFile) {
       this.sourceFile = sourceFile;
   }

   /**
    * Returns the file where the error occurred, if any.
    */
   public @Nullable File getSourceFile() {
       return sourceFile;
   }


   @Override
   public String getMessage() {
       // Text from the last "@ line" onward is cut off, e.g. "Bad token @ line 3" becomes "Bad
       // token ". Without that marker the message is unchanged. Element 0 always exists, see
       // initProblems.
       String message = super.getMessage();

       /* remove a raw position info when present */
       message = StringUtils.substringBeforeLast(message, "@ line");

       /* append the location of the first problem */
       Span firstLocation = problems.get(0).getLocation();
       // Without a location for the first problem, nothing is appended, even when a source file is
       // set.
       if(firstLocation != null) {
           message = message + " [first problem at "
                + firstLocation.getStart().toUserFriendlyString();

           if(sourceFile != null) {
               message = message + " in " + sourceFile.getName();
           }

           message = message + "]";
       }

       return message;
   }

   /**
    * Returns a short non-detailed error message.
    */
   public String getBriefMessage() {
       // Same text as getMessage here. Subclasses override it to return a shorter form.
       return getMessage();
   }

}
