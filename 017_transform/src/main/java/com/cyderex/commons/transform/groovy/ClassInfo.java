package com.cyderex.commons.transform.groovy;

import org.codehaus.groovy.control.ErrorCollector;

/**
 * Collector of information about compiled script classes.
 */
abstract class ClassInfo {

    protected final String className;


    static MainClassInfo createForMainClass(String className, SourceDebugInfo sourceDebugInfo, ErrorCollector compilationProblems) {
        return new MainClassInfo(className, sourceDebugInfo, compilationProblems);
    }

    static RelatedClassInfo createForRelatedClass(String className, MainClassInfo mainClassInfo, String closureName) {
        return new RelatedClassInfo(className, mainClassInfo, closureName);
    }


    /**
     * The private constructor limits subclasses to the nested ones, created only through the
     * static factories.
     */
    private ClassInfo(String className) {
        if(className == null) throw new NullPointerException();
        this.className = className;
    }

    /**
     * Returns the full name of the class.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Retrieves related debug information for source mapping.
     */
    public abstract SourceDebugInfo getSourceDebugInfo();


    /**
     * Subclass for the main classes.
     */
    static final class MainClassInfo extends ClassInfo {

        private final SourceDebugInfo sourceDebugInfo;

        private ErrorCollector compilationProblems;


        private MainClassInfo(String className, SourceDebugInfo sourceDebugInfo, ErrorCollector compilationProblems) {
            super(className);

            this.sourceDebugInfo = sourceDebugInfo;
            this.compilationProblems = compilationProblems;
        }


        @Override
        public SourceDebugInfo getSourceDebugInfo() {
            return sourceDebugInfo;
        }


        /**
         * Gets whether there are still compilation problems, so that it's possible to access them.
         */
        public boolean hasCompilationProblems() {
            // True until collectCompilationProblems takes the problems. It is always false when
            // the instance was built with null.
            if(compilationProblems != null) {
                return true;
            }
            return false;
        }


        /**
         * Collects the held errors, releasing them from this instance.
         */
        public ErrorCollector collectCompilationProblems() {
            // Problems can be taken only once. A second call throws, because the field is cleared
            // below.
            if(compilationProblems == null) {
                throw new IllegalStateException("Compilation problems not available");
            }

            ErrorCollector compilationProblems = this.compilationProblems;
            // Clearing the field hands ownership of the collector to the caller.
            this.compilationProblems = null;
            return compilationProblems;
        }


        @Override
        public String toString() {
            return "Main class " + className;
        }

    }


    /**
     * Subclass for related classes, e.g. closure classes.
     */
    static final class RelatedClassInfo extends ClassInfo {

        private final MainClassInfo mainClassInfo;
        private final String closureName;


        private RelatedClassInfo(String className, MainClassInfo mainClassInfo, String closureName) {
            super(className);
            // A related class has no debug info of its own and always reads it from its main
            // class.
            if(mainClassInfo == null) {
                throw new NullPointerException();
            }
            this.mainClassInfo = mainClassInfo;
            this.closureName = closureName; //may be null
        }


        @Override
        public SourceDebugInfo getSourceDebugInfo() {
            return mainClassInfo.getSourceDebugInfo();
        }


        /**
         * Gets whether this is a closure class.
         */
        public boolean isClosureClass() {
            // A closure name is what marks a closure class. Other related classes have null.
            if(closureName != null) {
                return true;
            } else {
                return false;
            }
        }


        /**
         * Gets the Closure class name. Only available if it's a closure class.
         */
        public String getClosureName() {
            if(closureName == null) {
                throw new IllegalStateException("Not a closure class");
            }
            return closureName;
        }


        @Override
        public String toString() {
            return "Related class " + className + " of " + mainClassInfo;
        }
    }




}
