/*
 * Holds the result of one activation request: a ResponseMessage giving a code and a label, the
 * text extracted from the server's reply, and an optional expiration date. Network failures come
 * from the small factory methods, which carry no text. getServerResponse parses the SOAP reply for
 * its ActivationCode and hands that code to Configuration.writeActivationFile. It then maps the
 * saving result to a ResponseMessage through the ActFileValidation the result names. isOk compares
 * the code with OK, and getErrorMessage returns the label.
 */
package com.cyderex.commons.startup.internal.server;

import com.google.common.base.Enums;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.commons.wizards.WR4ProjectEntityResolver;
import com.cyderex.commons.startup.internal.data.ActivationFile;
import com.cyderex.commons.startup.internal.data.ActivationFileSavingResult;
import com.cyderex.commons.startup.internal.data.ActivationFileValidation;
import com.cyderex.commons.startup.internal.data.SerializedActionObject;
import com.cyderex.commons.startup.internal.helpers.CommunicatorHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Assert;
import org.xml.sax.SAXException;

class CRMServerResponse extends ServerResponse {
  
  // ***********************************
  // RESPONSE MESSAGES
  // ***********************************
  public static enum ResponseMessage {
    
    /**
     * Constants built from a code and a label describe client-side or network outcomes and have no
     * associated ActFileValidation.
     */
    OK("OK", ""),
    NO_SERVER_RESPONSE("NO_SERVER_RESPONSE", "Could not connect to server."),
    NO_ROUTE_TO_HOST_RESPONSE("NO_ROUTE_TO_HOST_RESPONSE", "No route to host"),
    CONNECTION_TIME_OUT_RESPONSE("CONNECTION_TIME_OUT_RESPONSE", "The host did not accept the connection within timeout of " + CommunicatorHelper.TIMEOUT + " ms"),
    CONNECTION_REFUSED("CONNECTION_REFUSED", "Connection Refused."),

    INVALID_RESPONSE_FROM_SERVER("INVALID_RESPONSE_FROM_SERVER", "Invalid response from server."),

    // Below errors occur when trying to activate the tool-suite
    
            
    MISMATCH_SERIAL_TYPES(ActivationFile.ActFileValidation.MISMATCH_SERIAL_TYPES),
    
    /**
     * The remaining constants copy their code and label from the ActFileValidation they wrap, so
     * getResponseMessageFor can find each of them from a saving result.
     */
    EXPIRED(ActivationFile.ActFileValidation.EXPIRED),
    INVALID_CHECKCODE(ActivationFile.ActFileValidation.INVALID_CHECKCODE),
    
    INVALID_USER(ActivationFile.ActFileValidation.INVALID_USER),
    INVALID_SERIAL(ActivationFile.ActFileValidation.INVALID_SERIAL),    
    UNKOWN_ERROR(ActivationFile.ActFileValidation.UNKOWN_ERROR),
    NO_AVAILABLE_ACTIVATIONS_FOUND(ActivationFile.ActFileValidation.NO_AVAILABLE_ACTIVATIONS_FOUND),
    CANNOT_READ_ACTIVATION_FILE(ActivationFile.ActFileValidation.CANNOT_READ_ACTIVATION_FILE),
    
    INVALID_SERIAL_FOR_EDITION(ActivationFile.ActFileValidation.INVALID_SERIAL_FOR_EDITION),
    INSTALLED_EDITION_ID_NOT_FOUND(ActivationFile.ActFileValidation.INSTALLED_EDITION_ID_NOT_FOUND),
    
  
    
    NOT_AVAILABLE_EDITION(ActivationFile.ActFileValidation.NOT_AVAILABLE_EDITION),
    
    INVALID_START_N_ENDA_ACT_CODE(ActivationFile.ActFileValidation.INVALID_START_N_ENDA_ACT_CODE),
    
    ERROR(ActivationFile.ActFileValidation.ERROR);
    
    public final String code;
    public final String label;
    public final ActivationFile.ActFileValidation associatedActFileValidation;
    
    /**
     * The code must be non-blank once null has become "". Otherwise Eclipse's Assert throws
     * AssertionFailedException, which fails initialization of the enum.
     */
    private ResponseMessage(String code, String label) {
      this.code = StringUtils.defaultString(code);
      Assert.isTrue(StringUtils.isNotBlank(this.code));
      this.associatedActFileValidation = null;
      this.label = StringUtils.defaultString(label);
    }
    
