/*
 * Collects the results of a mail operation: failure reasons, invalid addresses, bodies and
 * subjects accumulate through the add methods and are read back as String arrays. Adding a
 * non-blank failure reason also sets the result code to error.
 */
package com.cyderex.units.utility.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * Class MailUnitBean is the Java bean that hosts information for the Mail unit and gives to
 * the outside world just an unique abstract interface.
 * 
 */
public class MailUnitBean extends BasicOperationUnitBean {

    /**
     * Kept as a set, so adding an address twice stores it once, and the returned array follows no
     * insertion order.
     */
    private Set invalidAddresses = new HashSet();
    private List failureReasons = new ArrayList();
    private List bodyList = new ArrayList();
    private List subjectList = new ArrayList();
    
    public String[] getFailureReasons() {
        // An empty list yields a zero-length String array, not null.
        return (String[]) this.failureReasons.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }
    
    public String[] getInvalidAddresses() {
        return (String[]) this.invalidAddresses.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }
    
    public String[] getBodyArray() {
        return (String[]) this.bodyList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    public String[] getSubjectArray() {
        return (String[]) this.subjectList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }
    
    public void addFailureReason(final String failureReason) {
        // A blank or null reason is still stored but leaves the result code unchanged.
        if(!StringUtils.isBlank(failureReason)) {
            this.setResultCode("error");
        }
        this.failureReasons.add(failureReason);
    }
    
    public void addInvalidAddress(final String invalidAddress) {
        this.invalidAddresses.add(invalidAddress);
    }

	public void addBody(final String body) {
	    this.bodyList.add(body);
	}

	public void addSubject(final String subject) {
	    this.subjectList.add(subject);
	}

}
