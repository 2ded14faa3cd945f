/*
 * A JspException subtype whose four constructors pass their arguments straight to the superclass;
 * it adds no state beyond its serialization version.
 */
package com.cyderex.struts.exceptions;

import javax.servlet.jsp.JspException;

public class WRSecurityException extends JspException {

	private static final long serialVersionUID = 1L;

	public WRSecurityException() {
        super();
    }

    public WRSecurityException(String s) {
        super(s);
    }

    public WRSecurityException(Throwable throwable) {
        super(throwable);
    }

    public WRSecurityException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

}
