/*
 * Small string helpers for ping data: splitting a sender, shortening message previews and
 * stripping phone formatting.
 */
package com.pelvitec.Z7.common.ping.shared;

/**
 * Utility methods used across all the ping dependent classes.
 *
 */
public class PingUtility {

	protected static final String TAG = "PingUtility";
	
    public static final int MAX_LEN = 50;

    /**
     * "Name <addr>" gives ["Name ", "addr"], keeping the space. Text with no bracket pair becomes
     * the name, and also the address if it contains @. Null leaves both elements null.
     */
    public static String[] extractNameEmail(String from){
    	int firstIndex;
    	int lastIndex;
		String[] exptractEmailName = new String[2];
		if (from != null) {
			firstIndex = from.lastIndexOf("<");
			lastIndex = from.lastIndexOf(">");
			if(firstIndex > -1 && lastIndex > firstIndex){
				exptractEmailName[0] = from.substring(0, firstIndex);
				exptractEmailName[1] = from.substring(firstIndex + 1, lastIndex);	
			}
			else{
				exptractEmailName[0] = from;
				if (from.contains("@")) {
					exptractEmailName[1] = from;
				}
			}
		}
		return exptractEmailName;		
    }
    
    public static String formatMessage(String in) {
    	
    	if(in==null || in.trim().length()==0) {
    		return "";
    	}
    	// Blank input returns an empty string; longer text is cut to 50 characters before CR and
    	// LF turn into spaces.
    	if (in.length()>MAX_LEN) {
    		in = in.substring(0, MAX_LEN);
    	}
    	
    	in = in.replace('\r', ' ');
    	in = in.replace('\n', ' ');
    	return in;
    }
    
    
	public static String removeFormattingCharsFromPhone(String phoneNumber) {
		String ret = new String();
		for (int i = 0; i < phoneNumber.length(); i++) {
			char ch = phoneNumber.charAt(i);
			// "+1 (23) 4-5" gives "+12345"; a plus anywhere but index 0 is dropped. phoneNumber
			// must not be null.
			if ((ch >= '0' && ch <= '9')
			    || (ch == '+' && i == 0 )) {
				ret += ch;
			}
		}
		return ret;
	}

}
