/*
 * Stores a user name and serial in a properties file under the keys Name and Serial, at the path
 * given by Configuration. The constructor reads the file at once. read clears both values, loads
 * them and validates them with checkSerialSyntax; write saves the current values. The setters turn
 * null into "" and trim, so the getters never return null.
 */
package com.cyderex.commons.startup.internal.data;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Class that manages storing of user and serial information
 */
public class SerialFile {

	public static final String FILE_NAME = "SerialFile.properties";
	public final static int READ_RESULT_OK = 0;
	public final static int READ_RESULT_KO = -1;

	private File file;
	private String user;
	private String serial;

	/**
	 * Tries to read serial file
	 */
	public SerialFile() {
		this.file = new File(Configuration.getSerialFileName());
		this.read();
	}
	
	/**
	 * Tries to read user and serial from serial file.<br>
	 * Values are cleared before starting to read from file and in case of error
	 * @return READ_RESULT_OK on success, READ_RESULT_KO if error occurs
	 */
	public int read() {
		this.setUser("");
		this.setSerial("");
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(this.file);
			Properties prop = new Properties();
			prop.load(inStream);
			this.setUser(prop.getProperty("Name"));
			this.setSerial(prop.getProperty("Serial"));
			String user = getUser();
			String serial = getSerial();
			if(SerialFile.checkSerialSyntax(user, serial)){
				return READ_RESULT_OK;
			}
		} catch (Throwable e) {
			return READ_RESULT_KO;
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Throwable e) {
			}
		}
		return READ_RESULT_KO;
	}

	/**
	 * Write user and serial on serial file.
	 * @throws Exception on I/O errors
	 */
	public void write() throws Exception {
		// Replaces the whole file. Properties.store escapes the values and adds a timestamp
		// comment.
		FileOutputStream out = new FileOutputStream(this.file);
		try {
			Properties prop = new Properties();
			prop.setProperty("Name", this.user);
			prop.setProperty("Serial", this.serial);
			prop.store(out, null);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Throwable e) {
			}
			if (Configuration.DEBUG) {
				Engine.printOutCommand(this.getClass().getSimpleName() + ".write", false);
				System.err.println(this);
			}
		}
	}

	/**
	 * Getter for serial.
	 */
	public String getSerial() {
		return this.serial;
	}

	/**
	 * Setter for serial
	 * @param serial
	 */
	public void setSerial(String serial) {
		// Null, empty and blank input all end up as "", e.g. "  " becomes "".
		this.serial = StringUtils.defaultIfEmpty(serial, "").trim();
	}

	/**
	 * Getter for user
	 */
	public String getUser() {
		return this.user;
	}

	/**
	 * Setter for user
	 * @param user
	 */
	public void setUser(String user) {
		this.user = StringUtils.defaultIfEmpty(user, "").trim();
	}
	
	/**
	 * Verify name/serial syntax by checking internal checkcodes
	 * @param userName: not null && not "";
	 * @param serial: four parts separated by '-'
	 * */
	public final static boolean checkSerialSyntax(String userName, String serial){
		// Expects non-null arguments; read always passes values normalized by the setters.
		if(userName.equals("") || serial.equals("")){
			return false;
		}
		
		// StringTokenizer merges adjacent delimiters, so "A--B-C-D" still yields four tokens.
		StringTokenizer stoken=new StringTokenizer(serial, "-");
		
		if(!(stoken.countTokens()==4)){
			return false;
		}
		
		String[] serialToken=new String[4];
		serialToken[0]=stoken.nextToken();
		serialToken[1]=stoken.nextToken();
		serialToken[2]=stoken.nextToken();
		serialToken[3]=stoken.nextToken();
		
		long cNU0=996626699L;
		long cNU1=10103L;
		long cNU2=98929L;
		long cNU3=99577L;
		
		String serialfirst=serialToken[0]+serialToken[1];
		char[] nameB=userName.toCharArray();
		char[] serialfirstB=serialfirst.toCharArray();
		char[] serial2B=serialToken[2].toCharArray();
		char[] serial3B=serialToken[3].toCharArray();
		
		// Each prefix is the five characters starting at index 3 of the literal, each shifted up
		// by 7.
		char[] prefixChars=new char[5];  
		char[] oldPrefixChars="@\u00e0^]^o^e&q!".toCharArray();
		for(int i=0; i<5; i++){
			prefixChars[i]=(char)(oldPrefixChars[i+3]+7);
		}
		
		char[] develPrefixChars=new char[5];  
		char[] oldDevelPrefixChars="@\u00e0^]^o^e&q!".toCharArray();
		for(int i=0; i<5; i++){
			develPrefixChars[i]=(char)(oldDevelPrefixChars[i+3]+7);
		}
		
		if (!(new String(prefixChars).equals(new String(develPrefixChars))
			 ||
			 new String(prefixChars).equals(serialToken[0])
			)
		   ){
			return false;
		}
		
		long checksum=0;
		long serialPart3Value=0, serialPart4Value=0;
		long serialPart3Computed=0, serialPart4Computed=0;
		
		// Compute the modules
		for(int i=0; i<nameB.length; i++){
			checksum+=(cNU0%(nameB[i]*cNU1));
		}

		for(int i=0; i<serialfirstB.length; i++){
			checksum+=(cNU0%(serialfirstB[i]*cNU1));
		}
		
		// The expected third and fourth tokens are the checksum modulo cNU2 and modulo cNU3.
		serialPart3Computed=checksum%cNU2;
		serialPart4Computed=checksum%cNU3;
		
		// Compute typed serial values
		for(int i=0, n=0; i<serial2B.length; i++){
			n=serial2B[i]-'0';
			serialPart3Value*=10;
			serialPart3Value+=n;
		}
		
		for(int i=0, n=0; i<serial3B.length; i++){
			n=serial3B[i]-'0';
			serialPart4Value*=10;
			serialPart4Value+=n;
		}
		// The serial is valid only when both typed parts equal their computed values.
		if(serialPart3Computed==serialPart3Value && serialPart4Computed==serialPart4Value ){
			return true;
		}
		
		return false;
	}

	private String getCanonicalFilePath() {
		try {
			return this.file.getCanonicalPath();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Used for debug output after write.
	 */
	@Override
	public String toString() {
		return new StringBuilder(">").append(this.getClass().getSimpleName()).append(".File......= '").append(getCanonicalFilePath()).append("'\n")
				.append(">").append(this.getClass().getSimpleName()).append(".User......= '").append(this.getUser()).append("'\n")
				.append(">").append(this.getClass().getSimpleName()).append(".Serial....= '").append(this.getSerial()).append("'").toString();
	}

}
