package com.cyderex.commons.transform.groovy.convert;

/**
 * Output options for serializers.
 */
final class OutputFormat {

    /** Default output format. */
    static final OutputFormat DEFAULT = new OutputFormat(false);

    /** <code>true</code> if GStrings should be constantified, <code>false</code> otherwise. */
    private boolean useConstantGStrings;

    /**
     * The flag is only set here. DEFAULT leaves GStrings non-constant.
     */
    OutputFormat(boolean useConstantGStrings) {
        super();
        this.useConstantGStrings = useConstantGStrings;
    }

    public boolean isUseConstantGStrings() {
        return useConstantGStrings;
    }

}
