/*
 * Talks to the licensing service at startup. It builds activation and license-type requests from
 * credentials, edition and network data, sends them through a LicensingClient set up with the
 * proxy and working mode read from PropertyHelper, and turns each outcome into a
 * WR8CRMServerResponse. sendRequest picks which of the two exchanges to run from its first
 * argument. In working modes that need pinging, startPingThread starts a background thread that
 * repeats the activation exchange at a fixed interval; on failure it shows a warning dialog on the
 * UI thread that lets the user retry, reset the license or close the application. build() loads
 * the proxy and local-server settings from PropertyHelper and updateProperties() writes them back,
 * while the ping thread and reset() share the pingThreadEnabled flag.
 */
package com.cyderex.commons.startup.internal.server;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.net.NetworkInterfaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Configuration.WorkingMode;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.actions.ResetActivationAction;
import com.cyderex.commons.startup.internal.data.ActivationFileSavingResult;
import com.cyderex.commons.startup.internal.data.ActivationFileValidation;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.services.licensing.client.ActivationObject;
import com.cyderex.services.licensing.client.ActivationRequest;
import com.cyderex.services.licensing.client.ConfigurationOption;
import com.cyderex.services.licensing.client.ErrorType;
import com.cyderex.services.licensing.client.LicenseType;
import com.cyderex.services.licensing.client.LicenseTypeObject;
import com.cyderex.services.licensing.client.LicenseTypeRequest;
import com.cyderex.services.licensing.client.LicensingClient;
import com.cyderex.services.licensing.client.LicensingException;

import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Binds the generic base to this class's request code and response types; instances come only from
 * build(), because the constructor is private.
 */
public final class WR8CRMServerHandler extends AbstractServerHandler<WR8CRMServerHandler.WR8CRMServerRequestCode, WR8CRMServerResponse> { 
	/**
	 * Immutable pair of strings used as the handler's request code type; its private constructor
	 * means only this class can create one.
	 */
	public final static class WR8CRMServerRequestCode implements IRequestCode {
        public final String rq;
        public final String criptedRq;
        
        private WR8CRMServerRequestCode(String rq, String criptedRq) {
            this.rq = rq;
            this.criptedRq = criptedRq;
        }
    }
	
	/**
	 * Buttons of the ping-failure dialog; their declaration order sets the button order and so the
	 * index the dialog returns for each.
	 */
	enum Choose { 
		Retry("Retry"), 
		ResetLicense("Reset License"),
		CloseCydeRex("Close CydeRex");
				
		final String label;
		
		Choose(String label) {			
			this.label = label;
		}
	}
	
	/**
	 * Values expected as the first element of the datas array passed to sendRequest.
	 */
	public enum Request {
		Activation,
		GetLicenseType;
	};
		
	/**
	 * Sleep interval in milliseconds between pings in OnlineServer mode: 3600000 (one hour) unless
	 * the system property supplies another integer, read once when the class loads.
	 */
	private final static int ONLINE_SERVER_PING_DELTA_T = Integer.parseInt(System.getProperty("com.cyderex.commons.startup.internal.server.WR8CRMServerHandler.ONLINE_SERVER_PING_DELTA_T", "3600000"));
	/**
	 * Sleep interval in milliseconds between pings in LocalServer mode, 30 seconds.
	 */
	private final static int LOCAL_SERVER_PING_DELTA_T = 30000;
			
	// Variables.............................................................................................
	private boolean pingThreadEnabled;
	
	/**
	 * May hold null; the getter turns null into an empty string.
	 */
	private String fLocalLicenseServerURL;
	
	// internal..............................................................................................
	private WR8CRMServerHandler() {
	}

