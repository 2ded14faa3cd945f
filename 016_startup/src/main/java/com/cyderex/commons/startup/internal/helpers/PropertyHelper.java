/*
 * Reads and writes the startup plugin's preferences (working mode, local license server URL and
 * proxy settings) through one shared instance. Each accessor maps to a fixed key in the plugin's
 * preference store and reads it again on every call, so nothing is cached here. The class also
 * builds a plain-text system summary. The summary is the current date followed by every section
 * contributed to the Eclipse UI "systemSummarySections" extension point, sorted by title, each
 * instantiated and asked to write itself.
 */
package com.cyderex.commons.startup.internal.helpers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.about.ISystemSummarySection;
import org.osgi.framework.Bundle;

public final class PropertyHelper {

    /**
     * The only instance; the private constructor keeps others from being made.
     */
    public static final PropertyHelper INSTANCE= new PropertyHelper();

    private PropertyHelper() {}
    
    private IPreferenceStore getPreferenceStore() {
        return WRUIStartupPlugin.getDefault().getPreferenceStore();
    }
    
    /**
     * @return the localLicenseServerURL
     */
    public String getLocalLicenseServerURL() {
        return getPreferenceStore().getString("LOCAL_LICENSE_SERVER_URL");
    }
    /**
     * @return the proxyIP
     */
    public String getProxyIP() {
        return getPreferenceStore().getString("PROXY_IP");
    }
    /**
     * @return the proxyPassword
     */
    public String getProxyPassword() {
        return getPreferenceStore().getString("PROXY_PASSWORD");
    }
    /**
     * @return the proxyPort
     */
    public String getProxyPort() {
        return getPreferenceStore().getString("PROXY_PORT");
    }

    /**
     * @return the proxyPort
     */
    public int getProxyPortAsInt() {
        // Empty or non-numeric values give 0 rather than an exception: "8080" gives 8080, "80a"
        // gives 0.
        int proxyPort= 0;
    	try {
    		proxyPort= Integer.parseInt(getProxyPort());
    	}catch (Throwable t) {
    		//ignore
    	}
        return proxyPort;
    }
	
    /**
     * @return the proxyUsername
     */
    public String getProxyUsername() {
        return getPreferenceStore().getString("PROXY_USERNAME");
    }
    /**
     * @return the useProxyAuthentication
     */
    public boolean getUseProxyAuthentication() {
        return getPreferenceStore().getBoolean("USE_PROXY_AUTHENTICATION");
    }
    
    /**
     * @return the useProxy
     */
    public boolean isUseProxy() {
        return getPreferenceStore().getBoolean("USE_PROXY");
    }

    public Configuration.WorkingMode getWorkingMode() {
        // An empty or missing name maps to None. A name with no matching constant makes valueOf
        // throw IllegalArgumentException, which reaches the caller.
        String wmName= getPreferenceStore().getString("WORKING_MODE");
        Configuration.WorkingMode workingMode= null;
        if (!Strings.isNullOrEmpty(wmName)) {
            workingMode= Configuration.WorkingMode.valueOf(wmName);
            Preconditions.checkNotNull(workingMode, "Invalid working model name %s", wmName);
        }
        if (workingMode==null){
            return Configuration.WorkingMode.None;
        }
        return workingMode;
    }
    
    @Override
    public String toString(){
        StringBuilder sb= new StringBuilder(PropertyHelper.class.getSimpleName()+"\n");
        sb.append("WorkingMode="+getWorkingMode()+"\n");
        sb.append("LocalLicenseServerURL="+getLocalLicenseServerURL()+"\n");
        sb.append("ProxyIP="+getProxyIP()+"\n");
        // The password is never written out, only a fixed mask.
        sb.append("ProxyPassword=****\n");
        sb.append("ProxyPort="+getProxyPort()+"\n");
        sb.append("ProxyUsername="+getProxyUsername()+"\n");
        sb.append("UseProxyAuthentication="+getUseProxyAuthentication()+"\n");
        sb.append("UseProxy="+isUseProxy());
        return sb.toString();
    }

    /**
     * Reset working mode
     */
    public void resetWorkingMode(){
        setWorkingMode(null);
    }
    
    public Configuration.WorkingMode setWorkingMode(Configuration.WorkingMode workingMode) {
        // Null is stored as None, so the key always holds a constant name that getWorkingMode can
        // read back; the value actually stored is returned.
        if (workingMode==null) {
            workingMode= Configuration.WorkingMode.None;
        }
        if (Configuration.DEBUG) {
            Engine.printOutCommand("SET PROPERTY WORKING MODE : "+workingMode, true);
        }
        // Stored by name(), the form valueOf in getWorkingMode expects.
        getPreferenceStore().setValue("WORKING_MODE", workingMode.name());
        return workingMode;
    }
    
	/**
	 * @param localLicenseServerURL the localLicenseServerURL to set
	 */
    public void setLocalLicenseServerURL(String localLicenseServerURL) {
        getPreferenceStore().setValue("LOCAL_LICENSE_SERVER_URL", localLicenseServerURL);
    }
    
	/**
	 * @param proxyIP the proxyIP to set
	 */
    public void setProxyIP(String proxyIP) {
        getPreferenceStore().setValue("PROXY_IP", proxyIP);
    }
    
