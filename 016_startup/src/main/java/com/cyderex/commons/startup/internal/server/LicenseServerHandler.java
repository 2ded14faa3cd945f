/*
 * Checks a floating license against a license server. generateRequestCode builds a pipe-separated
 * request tied to the machine's first MAC address and a seed. sendRequest scrambles and sends that
 * request, parses the reply against the seed, and then applies the Configuration's expiration and
 * plugin checks. startPingThread repeats this every 30 seconds on a background thread while the
 * configuration stays started, and shows a retry-or-close warning on the UI thread whenever a ping
 * fails. The enable flag, shared by callers and the ping thread, gates the pings: reset clears it,
 * startPingThread sets it, and each round clears it while running and restores it afterwards.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.internal.helpers.CheckCodeHelper;
import com.cyderex.commons.startup.internal.helpers.CommunicatorHelper;
import com.cyderex.commons.startup.internal.helpers.MACAddressHelper;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.helpers.Scrambler;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

class LicenseServerHandler extends AbstractServerHandler implements ServerHandler {

	public interface CMDS {
		String PING = "PING";
	}

	/**
	 * Pause between pings in milliseconds: 30 * 1000 = 30000, which is 30 seconds.
	 */
	private final static long REPING_TIME = 30l * 1000l;
	/**
	 * False until startPingThread runs and after reset; while it is false, ping rounds return
	 * without sending anything.
	 */
	private boolean enable;

	public LicenseServerHandler() {
		
	}

	/**
	 * Only makes later rounds skip; the ping thread keeps looping until the configuration stops,
	 * and a round already in progress sets the flag back to true in its finally block.
	 */
	public final void reset() {
		this.enable = false;
	
	}

	/**
	 * Stores the floating license server settings in the properties
	 */
	public void updateProperties() {
		// Switches to LocalServer mode and records this handler's URL before delegating to the
		// superclass.
		PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.LocalServer);
		PropertyHelper.INSTANCE.setLocalLicenseServerURL(getURL());
		super.updateProperties();
	}

	/**
	 * Method to implement in order to actually send the ping and process the
	 * response
	 */
	public ServerResponse sendRequest(final Configuration conf,Object[] datas) {
		LicenseServerResponse response = null;
		String rq = null, criptedRq = null, expectedSeed = null;
		
		if( Configuration.DEBUG ) {
			Engine.printOutCommand( getClass().getSimpleName()+".sendRequest", true );
		}
		try {
			// The empty second entry makes generateRequestCode pick a fresh random seed, which
			// comes back as the third array element.
			String[] requestCodes = (String[])generateRequestCode(conf,new String[]{CMDS.PING,""});
			rq = requestCodes[0];
			criptedRq = requestCodes[1];
			expectedSeed = requestCodes[2];
			
			if( Configuration.DEBUG  ) {
				System.err.println( ">Request............................:'"+rq+"'\n"
					+">Request.Crypt......................:'"+criptedRq+"'\n"
					+">ExpectedSeed.......................:'"+expectedSeed+"'"
				);
			}
			
			// Only the scrambled form is sent; the plain request is used just for debug output.
			Pair<String,Integer> pair = CommunicatorHelper.sendRequest( criptedRq, this );
			String r = pair!= null? pair.first: null;
			// Passing the expected seed lets the parser mark a reply that does not echo this
			// request's seed as INVALID_SEED.
			response = LicenseServerResponse.getServerResponse( r ,
					expectedSeed );
			
			// expiration date rejected by the configuration -> report an expired license
			if ( conf.hasExpiredSettingDate(response.getExpirationDate()) ) {
				// The replacement carries the configuration's own expiration date and plugins
				// instead of the server's values.
				response = LicenseServerResponse.getExpirationResponse(conf);
			}
			String plugins = response.getPlugins();
			// setPluginsWithChecking runs on every reply, including failed ones. A non-null result
			// turns the response into an invalid-installer error only when no error message is set
			// yet; for OK the message is empty, so it counts as blank.
			if (conf.setPluginsWithChecking(plugins) != null && StringUtils.isBlank(response.getErrorMessage())){
				response = LicenseServerResponse.getInvalidInstallerResponse(plugins); 
			}
			
		} catch ( Throwable e ) {
			// Any exception, for example from a null conf in generateRequestCode, yields
			// NO_SERVER_RESPONSE.
			response = LicenseServerResponse.getNoResponse();
		} finally {
			if( Configuration.DEBUG ) {
				System.err.println( response );
			}
		}
		return response;
	}

	/**
	 * Each call starts a new thread; the loop sleeps before every ping, so the first ping happens
	 * 30 seconds after start.
	 */
	public final void startPingThread(final Shell shell, final Configuration conf) {
		Thread tr = new Thread( new Runnable() {
			public void run() {
				try {
					if( Configuration.DEBUG ) {
						Engine.printOutCommand( LicenseServerHandler.this.getClass().getSimpleName()+".PingThread : START", true );
					}
					do {
						// An interrupt during the sleep ends the loop through the outer catch.
						Thread.sleep( REPING_TIME );
						if( !conf.isStarted() ) {
							//nothing to do -> global dispose -> quit ping thread
							return;
						}
						// runner is invoked directly on the ping thread; only the dialog is moved
						// to the UI thread, by showWarningDialog.
						Runnable runner = new Runnable() {
							public void run() {
								try {
									if (conf.isPingThreadSuspended()) {
										return;
									}
									// Checked after the sleep because the configuration can stop,
									// or leave floating mode, while the thread waits.
									if( !enable || ! conf.isWorkingFloating() || !conf.isStarted() ) {
										return;
									}
									if( Configuration.DEBUG ) {
										Engine.printOutCommand("THREAD_PING_LICENSE_SERVER"+"\nusing "+conf.getSimpleName(), true);
									}
									// Cleared for the whole round so that no other round starts
									// while this one waits on a dialog; the finally block restores
									// it.
									enable = false;
									boolean answer;
									// Retries right away, without sleeping, for as long as the
									// user picks Retry; a successful ping or an exception ends the
									// round.
									do {
										ServerResponse response =
											sendRequest(conf,null);
										if (response.isOk()){
											//nothing to do
											answer = false;
										}else{
											if( !conf.isStarted() ) {
												//nothing to do -> global dispose -> quit ping thread
												return;
											}
											// Blocks until the user answers; choosing the close
											// button calls Engine.closeEclipse and returns false.
											answer = showWarningDialog(response);
											if( Configuration.DEBUG  ) {
												Engine.printOutCommand ("answer="+answer, true);
											}
										}
									} while ( answer );
								} catch ( Throwable e ) {
									if( Configuration.DEBUG ) {
										e.printStackTrace();
									}
								} finally {
									enable = true;
								}
							}
						};
						runner.run();
					} while( conf.isStarted() );
				} catch ( Throwable tr ) {
					if( Configuration.DEBUG ) {
						tr.printStackTrace();
					}
				} finally {
					if( Configuration.DEBUG ) {
						Engine.printOutCommand( LicenseServerHandler.this.getClass().getSimpleName()+".PingThread : STOP", true );
					}
				}
			}
		} );
		tr.start();

		// Set after the thread starts; the first round cannot begin before the 30-second sleep
		// ends, so it sees true.
		enable = true;
		
	}
	/**
	 * Runs the dialog synchronously on the display thread, using the current display if the caller
	 * has one and the workbench display otherwise. The result and any error cross back through
	 * one-element arrays, because the runnable can only capture final variables.
	 */
	private final boolean showWarningDialog(ServerResponse response) throws Throwable {
		final Boolean[] R = new Boolean[1];
		final Throwable ERROR[] = new Throwable[1];
		
		final Display[] display = new Display[]{Display.getCurrent()};
		if( display[0] == null ) {
			display[0]= PlatformUI.getWorkbench().getDisplay();
		}
		
		Runnable showDialogRunner = new Runnable() {
			public void run() {
				try {
					MessageDialog dialog =new MessageDialog(
		    			display[0].getActiveShell(),
						"Warning",
						null,
						response.getErrorMessage(),
						MessageDialog.WARNING,
						new String[] {"Retry","Close CydeRex"},
						0
					);
					int answer = dialog.open();
					if( Configuration.DEBUG  ) {
						Engine.printOutCommand ("WARNING dialog! answer="+answer, true);
					}
					
					// Button 0 is Retry; any other return value, including closing the window,
					// shuts the application down and leaves R[0] null.
					if(answer != 0) {
						Engine.closeEclipse();
					}else {
						R[0]= Boolean.TRUE;
					}
				} catch (Throwable e) {
					ERROR[0] = e;
				}
				
	    }} ;
	    
	    //SYNCH BECAUSE METHOD IS CALLED BY THE PING THREAD
	    display[0].syncExec(showDialogRunner);
			// Errors from the dialog are rethrown on the calling thread, so the ping round's catch
			// ends the retry loop.
			if ( ERROR[0] != null ) throw ERROR[0];
	    
		return Boolean.TRUE.equals(R[0]);
		
  }

	
	
	/**
	 * Generates the license server request code from the command and the
	 * candidate seed in datas, using the first MAC address retrieved by the
	 * MACAddressHelper.
	 *
	 * @return the plain request, the scrambled request and the seed
	 */
	
	public final Object generateRequestCode(Configuration conf,Object[] datas) {
		// Missing or empty entries default to empty strings, so a null datas gives an empty
		// command and a random seed.
		String cmd = StringUtils.defaultIfEmpty(datas!= null && datas.length > 0? (String)datas[0]:null,"");
		String candidatedSeed = StringUtils.defaultIfEmpty(datas!= null && datas.length > 1? (String)datas[1]:null,"");
		
		List<String> macList = null;
		macList = MACAddressHelper.readMACAddress();
		// With no MAC address found, the check code is computed from an empty string.
		String firstMac = macList!= null && !macList.isEmpty()? (String)macList.get( 0 ) : "";
		String user = conf.getUser();
		String serial = (String) conf.getSerial();
		String COMMAND = cmd;
		String serialTypeRequestCode =  (String)conf.getSerialType().requestCode;
		String checkCode = CheckCodeHelper.generateSingleCheckCode( serial ,firstMac );
		String currentDate = System.currentTimeMillis()+ "";
		if ( candidatedSeed != null ) candidatedSeed = candidatedSeed.trim(); 
		// A non-blank supplied seed replaces the random one; a seed of only spaces trims to empty
		// and keeps the random value.
		String rndN = ServerHandler.RND.nextInt()+"";
		if ( !candidatedSeed.equals("") ) rndN = candidatedSeed;
		// Eight pipe-separated fields in a fixed order: command, a fixed tag, serial type request
		// code, user, serial, check code, current time in milliseconds, and seed.
		String request = COMMAND + "|"
				+ "CydeRex6" + "|"
				+ serialTypeRequestCode + "|"
				+ user + "|"
				+ serial + "|"
				+ checkCode + "|"
				+ currentDate + "|"
				+ rndN;
		// The order is plain request, scrambled request, seed; sendRequest reads the three entries
		// by these positions.
		String[] res = new String[]{request,Scrambler.scramble(request),rndN};

		return(res);
	}

}