	// public methods........................................................................................
	public final static WR8CRMServerHandler build() {
		// Every setting is copied from PropertyHelper after construction, so a new handler
		// reflects the stored properties rather than defaults.
		WR8CRMServerHandler serverHandler = new WR8CRMServerHandler();
		serverHandler.setLocalLicenseServerURL(PropertyHelper.INSTANCE.getLocalLicenseServerURL());
		serverHandler.setUseProxy(PropertyHelper.INSTANCE.isUseProxy());
		serverHandler.setProxyIP(PropertyHelper.INSTANCE.getProxyIP());
		int port;
		// A missing or non-numeric port makes parseInt throw and falls back to port 0; for example
		// "8080" gives 8080 and "" gives 0.
		try {
			 port = Integer.parseInt(PropertyHelper.INSTANCE.getProxyPort());
		}
		catch (Throwable th) {
			port = 0;
		}
		serverHandler.setProxyPort(port);
		serverHandler.setAuthenticationEnabled(PropertyHelper.INSTANCE.getUseProxyAuthentication());
		serverHandler.setUsernameAuthenticator(PropertyHelper.INSTANCE.getProxyUsername());
		serverHandler.setPasswordAuthenticator(PropertyHelper.INSTANCE.getProxyPassword());
						
		return serverHandler;
	}
	
	public void setLocalLicenseServerURL(String url) {
		this.fLocalLicenseServerURL = url;
	}

	public String getLocalLicenseServerURL() {
		return Strings.nullToEmpty(fLocalLicenseServerURL);
	}
	
	/**
	 * Builds the activation request from the current date, the product version and build id, the
	 * edition's license edition, the machine's MAC addresses and the stored credentials.
	 */
	@SuppressWarnings("unused")
	public ActivationRequest createActivationRequest(Configuration conf) {
		ActivationRequest request = new ActivationRequest();
		request.setDefaultInfo();
		request.setDate(new java.sql.Date(System.currentTimeMillis()));
		request.setVersion(ProductUtils.VERSION);
		request.setBuildId(ProductUtils.BUILD_ID);
		// checkNotNull throws NullPointerException when the edition has no license edition, so no
		// request is built without one.
		request.setEdition(Preconditions.checkNotNull(WRUIStartupPlugin.EDITION_ID.licenseEdition));		
		try {
			Set<String> addresses = NetworkInterfaces.getMacAddresses();
			request.setMacAddresses(Lists.newArrayList(addresses));
		} catch (SocketException e) {
			// Throwables.propagate rethrows the SocketException wrapped in a RuntimeException, so
			// a failure while listing interfaces aborts the request.
			Throwables.propagate(e);
		}						

		CredentialsInfo credentialsInfo = WRUIStartupPlugin.getCredentialsInfo();
		request.setPassword(credentialsInfo.password);
		request.setSerial(credentialsInfo.serial);
		request.setUsername(credentialsInfo.name);		
		
		return request;
	}
	