    /**
     * The validation must be non-null and must carry a non-blank code. A null label becomes "".
     */
    private ResponseMessage(final ActivationFile.ActFileValidation associatedActFileValidation) {
      this.associatedActFileValidation = associatedActFileValidation;
      Assert.isNotNull(this.associatedActFileValidation);
      this.code = StringUtils.defaultString(this.associatedActFileValidation.code);
      Assert.isTrue(StringUtils.isNotBlank(this.code));
      this.label = StringUtils.defaultString(this.associatedActFileValidation.label);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
      return "ResponseMessage " + code + " '" + label + "'";
    }

    /**
     * Scans all constants in order and compares by identity, returning the first match. Constants
     * built from a code and a label have a null association, so a null argument returns OK, the
     * first of them.
     */
    public static final ResponseMessage getResponseMessageFor(final ActivationFile.ActFileValidation actFileValidation) {
      for (final ResponseMessage responseMessage : ResponseMessage.values()) {
        if (responseMessage.associatedActFileValidation == actFileValidation) {
          return responseMessage;
        }
      }
      // Returned when no constant wraps the given validation.
      return null;
    }
  }
  
  // ***********************************
  // DATA
  // ***********************************
  
  private final ResponseMessage responseMessage;
  
  /** <code>criptedResponse</code> cannot be null!!!! */
  private final String criptedResponse;
  
  /**
   * Not final, so setExpirationDate can change it after construction.
   */
  private Date expirationDate;
  
  // ***********************************
  // CONSTRUCTORS
  // ***********************************
  
  private CRMServerResponse(final ResponseMessage responseMessage, Date expirationDate) {
    this(responseMessage, "", expirationDate);
  }
  
  private CRMServerResponse(final ResponseMessage responseMessage, final String criptedResponse, Date expirationDate) {
    this.responseMessage = responseMessage;
    // Null becomes "" here, so the field stays non-null on every constructor path.
    this.criptedResponse = StringUtils.defaultString(criptedResponse);
    setExpirationDate(expirationDate);
  }
  
  
  // ***********************************
  // HELP FACTORY METHODS
  // ***********************************
  
  
  /**
   * Returns the code of the response.
   */
  @Override
  public final String getCode() {
    return this.responseMessage.code;
  }
  
  /**
   * @return A <code>CRMServerResponse</code> for an unexpected client error
   */
  public static CRMServerResponse getClientErrorResponse() {
    // UNKOWN_ERROR takes its code and label from the matching ActFileValidation. Like the other
    // factories here, it carries empty text and no date.
    return new CRMServerResponse(ResponseMessage.UNKOWN_ERROR, null);
  }
  
  /**
   * @return A <code>CRMServerResponse</code> for an unreachable host
   */
  public static CRMServerResponse getNoRouteToHostResponse() {
    return new CRMServerResponse(ResponseMessage.NO_ROUTE_TO_HOST_RESPONSE, null);
  }
  
  /**
   * @return A <code>CRMServerResponse</code> for a connection timeout
   */
  public static CRMServerResponse getConnectionTimeoutResponse() {
    return new CRMServerResponse(ResponseMessage.CONNECTION_TIME_OUT_RESPONSE, null);
  }
  
  /**
   * @return A <code>CRMServerResponse</code> for a refused connection
   */
  public static CRMServerResponse getConnectionRefusedResponse() {
    return new CRMServerResponse(ResponseMessage.CONNECTION_REFUSED, null);
  }

  /**
   * @return A <code>CRMServerResponse</code> for a missing server response
   */
  public static CRMServerResponse getNoServerResponse() {
    return new CRMServerResponse(ResponseMessage.NO_SERVER_RESPONSE, null);
  }
  