	/**
	 * @param passwordAuthenticator the passwordAuthenticator to set
	 */
    public void setProxyPassword(String passwordAuthenticator) {
        getPreferenceStore().setValue("PROXY_PASSWORD", passwordAuthenticator);
    }
    
    /**
     * @param proxyPort the proxyPort to set
     */
    public void setProxyPort(String proxyPort) {
        getPreferenceStore().setValue("PROXY_PORT", proxyPort);
    }

    /**
     * @param usernameAuthenticator the usernameAuthenticator to set
     */
    public void setProxyUsername(String usernameAuthenticator) {
        getPreferenceStore().setValue("PROXY_USERNAME", usernameAuthenticator);
    }
    
    /**
     * @param useProxy the useProxy to set
     */
    public void setUseProxy(boolean useProxy) {
        getPreferenceStore().setValue("USE_PROXY", useProxy);
    }
	
    /**
     * @param authenticationEnabled the proxy.useAuthentication property to set
     */
    public void setUseProxyAuthentication(boolean authenticationEnabled) {
        getPreferenceStore().setValue("USE_PROXY_AUTHENTICATION", authenticationEnabled);
    }
	
    public static String getSystemSummary() {
		StringWriter out= new StringWriter();
		PrintWriter writer= new PrintWriter(out);
		writer.println("Date: "+new Date());
		appendExtensions(writer);
		// Closing flushes the writer before the collected text is read back.
		writer.close();
    	return out.toString();
    } 
	
    public static void writeSystemSummary(File file) {
    	PrintWriter writer= null;
    	try {
    		// Overwrites the file. If it can't be opened, the exception is printed and nothing is
    		// written.
    		writer= new PrintWriter(file);
    		writer.println("Date: "+new Date());
    		appendExtensions(writer);
    		writer.close();
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
    		// writer is still null when the file couldn't be opened, and whatever close then
    		// throws is swallowed. Closing a PrintWriter a second time after the try block has no
    		// further effect.
    		try {
    			writer.close();
    		} catch (Throwable e) {
				//ignore
			}
    	}
    } 
    
    private static void appendExtensions(PrintWriter writer) {
        // Each section produces a blank line, its title line (the text "null" when the attribute
        // is absent), then its own output.
        IConfigurationElement[] configElements= getSortedExtensions();
        for (int i = 0; i < configElements.length; i++) {
			IConfigurationElement element= configElements[i];
			
			Object obj= null;
			try {
				// A section that can't be created is printed and reported as "Could not write
				// section" instead of ending the summary.
				obj= createExtension(element, "class"); //$NON-NLS-1$
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			writer.println();
			writer.println((element.getAttribute("sectionTitle"))); //$NON-NLS-1$
			// Also covers classes that were created but don't implement ISystemSummarySection.
			if (obj instanceof ISystemSummarySection) {
				ISystemSummarySection logSection= (ISystemSummarySection) obj;
				logSection.write(writer);
			} else {
			    writer.println("Could not write section");
			}
		}
    }
    
	private static Object createExtension(final IConfigurationElement element, final String classAttribute) throws CoreException {
	    final String bundleId= element.getDeclaringExtension().getNamespaceIdentifier();
	    final Bundle bundle= Platform.getBundle(bundleId);
	
	    // The state is tested as a bit mask: any of starting, stopping or active lets the
	    // extension be created directly.
	    if (bundle != null && (bundle.getState() & (Bundle.STARTING | Bundle.STOPPING | Bundle.ACTIVE)) != 0) {
	        return element.createExecutableExtension(classAttribute);
	    } else {
	        // plugin not loaded yet -> we wait until it is loaded
	        final Object[] ret= new Object[1];
	        final CoreException[] exc= new CoreException[1];
	        BusyIndicator.showWhile(null, new Runnable() {
	            @Override
				public void run() {
	                try {
	                    ret[0]= element.createExecutableExtension(classAttribute);
	                } catch (CoreException e) {
	                    exc[0]= e;
	                }
	            }
	        });
	        // A creation failure inside the runnable is rethrown here, as in the direct path.
	        if (exc[0] != null)
	            throw exc[0];
	        return ret[0];
	    }
	}
	
	private static IConfigurationElement[] getSortedExtensions() {
		IExtensionRegistry reg= Platform.getExtensionRegistry();
		// With no registry an empty array is returned, and the summary holds only the date.
		IConfigurationElement[] configElements= reg != null ? reg.getConfigurationElementsFor(PlatformUI.PLUGIN_ID, "systemSummarySections") : new IConfigurationElement[0]; //$NON-NLS-1$
		Arrays.sort(configElements, new Comparator<IConfigurationElement>() {
			@Override
			public int compare(IConfigurationElement o1, IConfigurationElement o2) {
				String title1= o1.getAttribute("sectionTitle"); //$NON-NLS-1$
				String title2= o2.getAttribute("sectionTitle"); //$NON-NLS-1$
				// Missing titles sort as empty strings, so they come first; Arrays.sort on objects
				// is stable, so equal titles keep registry order.
				if (title1 == null) title1= ""; //$NON-NLS-1$
				if (title2 == null) title2= ""; //$NON-NLS-1$
				return title1.compareTo(title2);
			}
		});
		return configElements;
	}
	
}
