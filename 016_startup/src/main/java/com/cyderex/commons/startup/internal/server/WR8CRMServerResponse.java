/*
 * Models one reply from the licensing server as a code plus an error message. Fixed outcomes are
 * shared constants, and the two static factories build a fresh instance for a client-side failure
 * or a caught LicensingException. Success is decided by object identity: isOk returns true for the
 * OK constant alone, so another instance with the code "OK" still counts as a failure. The
 * constructor turns null into empty text, so neither getter returns null, and toString prints both
 * fields for logging.
 */
package com.cyderex.commons.startup.internal.server;

import com.google.common.base.Strings;
import com.cyderex.commons.startup.internal.data.ActivationFileValidation;
import com.cyderex.services.licensing.client.LicensingException;

/**
 * The Class WR8CRMServerResponse.
 */
public final class WR8CRMServerResponse extends AbstractServerResponse {
  
  /** The Constant OK. */
  public static final WR8CRMServerResponse OK =                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                   
                                                                                                                                        new WR8CRMServerResponse("OK", "");
  
  /** The Constant INVALID_RESPONSE_FROM_SERVER. */
  public static final WR8CRMServerResponse INVALID_RESPONSE_FROM_SERVER = new WR8CRMServerResponse("INVALID_RESPONSE_FROM_SERVER", "Invalid response from server.");
  
  /** The constant MISSING_ACTIVATION_FILE. */
  public static final WR8CRMServerResponse MISSING_ACTIVATION_FILE = new WR8CRMServerResponse("MISSING_ACTIVATION_FILE", "Missing activation file.");
  
  /** The Constant MISSING_LICENSE_TYPE. */
  public static final WR8CRMServerResponse MISSING_LICENSE_TYPE = new WR8CRMServerResponse(ActivationFileValidation.MISSING_LICENSE_TYPE.getCode(),ActivationFileValidation.MISSING_LICENSE_TYPE.getLabel());
  
  /** The constant INVALID_LOCAL_SERVER_HOST_NAME. */
  public static final WR8CRMServerResponse INVALID_LOCAL_SERVER_HOST_NAME = new WR8CRMServerResponse("INVALID_LOCAL_SERVER_HOST_NAME", "Invalid host name.");
  
  /** The code. */
  private final String code;
  
  /** The error message. */
  private final String errorMessage;
  /**
   * Instantiates a new WR8CRM server response.
   * 
   * @param code
   *          the code
   * @param errorMessage
   *          the error message
   */
  public WR8CRMServerResponse(String code, String errorMessage) {
    // Null becomes an empty string here, so getCode and getErrorMessage never hand null to callers
    // that show or compare them.
    this.code = Strings.nullToEmpty(code);
    this.errorMessage = Strings.nullToEmpty(errorMessage);
  }

  @Override
  public final String getCode() {
    return code;
  }
  
  @Override
  public String getErrorMessage() {
    return errorMessage;
  }
  /**
   * Gets the client error response.
   * 
   * @return the client error response
   */
  public static WR8CRMServerResponse getClientErrorResponse() {
    // Each call builds a new instance, so the result is never the OK constant and isOk is false.
    return new WR8CRMServerResponse(ActivationFileValidation.UNKOWN_ERROR.getCode(), ActivationFileValidation.UNKOWN_ERROR.getLabel());
  }

  /**
   * Gets the licensing exception response.
   * 
   * @param exception
   *          the exception
   * @return the licensing exception response
   */
  public static WR8CRMServerResponse getLicensingExceptionResponse(LicensingException exception) {
    // The code is always the simple class name "LicensingException", and the text comes from the
    // exception's error label; a null exception throws NullPointerException here.
    return new WR8CRMServerResponse(LicensingException.class.getSimpleName(), exception.getErrorLabel());
  }

  @Override
  public boolean isOk() {
    // This is a reference check, not a code comparison: new WR8CRMServerResponse("OK", "") is not
    // OK.
    if (this == OK)
      return true;
    return false;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer sb=new StringBuffer();
    // Each line reads ">" plus the runtime class name, then a dotted label and the value in
    // quotes, e.g. ">WR8CRMServerResponse.ResponseMessage.code...............:'OK'".
    sb.append(new StringBuilder(">").append(this.getClass().getSimpleName()).append(".ResponseMessage.code...............:'").append(code).append("'\n").toString());
    sb.append(new StringBuilder(">").append(this.getClass().getSimpleName()).append(".ResponseMessage.errorMessage.......:'").append(errorMessage).append("'\n").toString());
    return sb.toString();
  }
}