	/**
	 * Runs one activation exchange. Inside the try block, licensing failures become the response
	 * derived from the exception, and any other failure becomes a client-error response instead of
	 * propagating.
	 */
	private WR8CRMServerResponse sendActivationRequest(Configuration conf) {
		WR8CRMServerResponse response = null;
		if (Configuration.DEBUG) {
			Engine.printOutCommand(this.getClass().getSimpleName() + ".sendActivationRequest", true);
		}
		try {
			ActivationRequest request = createActivationRequest(conf);
			LicensingClient.Builder builder = LicensingClient.newBuilder();
			// The proxy is applied only when it is enabled, and its credentials only when
			// authentication is also on.
			if (isUseProxy()) {
				builder.proxy(getProxyIP(), getProxyPort());
				if (isAuthenticationEnabled()) {
					builder.proxyCredentials(getUsernameAuthenticator(), getPasswordAuthenticator());					
				}						
			}
			WorkingMode workingMode = PropertyHelper.INSTANCE.getWorkingMode();
			// Only LocalServer mode overrides the server URL; other modes keep the builder's
			// default.
			if (WorkingMode.LocalServer == workingMode) {
				builder.licenseServerUrl(PropertyHelper.INSTANCE.getLocalLicenseServerURL());
			}					
			LicensingClient licensingClient = builder.build();
			String type = null;
			if (Configuration.DEBUG) {
				System.err.println(">LicensingClient....................:'" + licensingClient + "'\n"
					+ ">WorkingMode........................:'" + workingMode + "'\n"
					+ ">Request............................:'" + request + "'");
			}
			ActivationObject activationObject = null;
			// Offline mode activates rather than pings. If the returned object says an internet
			// connection is required, the stored mode switches to OnlineServer, and the next block
			// then also pings the online server in the same call.
			if (WorkingMode.Offline == workingMode) {
				type = "activate";
				activationObject = licensingClient.activate(request);					
				if (ConfigurationOption.INTERNET_CONNECTION_REQUIRED.getBoolean(activationObject)) {
					workingMode = PropertyHelper.INSTANCE.setWorkingMode(WorkingMode.OnlineServer);
				}
			}	
			// Both server modes send the same ping and differ only in the URL chosen above. Any
			// other mode leaves activationObject null, so the check below throws and the Throwable
			// handler yields a client-error response.
			if (WorkingMode.OnlineServer == workingMode) {
				type = "ping online server";
				activationObject = licensingClient.ping(request);								
			}
			else if (WorkingMode.LocalServer == workingMode) {
				type = "ping local server";
				activationObject = licensingClient.ping(request);								
			}					
			if (Configuration.DEBUG) {
				System.err.println(">Type...............................:'" + type  + "'\n"
					+ ">ActivationObject...................:'" + activationObject + "'");
			}
			Preconditions.checkNotNull(activationObject);		
			// A null result from writing the activation file means success; otherwise the
			// validation type, when present, supplies the response code and label.
			ActivationFileSavingResult activationFileSavingResult = conf.writeActivationFile(activationObject);			
			if (activationFileSavingResult == null) {
				response = WR8CRMServerResponse.OK;
			}
			else {
				ActivationFileValidation activationFileValidation = activationFileSavingResult.getType();
				if (activationFileValidation != null) {
					response = new WR8CRMServerResponse(activationFileValidation.getCode(), activationFileValidation.getLabel());	
				}
				else {
					response = WR8CRMServerResponse.INVALID_RESPONSE_FROM_SERVER;
				}
			}
			// In server modes an activated activation file is aborted after each exchange,
			// whatever response was chosen above.
			if ((WorkingMode.OnlineServer == workingMode
				|| WorkingMode.LocalServer == workingMode)
				&& conf.getActivationFile().isActivated()) {
				conf.getActivationFile().abort();
			}					
		} catch (LicensingException e) {
			e.printStackTrace();
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			response = WR8CRMServerResponse.getLicensingExceptionResponse(e);	
		} catch (Throwable e) {
			e.printStackTrace();
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			response = WR8CRMServerResponse.getClientErrorResponse();			
		} finally {
			if (Configuration.DEBUG) {
				System.err.println(response);
			}			
		}
		return response;
	}
	
	/**
	 * A license-type lookup sends only the version, edition and serial, unlike the activation
	 * request.
	 */
	private LicenseTypeRequest createLicenseTypeRequest(Configuration conf) {
		LicenseTypeRequest request = new LicenseTypeRequest();
		request.setVersion(ProductUtils.VERSION);
		request.setEdition(Preconditions.checkNotNull(WRUIStartupPlugin.EDITION_ID.licenseEdition));
		CredentialsInfo credentialsInfo = WRUIStartupPlugin.getCredentialsInfo();
		request.setSerial(credentialsInfo.serial);
		return request;
	}
	
