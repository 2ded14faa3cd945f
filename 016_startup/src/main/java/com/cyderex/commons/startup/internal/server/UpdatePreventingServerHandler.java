package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.internal.data.SerialFile;
import com.cyderex.commons.startup.internal.helpers.CommunicatorHelper;

import org.eclipse.swt.widgets.Shell;

/**
 * The Class UpdatePreventingServerHandler.
 * 
 * This class sends the can-update request to the online service by soap call.
 * 
 */
class UpdatePreventingServerHandler extends AbstractServerHandler implements ServerHandler {

	public UpdatePreventingServerHandler(){
	}
	/**
	 * Does nothing: this handler keeps no state to reset. startPingThread below is likewise a
	 * no-op.
	 */
	public final void reset(){
	}

	/**
	 * Send request.
	 * 
	 * @param conf
	 *            the conf
	 * @param datas
	 *            the datas
	 * @return the server response
	 */
	public ServerResponse sendRequest(Configuration conf, Object[] datas) {
		// Stays null until assigned, so the finally block can print whichever response was
		// reached.
		ServerResponse response = null;

		// Only for DEBUG
		if (Configuration.DEBUG)
			Engine.printOutCommand(getClass().getSimpleName() + ".sendRequest", true);
		try {

			// Generate request code
			String requestCode = (String) generateRequestCode(conf, null);

			if (Configuration.DEBUG) {
				System.err.println(">Request............................:'" + requestCode + "'");
			}

			// Wrap the request in the soap envelope
			String newRqCode = getSoapEnvelope(requestCode);

			// A null pair leaves r null, which getServerResponse turns into NO_SERVER_RESPONSE.
			Pair<String, Integer> pair = CommunicatorHelper.sendRequest(newRqCode, this);
			String r = pair!=null?pair.first:null;

			response = UpdatePreventingServerResponse.getServerResponse(r, conf);

		} catch (Throwable e) {
			// Any Throwable, errors included, becomes NO_SERVER_RESPONSE, so callers never receive
			// an exception from this method.
			response = UpdatePreventingServerResponse.getNoResponse();
		} finally {
			if (Configuration.DEBUG) {
				System.err.println(response);
			}
		}

		return response;
	}

	/**
	 * Gets the soap envelope.
	 * 
	 * @param requestCode
	 *            the request code
	 * @return the soap envelope
	 */
	public static String getSoapEnvelope(String requestCode) {
		StringBuffer buf = new StringBuffer();
		buf.append("<soap:Envelope");
		buf.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		buf.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		buf.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		buf.append("<soap:Body>");
		buf.append("<CanUpdate>");
		// Inserted as is, so requestCode must already be valid XML content for the CanUpdate
		// element.
		buf.append(requestCode);
		buf.append("</CanUpdate>");
		buf.append("</soap:Body>");
		buf.append("</soap:Envelope>");
		return buf.toString();
	}

	public final void startPingThread(Shell shell, Configuration conf){
	}

	public final Object generateRequestCode(Configuration conf, Object[] datas) {

		// Empty defaults keep the request well-formed when the serial file can't be read. The
		// result is then "<Name></Name><Serial></Serial>".
		String name = "";
		String serial = "";
		try {
			SerialFile serialFile = new SerialFile();
			name = serialFile.getUser();
			serial = serialFile.getSerial();		
		} catch (Throwable e) {
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<Name>" + name + "</Name>");
		sb.append("<Serial>" + serial + "</Serial>");
		return sb.toString();
	}

}
