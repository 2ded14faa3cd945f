/*
 * Collects this machine's network hardware addresses by running the platform's interface listing
 * command and parsing its text output. Vista and later Windows scan the whole ipconfig output with
 * a regular expression. Older Windows and Unix-like systems look for a marker on each line and
 * parse what follows with extractMAC. Both paths give colon-separated pairs filtered by
 * isValidMAC, and when nothing is found the host name, or failing that an all-zero address, takes
 * its place.
 */
package com.cyderex.commons.startup.internal.helpers;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class MACAddressHelper {
    /**
     * Matches 6 to 8 two-digit hex pairs joined by dashes with no letter, digit, underscore or
     * dash on either side, so longer dash-separated numbers aren't cut into false matches.
     */
    private static final Pattern MAC_FINDER = Pattern.compile("(?<![-\\w])[a-fA-F0-9]{2}(?:-[a-fA-F0-9]{2}){5,7}(?![-\\w])");

	public static List<String> readMACAddress(){
		List<String> res= doReadMACAddress();
		if (Configuration.DEBUG) {
			System.err.println(">"+MACAddressHelper.class.getSimpleName()+".readMACAddress() = "+((res != null) ? StringUtils.join(res, " ") : res));
		}
		return res;
	}
	
	private static List<String> doReadMACAddress(){
		List<String> macList= new ArrayList<String>();
		
		// Any failure here, including a missing command, is printed and leaves the list empty,
		// which leads to the host-name fallback below.
		if (WRUIStartupPlugin.IS_OS_WINDOWS_VISTA_OR_UPPER) {
			try {
				macList.addAll(readMACAddressWithVista());
			} catch (Throwable e) {
				//Ignore
				e.printStackTrace();
			}
		} else {
			List<String> lines= null;
			String prefix= null;
			char separator= ':';
			if (SystemUtils.IS_OS_WINDOWS) {
				lines= execProcess("ipconfig /all");
				// Every ipconfig line containing a colon is tried; extractMAC rejects the ones
				// whose value isn't an address.
				prefix= ":";
				separator= '-';
			} else {
				File file= new File("/sbin/ifconfig");
				if (file.exists()) {
					lines= execProcess("/sbin/ifconfig -a");
				} else {
					lines= execProcess("/usr/sbin/ifconfig -a");
				}
				prefix= SystemUtils.IS_OS_LINUX ? "HWaddr" : "ether";
				separator= ':';
			}
			if (lines!=null) {
			    for (Iterator<String> iter = lines.iterator(); iter.hasNext();) {
	                String line = (String) iter.next();
	                if (line.indexOf(prefix)!=-1) {
	            	    // Only the text after the first occurrence of the marker is parsed.
	            	    String mac= extractMAC(line.substring(line.indexOf(prefix)+prefix.length()).trim(), separator);
	            	    if ( mac!=null ) {
	            	    	macList.add(mac);
	            	    }
	                } 
	            }			
			}
		}
		
		
	    //try to use the host name if the MAC cannot be found
	    if (macList.isEmpty()) {
	        String mac= null;
			try {
				mac = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				mac= null;
			}
	    	if (mac==null) {
	    		mac= "00:00:00:00:00:00";
	    	}
	        macList.add(mac);
	    }

	    // Drops blanks and repeats while keeping first-seen order, so check codes built from this
	    // list keep a stable order.
	    List<String> macList2= new ArrayList<String>();
	    for (String mac : macList) {
			if (!StringUtils.isBlank(mac) && !macList2.contains(mac)) {
				macList2.add(mac);
			}
		}	    
	    macList2.remove("00-00-00-00-00-00-00-E0");
	    macList2.remove("00:00:00:00:00:00:00:E0");
		return macList2;
	}

    private static String extractMAC(String str, char separator) {
        // 17 is the length of six two-digit groups with five separators, e.g. "00-1B-2C-3D-4E-5F".
        if (str.length()<17) {
            return null;
        }
        StringBuffer buf= new StringBuffer();
        char c1= '0';
        char c2= '0';
        int i= 0;
        int subCount= 0;
        // A group holds one or two hex digits, and a single digit gets a leading zero, so "0:1b"
        // yields "00:1b". A third digit or any other character rejects the whole string. Output
        // always uses ':' and keeps the input's case.
        while (i<str.length()) {
            char currChar = str.charAt(i);
            if ("0123456789abcdefABCDEF".indexOf(currChar)!=-1) {
                if(subCount==0){
                    c2= currChar;
                } else if(subCount==1){
                    c1= c2; c2= currChar;
                } else {
                    return null;
                }
      		  	subCount++;
            } else if (currChar==separator) {
                buf.append(c1);
                buf.append(c2);
                buf.append(':');
                c1= '0';
                c2= '0';
                subCount= 0;
            } else {
                return null;
            }
            i++;
        }
        buf.append(c1);
        buf.append(c2);
        String mac= buf.toString(); 
        if (isValidMAC(mac)) {
		    return buf.toString();
		}
        return null;
    }
    
    private static boolean isValidMAC(String mac) {
        // The prefix tests ignore case; the all-zero comparison is exact.
        return !(
               mac.toLowerCase().startsWith("ff:fe")
            || mac.toLowerCase().startsWith("44:45:53")
            || mac.toLowerCase().startsWith("00:53:45")
            || mac.toLowerCase().startsWith("00:03:8a")
            || mac.toLowerCase().startsWith("ff:fe")
            || mac.equals("00:00:00:00:00:00"));
    }
    
    private static List<String> execProcess(String command){
	    List<String> lines= new ArrayList<String>();
	    try {
	        Process p= Runtime.getRuntime().exec(command);
	        InputStream is= p.getInputStream();
	        
	        int i;
	        long currentTime= System.currentTimeMillis();
	        String lastLine= null;
		    StringBuffer buffer= new StringBuffer();
	        // Each byte is cast straight to a char, so the output isn't decoded as any charset;
	        // trim removes a '\r' before each '\n'.
	        while ((i= is.read())!=-1) {
	            if (is.available()>0) {
	                char ch= (char) i;
			        if (ch=='\n') {
			            lastLine= buffer.toString().trim();
			            buffer= new StringBuffer();
			            lines.add(lastLine);
			        } else {
			            buffer.append(ch);
			        }
	                // Reading stops at end of stream, on an IOException (lines so far are kept),
	                // or once available() has reported nothing for over 10 seconds since the last
	                // appended byte.
	                currentTime= System.currentTimeMillis();
	            } else if (System.currentTimeMillis() > (currentTime+10000)){
	                //no output available for more than 10 secs
	                break;
	            }
	        }
	        if (buffer.length()>0) {
	            lastLine= buffer.toString().trim();
	            buffer= new StringBuffer();
	            lines.add(lastLine);
	        }
	    }catch (IOException e) {
		    //Ignore
		}
	    return lines;
	}    

    private static List<String> readMACAddressWithVista() throws IOException {
    	List<String> list= new ArrayList<String>();
	    Process p= Runtime.getRuntime().exec("ipconfig /all");
    	// Blocks until the command closes its output and decodes it with the platform default
    	// charset; an IOException goes to the caller.
    	String output= IOUtils.toString(p.getInputStream());
		if (Configuration.DEBUG) {
			System.err.println(">"+MACAddressHelper.class.getSimpleName()+".readMACAddressWithVista ..:\n"+output);
		}
		Matcher matcher = MAC_FINDER.matcher(output);
		while (matcher.find()) {
			String mac= matcher.group().replace('-', ':');
		    if (isValidMAC(mac)) {
		        list.add(mac);
		    }
		}
		
		return list;
    }

}