  /**
   * Builds a CRMServerResponse
   * 
   * @param criptedResponse the raw XML response of the server
   * @return a CRMServerResponse
   */
  public static final CRMServerResponse getServerResponse(String criptedResponse, Configuration configuration) {
    if (criptedResponse == null) {
      // if null string returned
      return CRMServerResponse.getNoServerResponse();
    }
    try {
      // Replaces the raw XML with the trimmed ActivationCode text. A parse failure puts the
      // exception message in its place, so writeActivationFile still receives a string.
      criptedResponse = CRMServerResponse.extractResponse(criptedResponse).trim();
    } catch (IOException e) {
      criptedResponse = e.getLocalizedMessage();
    }
    
    // The configuration validates and saves the activation. A null result means success.
    final ActivationFileSavingResult activationFileSavingResult = configuration.writeActivationFile(new SerializedActionObject(criptedResponse));
    // Only a failed save reads the configuration's expiration date, so an OK response always
    // carries a null date.
    Date expirationDate = (activationFileSavingResult != null) ? configuration.getExpirationDate() : null;
    if (activationFileSavingResult == null) {
      return new CRMServerResponse(ResponseMessage.OK, criptedResponse, expirationDate);
    }
    // For an expired activation, the expiration date reported is the configuration's own date.
    if (ActivationFileValidation.EXPIRED == activationFileSavingResult.getType()) {
      expirationDate = (configuration != null) ? configuration.getExpirationDate() : null;
    }
    // Enums.getIfPresent finds the ActFileValidation constant whose name equals the result type's
    // code, and falls back to ERROR when no constant matches. For example, code "EXPIRED" gives
    // ActFileValidation.EXPIRED and then ResponseMessage.EXPIRED, while an unknown code gives
    // ERROR and then ResponseMessage.ERROR.
    final CRMServerResponse.ResponseMessage responseMessage = ResponseMessage.getResponseMessageFor(Enums.getIfPresent(ActivationFile.ActFileValidation.class, activationFileSavingResult.getType().getCode()).or(ActivationFile.ActFileValidation.ERROR));
    if (responseMessage != null) {
      return new CRMServerResponse(responseMessage, expirationDate);
    }
    
    // Reached only when no ResponseMessage wraps the validation that was found.
    return new CRMServerResponse(ResponseMessage.INVALID_RESPONSE_FROM_SERVER, expirationDate);
  }
  
  /**
   * Internal parser of xml response
   * 
   * @param input the XML response
   * @return the activation key
   * @throws IOException if the response cannot be parsed
   */
  private static String extractResponse(String input) throws IOException {
    final SAXReader reader = new SAXReader();
    // The entity resolver and the two disabled features keep the parser from loading external
    // entities that the reply refers to.
    reader.setEntityResolver(WR4ProjectEntityResolver.INSTANCE);
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // features not supported by the parser: rely on the entity resolver
    }
    String res = null;
    
    InputStream xmlInStream = null;
    
    try {
      // getBytes() encodes the text with the platform default charset.
      xmlInStream = new ByteArrayInputStream(input.getBytes());
      final Document doc = reader.read(xmlInStream);
      // Takes the first ActivationCode element at any depth below the root, and valueOf(".") gives
      // its text content.
      res =  doc.getRootElement().selectSingleNode(".//ActivationCode").valueOf(".");;
    } catch (DocumentException e) {
      // Parse errors are rethrown as IOException, which getServerResponse catches.
      throw new IOException(e.getLocalizedMessage());
    } finally {
      IOUtils.closeQuietly(xmlInStream);
    }
    
    return res;
  }
  

  // ***********************************
  // EXPIRATION DATE
  // ***********************************
  public Date getExpirationDate() {
    return expirationDate;
  }
  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate;
  }
  
  // ***********************************
  // QUERIES
  // ***********************************
  
  @Override
  public boolean isOk() {
    // The comparison ignores case, so "OK" in any letter case counts as success.
    return ResponseMessage.OK.code.equalsIgnoreCase(getCode());
  }

  /**
   * @return The error message fired by the server when an error occurs ({@link #isOk()} == <code>false</code>)
   */
  @Override
  public String getErrorMessage() {
    // Empty for OK, because its label is "". Network responses give their fixed texts, and the
    // other constants give the label of their ActFileValidation.
    return responseMessage.label;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append(">" + this.getClass().getSimpleName() + ".ResponseMessage.......:'" + responseMessage + "'\n");
    sb.append(">" + this.getClass().getSimpleName() + ".CriptedResponse.......:'" + criptedResponse + "'\n");
    // A null date prints as empty quotes; otherwise Engine.DF formats it.
    sb.append(">" + this.getClass().getSimpleName() + ".Exp.Date..............:'" + ((expirationDate != null) ? Engine.DF.format(expirationDate) : "") + "'");
    return sb.toString();
  }
}
