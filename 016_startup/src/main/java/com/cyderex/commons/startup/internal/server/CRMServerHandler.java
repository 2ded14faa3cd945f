/*
 * Asks the server for an activation through a SOAP request and turns the reply into a
 * CRMServerResponse. generateRequestCode builds a pipe-separated message from the configuration's
 * user, serial, serial type and check code plus the current date. It then wraps the scrambled form
 * of that message between a fixed prefix and a random suffix. sendRequest puts the result in a
 * SOAP envelope, posts it through CommunicatorHelper, and maps both the reply and each network
 * failure to a response. The ping thread and reset do nothing, and updateProperties forces offline
 * working mode.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.internal.helpers.CheckCodeHelper;
import com.cyderex.commons.startup.internal.helpers.CommunicatorHelper;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.helpers.Scrambler;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.swt.widgets.Shell;

class CRMServerHandler extends AbstractServerHandler implements ServerHandler {
  

  public CRMServerHandler() {
    
  }

 
  
  public final void reset() {
  
  }
  
  
  @Override
  public void updateProperties() {
    // floating licenses are disabled for this handler
    PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.Offline);
    super.updateProperties();
  }

  
  public final void startPingThread(Shell iShell, Configuration configuration) {
    // do nothing
  }
  
  
  
  
  
  /**
   * The datas argument is not read. The method returns two strings: the plain message at index 0
   * and the full request code at index 1. sendRequest only logs the first and sends the second.
   */
  public final Object generateRequestCode(Configuration configuration, Object[] datas) {
    final String user = configuration.getUser();
    final String serial = configuration.getSerial();
    
    final String serialTypeRequestCode = configuration.getSerialType().requestCode;
    // The check code is derived from the serial alone.
    final String checkCodes = CheckCodeHelper.generateCheckCode(serial);
    // A random number from 0 to 31 is written in the slot named for the version, for example "17".
    final String toolsuiteVersion = (ServerHandler.RND.nextInt(32)) + "";
    
    final String message =new StringBuilder()
        .append("CydeRex6")
        .append("|")
        .append(serialTypeRequestCode)
        .append("|")
        .append(user)
        .append("|")
        .append(serial)
        .append("|")
        .append(checkCodes)
        .append("|")
        .append(Engine.DF.format(new Date()))
        .append("|")
        .append(toolsuiteVersion)
        .append("|")
        .append("CAVALLO")
        .toString();
    
    
    // This gives "CYDEREX6-". The full code is "CYDEREX6-", then the scrambled message, then
    // "-98" followed by three characters picked from the 32-character alphabet below.
    final String CRYPT_CODE1 = new StringBuilder()
        .append("CydeRex6".toUpperCase())
        .append("-")
        .toString();
    
    // The suffix is "-98" plus three characters chosen at random from the 32-character string. For
    // example, picks at indexes 0, 1 and 2 give "-98ABC".
    final String CRYPT_CODE2 = new StringBuilder()
        .append("-98")
        .append("ABCDEFGHIJKLMNOPQRSTUVXYWZ234567".charAt(ServerHandler.RND.nextInt(32)))
        .append("ABCDEFGHIJKLMNOPQRSTUVXYWZ234567".charAt(ServerHandler.RND.nextInt(32)))
        .append("ABCDEFGHIJKLMNOPQRSTUVXYWZ234567".charAt(ServerHandler.RND.nextInt(32)))
        .toString();
    
    // For a message m, the result is "CYDEREX6-", then Scrambler.scramble(m), then the random
    // suffix.
    final String res = CRYPT_CODE1 + Scrambler.scramble(message) + CRYPT_CODE2;
    
    return new String[] {
        message,
        res
    };
  }

  
  
  public ServerResponse sendRequest(Configuration configuration, Object[] datas) {
    CRMServerResponse response = null;
    
    String rq = null;
    String criptedRq = null;
    
    if (Configuration.DEBUG) {
      Engine.printOutCommand(this.getClass().getSimpleName() + ".sendRequest", true); //$NON-NLS-1$
    }
    try {
      // null is passed for datas, and generateRequestCode ignores that argument.
      final String[] requestCodes = (String[]) generateRequestCode(configuration, null);
      rq = requestCodes[0];
      criptedRq = requestCodes[1];
      if (Configuration.DEBUG) {
        System.err.println(">Request............................:'" + rq + "'\n>Request.Crypt......................:'" + criptedRq + "'");
      }
      
      final String newCriptedRq = CRMServerHandler.getSoapEnvelope(criptedRq);
    
      final Pair<String,Integer> pair = CommunicatorHelper.sendRequest(newCriptedRq, this);
      // A null body, or a null pair, reaches getServerResponse as null and becomes
      // NO_SERVER_RESPONSE.
      final String r = (pair != null) ? pair.first : null;
      response = CRMServerResponse.getServerResponse(r, configuration);
    } catch (ConnectException e) {
      response = CRMServerResponse.getConnectionRefusedResponse();
    } catch (ConnectTimeoutException e) {
      response = CRMServerResponse.getConnectionTimeoutResponse();
    } catch (NoRouteToHostException e) {
      response = CRMServerResponse.getNoRouteToHostResponse();
    } catch (UnknownHostException e) {
      response = CRMServerResponse.getNoRouteToHostResponse();
    } catch (SocketTimeoutException e) {
      response = CRMServerResponse.getNoServerResponse();
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.startup");
      // unhandled error
      response = CRMServerResponse.getClientErrorResponse();
    } finally {
      if (Configuration.DEBUG) {
        System.err.println(response);
      }
    }
    return response;
  }
  

  
  

  

  
  /**
   * Builds an xml string for sending request to the server side
   * 
   * @param criptedRq the encrypted request code to wrap
   * @return an XML string
   */
  private static String getSoapEnvelope(String criptedRq) {
    // The request code is XML-escaped so that characters such as < or & cannot break the envelope.
    // The result is a soap:Envelope whose Body holds GetActivation with a RequestCode child.
    final StringBuffer buf = new StringBuffer();
    buf.append("<soap:Envelope");
    buf.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
    buf.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
    buf.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
    buf.append(">");
    buf.append("<soap:Body>");
    buf.append("<GetActivation>");
    buf.append("<RequestCode>");
    buf.append(StringEscapeUtils.escapeXml(criptedRq));
    buf.append("</RequestCode>");
    buf.append("</GetActivation>");
    buf.append("</soap:Body>");
    buf.append("</soap:Envelope>");
    return buf.toString();
  }
}