	/**
	 * Uses the same client setup and error mapping as sendActivationRequest, but stores the result
	 * in the Configuration instead of in an activation file.
	 */
	private WR8CRMServerResponse sendLicenseTypeRequest(Configuration conf) {
		WR8CRMServerResponse response = null;
		if (Configuration.DEBUG) {
			Engine.printOutCommand(this.getClass().getSimpleName() + ".sendLicenseTypeRequest", true);
		}
		try {
			LicenseTypeRequest request = createLicenseTypeRequest(conf);
			LicensingClient.Builder builder = LicensingClient.newBuilder();
			if (isUseProxy()) {
				builder.proxy(this.getProxyIP(), this.getProxyPort());
				if (isAuthenticationEnabled()) {
					builder.proxyCredentials(this.getUsernameAuthenticator(), this.getPasswordAuthenticator());					
				}						
			}
			WorkingMode workingMode = PropertyHelper.INSTANCE.getWorkingMode();						
			if (WorkingMode.LocalServer == workingMode) {
				builder.licenseServerUrl(PropertyHelper.INSTANCE.getLocalLicenseServerURL());
			}					
			LicensingClient licensingClient = builder.build();
			if (Configuration.DEBUG) {
				System.err.println(">LicensingClient....................:'" + licensingClient + "'\n"
					+ ">Request............................:'" + request + "'");
			}
			// All three known modes query the license type the same way; any other mode reaches
			// the RuntimeException, which the Throwable handler turns into a client-error
			// response.
			if (WorkingMode.Offline == workingMode
				|| WorkingMode.OnlineServer == workingMode  
				|| WorkingMode.LocalServer == workingMode
				) {
				LicenseTypeObject licenseTypeObject = licensingClient.getLicenseType(request);	
				if (Configuration.DEBUG) {
					System.err.println(">LicenseTypeObject..................:'" + licenseTypeObject + "'");
				}
				LicenseType licenseType = licenseTypeObject.getLicenseType();
				// A reply without a license type leaves the Configuration unchanged and reports
				// MISSING_LICENSE_TYPE.
				if (licenseType == null) {
					response = WR8CRMServerResponse.MISSING_LICENSE_TYPE;	
				}
				else {
					conf.setLicenseType(licenseType);
					response = WR8CRMServerResponse.OK;
				}					
			}
			else {
				throw new RuntimeException("Unexepected woriking mode " + workingMode);
			}					
			
		} catch (LicensingException e) {
			e.printStackTrace();
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			response = WR8CRMServerResponse.getLicensingExceptionResponse(e);
		} catch (Throwable e) {
			e.printStackTrace();
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			response = WR8CRMServerResponse.getClientErrorResponse();
		} finally {
			if (Configuration.DEBUG) {
				System.err.println(response);
			}			
		}
		return response;
	}
	
	
	/**
	 * A null datas array means an activation exchange, which is how the ping thread calls it.
	 * Otherwise the first element picks the exchange, and any other value is logged and answered
	 * with a client error.
	 */
	@Override
	public WR8CRMServerResponse sendRequest(Configuration conf, Object[] datas) {		
		if (datas == null || Request.Activation == datas[0]) {
			return sendActivationRequest(conf);
		}
		else if (Request.GetLicenseType == datas[0]) {
			return sendLicenseTypeRequest(conf);
		}
		else {
			Logs.logError(new StringBuilder().append("Unexpected datas ").append(datas).toString());
			return WR8CRMServerResponse.getClientErrorResponse();
		}			
	}	

	/**
	 * Reads the timeout from the LicenseServerHandler.timeout system property; a missing,
	 * non-numeric, zero or negative value gives 50000, so "-5" and "abc" both give 50000 while
	 * "20000" gives 20000.
	 */
	@Override
	public final int getTimeout() {
		try {
			int timeout = Integer.parseInt(System.getProperty("LicenseServerHandler.timeout"));
			if (timeout <= 0) {
				return 50000;
			}
			return timeout;
		} catch (Throwable th) {
			return 50000;
		}
	}
	
	/**
	 * Persists the handler's current network settings into PropertyHelper. It requires a working
	 * mode other than None and stores the port as text, so port 0 becomes "0".
	 */
	public final void updateProperties() {
		WorkingMode workingMode = PropertyHelper.INSTANCE.getWorkingMode();
		Preconditions.checkState(workingMode != null && workingMode != WorkingMode.None);
		PropertyHelper.INSTANCE.setLocalLicenseServerURL(getLocalLicenseServerURL());
		PropertyHelper.INSTANCE.setUseProxy(isUseProxy());
		PropertyHelper.INSTANCE.setProxyIP(getProxyIP());
		PropertyHelper.INSTANCE.setProxyPort("" + getProxyPort());
		PropertyHelper.INSTANCE.setUseProxyAuthentication(isAuthenticationEnabled());
		PropertyHelper.INSTANCE.setProxyUsername(getUsernameAuthenticator());
		PropertyHelper.INSTANCE.setProxyPassword(getPasswordAuthenticator());				
	}
	
	/**
	 * Starts the ping thread only when the stored working mode requires pinging. It also checks
	 * that such a mode has a positive interval and any other mode a non-positive one, so a
	 * mismatch throws IllegalStateException.
	 */
	public final void startPingThread(final Configuration conf) {
		final long deltaT = getRepingDeltaT();
		if (PropertyHelper.INSTANCE.getWorkingMode().pingRequired){
			Preconditions.checkState(deltaT > 0);
			Thread tr = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (Configuration.DEBUG) {
							Engine.printOutCommand(WR8CRMServerHandler.this.getClass().getSimpleName() + ".PingThread : START", true);
						}
						boolean first = true;
						// The first ping comes after 5 seconds and later ones deltaT apart, for
						// example 30000 ms apart in LocalServer mode.
						do {
							if (first) {
								first = false;
								Thread.sleep(5000);
							}
							else {
								Thread.sleep(deltaT);								
							}
							if (!conf.isStarted()) {
								return;
							}
							try {
								// The thread ends when pinging is suspended, when reset() has
								// cleared the flag, when the Configuration's working mode differs
								// from the stored one, or when the configuration is no longer
								// started.
								if (conf.isPingThreadSuspended()
									|| !pingThreadEnabled
									|| conf.getWorkingMode() != PropertyHelper.INSTANCE.getWorkingMode()	
									|| !conf.isStarted()) {
									return;
								}
								if (Configuration.DEBUG) {
									Engine.printOutCommand("THREAD_PING_LICENSE_SERVER\nusing " + conf.getSimpleName(), true);
								}
								// The flag is cleared while a ping cycle runs and set again in the
								// finally block.
								pingThreadEnabled = false;					
								// Failed pings repeat until one succeeds: at once when the dialog
								// asks for a retry, otherwise after 120 seconds. The thread ends
								// instead if the configuration stops or the ignore-dialog system
								// property is "true".
								while(true) {
									IServerResponse response = sendRequest(conf, null);
									if (response.isOk()) {
										break;
									}							
									if (!conf.isStarted()) {
										return;
									}							
									if ("true".equalsIgnoreCase(System.getProperty("$IGNORE_PING_WARNING_LICENSE_SERVER_DIALOG$"))) {
										return;
									}							
									final boolean retry = manageErrorResponse(response);
									if (retry) {
										continue;
									}
									else {
										Thread.sleep(120000);
										continue;
									}
								}
							}
							catch (Throwable th) {
								Logs.logError(th, WRUIStartupPlugin.getDefault().getBundle());
								if (Configuration.DEBUG) {
									th.printStackTrace();
								}								
							} 
							finally {
								pingThreadEnabled = true;
							}
						} while (conf.isStarted());						
					}
					catch (Throwable tr) {
						if (Configuration.DEBUG) {
							tr.printStackTrace();
						}								
					}
					finally {
						if (Configuration.DEBUG) {
							Engine.printOutCommand(WR8CRMServerHandler.this.getClass().getSimpleName() + ".PingThread : STOP", true);
						}
					}					
				}
			});			
			tr.setName("PingThread." + System.currentTimeMillis());
			tr.start();
			// The flag is set after start; the thread's first check comes 5 seconds later.
			pingThreadEnabled = true;
		}
		else {
			Preconditions.checkState(deltaT <= 0);
		}
	}
	
	/**
	 * Returns the sleep interval for the stored working mode; -1 marks a mode without pinging.
	 */
	private long getRepingDeltaT() {					
		if (PropertyHelper.INSTANCE.getWorkingMode() == WorkingMode.OnlineServer) {
			return ONLINE_SERVER_PING_DELTA_T;			
		}
		else if (PropertyHelper.INSTANCE.getWorkingMode() == WorkingMode.LocalServer) {
			return LOCAL_SERVER_PING_DELTA_T;
		}	
		return -1;
	}
	
	/**
	 * Clearing the flag makes a ping thread that is waiting between cycles stop at its next check.
	 */
	@Override
	public final void reset() {
		this.pingThreadEnabled = false;		
	}
	
	/**
	 * A null response counts as an unexpected error. Connection refused, connection timeout and
	 * unexpected errors are replaced by a generic connection message with a contact address chosen
	 * by edition, in several lines or one; any other error message is returned unchanged.
	 */
	public static final String getErrorConnectingMessage(IServerResponse response, boolean supportMultiLine) {
		String errorMessage = response != null ? response.getErrorMessage() : ErrorType.UNEXPECTED_ERROR.getLabel();
		if (ErrorType.CONNECTION_REFUSED.getLabel().equals(errorMessage)
			|| ErrorType.CONNECTION_TIMEOUT.getLabel().equals(errorMessage)
			|| ErrorType.UNEXPECTED_ERROR.getLabel().equals(errorMessage)) {
			String emailAddres = WRUIStartupPlugin.EDITION_ID.isCommunity ? "helpdesk@vendor.example" : "support@vendor.example"; 
			String msg = "Error connecting to the vendor.example online services.\n";		
			if (supportMultiLine) {
				msg += "Check your network settings and retry.\nIf the problem persists, contact " + emailAddres + ".";
			}				
			else {
				msg += " Check your network settings or contact " + emailAddres + ".";
			}
			return msg;
		}
		return errorMessage;
	}
		
	/**
	 * Shows the error dialog synchronously on the UI thread and reports whether the ping should be
	 * retried at once. The one-element arrays carry the answer and any error out of the Runnable,
	 * and an error raised there is rethrown on the calling thread.
	 */
	private static final boolean manageErrorResponse(final IServerResponse response) throws Throwable {
		final boolean[] retry = new boolean[1];
		final Throwable[] error = new Throwable[1];
		Display display = Displays.getDisplay();
		final Shell shell = Workbenches.getActiveShell();

		Runnable runner = new Runnable() {
			public void run() {
				try{
					String errorMessage = getErrorConnectingMessage(response, true);
					// the raw server message tells connection errors apart, the displayed one is reworded
					String rawMessage = response != null ? response.getErrorMessage() : null;
					boolean isConnectionError =  ErrorType.CONNECTION_REFUSED.getLabel().equals(rawMessage) ||
							ErrorType.CONNECTION_TIMEOUT.getLabel().equals(rawMessage);
					Map<Integer, Choose> chooseMap = Maps.newHashMap();
					List<String> labels = Lists.newArrayList();
					for (Choose c : Choose.values()) {
						// For connection errors resetting the license is not offered, so the
						// buttons are Retry at index 0 and Close at index 1; otherwise indices 0,
						// 1 and 2 follow the enum order.
						if (isConnectionError && c == Choose.ResetLicense) {
							continue;							
						}
						labels.add(c.label);
						// Keys come from the map's current size, which gives consecutive indices
						// that match the button positions.
						chooseMap.put(chooseMap.size(), c);
					}
					int answer = new MessageDialog(shell, "Warning", null, errorMessage, MessageDialog.WARNING, labels.toArray(new String[0]), 0) {						
					    @Override  
					    public int open() {  
					        // Opens as an application-modal dialog with a border and title; the
					        // last constructor argument makes the first button, Retry, the
					        // default.
					        setShellStyle(SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
					        return super.open();
					    }
					}.open();	
					if (Configuration.DEBUG) {
						Engine.printOutCommand("WARNING dialog! answer=" + answer, true);
					}
					Choose choose = chooseMap.get(answer);
					if (Configuration.DEBUG) {
						Engine.printOutCommand("answer=" + choose, true);
					}
					// An answer with no mapped choice yields null and is treated like Retry.
					if (choose == Choose.Retry || choose == null) {
						retry[0] = true;
					}
					else if (choose == Choose.CloseCydeRex) {
						// retry stays false after closing, so the ping loop waits 120 seconds
						// before it tries again.
						Engine.closeEclipse();
					}
					else if (choose == Choose.ResetLicense) {
						// A failed reset asks for an immediate retry; a successful one leaves
						// retry false, so the loop waits 120 seconds before pinging again.
						boolean reset = new ResetActivationAction().reset();
						if (!reset) {
							retry[0] = true;
						}
					}
					else {
						throw new RuntimeException("Unexpected state " + choose);
					}					
				}
				catch(Throwable th) {
					error[0] = th;
					return;
				}
			}
		};
		display.syncExec(runner);
		
		if (error[0] != null) {
			throw error[0];
		}
		return retry[0];
	}		
}
