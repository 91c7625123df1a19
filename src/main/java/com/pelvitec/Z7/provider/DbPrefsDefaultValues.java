package com.pelvitec.Z7.provider;

import android.content.ContentValues;

import com.pelvitec.Z7.shared.Z7Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class loads the default database values for dbprefs.
 * The defaults are loaded from the properties xml file defaults.xml.
 * The Properties format allows the storage of key/value pairs
 * represented as strings. Each key may be followed by an optional
 * .TYPE property (default 1) and an optional .FLAGS property
 * (default 64). The flags determine additional details on the
 * dbpref record.
 * 
 * 	i.e.
 * 	<entry key="net.retry_interval.TYPE">2</entry>
 *	<entry key="net.retry_interval">86400</entry> 
 *	<entry key="net.retry_interval.FLAGS">64</entry> 
 *
 *  The lower 8 bits of the type give the data type:
 *     1 Integer
 *     2 Long
 *     3 String
 *     4 Boolean
 *     5 stored as is
 *     6 Blob (not supported)
 *
 *  The remaining bits give the conversion:
 *     0 No Conversion
 *     1 Convert seconds to milliseconds
 *     2 Convert hours to minutes
 *     3 logically invert boolean value  
 *
 *  A type value of 257 is 100000001 in binary: an Integer
 *  converted from seconds to milliseconds.
 *
 *	String values are left as is
 *  Boolean values are stored as "true" or "false", inverted if requested
 */
class DbPrefsDefaultValues {
	final static String TAG = "DbPrefsDefaultValues"; 
	
	private final static int CONVERSION_NONE = 0;
	private final static int CONVERSION_SECONDS_TO_MILLISECONDS = 1;
	private final static int CONVERSION_HOURS_TO_MINUTES = 2;
	private final static int CONVERSION_FLIP_VALUE = 3; 

	/**
	 * Returns null when defaults.xml cannot be loaded. Otherwise it returns one row per value key.
	 * Parse errors in a type, flag or value are not caught here and reach the caller.
	 */
	public List<ContentValues> getContentValues() {
		List<ContentValues> contentValues = null; 
		Properties props = readProperties();
		if( props!=null ){
			contentValues = createContentValues(props);
		}
		return contentValues;
	}

	private Properties readProperties() { 
		Properties properties = null;
		InputStream in = null;
		
		try {
			in = getClass().getResourceAsStream("defaults.xml");
			properties = new Properties();
			properties.loadFromXML(in);
		} catch (Exception e) {
			Z7Logger.e(TAG, "Could not load defaults.xml", e);
			properties = null;
		}finally {
			if( in!=null ){ try{ in.close(); } catch(Exception e) {} }
		}
		
		return properties;
	}
	
	private List<ContentValues> createContentValues(Properties properties) {
		List<ContentValues> result = new ArrayList<ContentValues>();
		
		for( Map.Entry<Object, Object> entry : properties.entrySet() ){
			String key = (String)entry.getKey();
			 
			// ".TYPE" and ".FLAGS" entries only describe their base key and never become rows.
			// Properties iteration order is unspecified, so rows do not follow file order.
			if( key.endsWith(".TYPE")==false ) {
				if( key.endsWith(".FLAGS")==false ){		
					String value = (String)entry.getValue();
					int type = Integer.parseInt(properties.getProperty(key+".TYPE", "1"));
					// Splits the type. For example, 257 gives conversion 1 (seconds to
					// milliseconds) and data type 1 (Integer).
					int conversion = type >> 8;
					type = type & 0xFF;
					int flags = getFlags(properties, key);
 
					ContentValues cv = createContentValues(key, value, type, conversion, flags); 
					result.add(cv);	
				}
			}
		}	
		
		return result;
	}
	
	private int getFlags(Properties properties, String key){
		String flagsStr = key + ".FLAGS";
		int flags = 64;
		if( properties.containsKey(flagsStr) ){
			flags = Integer.parseInt(properties.getProperty(flagsStr));
		}
		return flags;
	}
	
	private ContentValues createContentValues(String key, String value, int type, int conversion, int flags) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("category", "Defaults");
		// Default rows have account 0 and client 0. Queries for the "Defaults" category are
		// therefore not filtered by client.
		contentValues.put("account_id", 0);
		contentValues.put("client_id",  0);
		contentValues.put("key", key);
		contentValues.put("type", type);
		contentValues.put("value", convertValue(value, type, conversion));
		contentValues.put("flags", flags);
		return contentValues;
	}
	
	private String convertValue(String valueInXml, int type, int conversion) {
		String result = null;
		
		switch( type ){
		case 1:
		case 2:
			switch( conversion ){
			case CONVERSION_SECONDS_TO_MILLISECONDS:
				
				// Parsed as long so the product does not overflow int: "86400" becomes "86400000".
				long sValue = Long.parseLong(valueInXml);
				result = String.valueOf(sValue * 1000);
				
				break;
			case CONVERSION_HOURS_TO_MINUTES:
				// Special rule to allow hour values 
				// to be converted to minutes 
				long hValue = Long.parseLong(valueInXml);
				// For example, "24" becomes "1440".
				result = String.valueOf(hValue * 60);
				break;
			case CONVERSION_NONE:
				// Integer and Long values accept only conversions 0 to 2. A flip conversion on
				// them throws.
				result = decodeValue(valueInXml, type);
				break;
			default:
				throw new IllegalArgumentException("Unsupported conversion "+conversion);
			}

			break;
		case 4:
			boolean boolValue = parseBoolean(valueInXml); 
			// Only conversion 3 affects a boolean. Any other conversion value is ignored.
			if( conversion != CONVERSION_FLIP_VALUE ){
				result = String.valueOf(boolValue);
			}else{
				result = String.valueOf(!boolValue);
			}
			break;
		case 3:
		case 5:
			result = valueInXml;
			break;
		case 6:
			throw new IllegalArgumentException("TYPE_BLOB not supported in defaults.xml");
		default:
			throw new IllegalArgumentException("Unknown dbpref type "+type);
		}
		
		return result;
	}

	private String decodeValue(String number, int type) {
		String result = number;
		
		switch(type){
		case 1:
			try{
				// Integer.decode accepts hex and octal: "0x1F" is stored as "31" and "010" as "8".
				// Text that is not numeric, or is out of range, is stored unchanged.
				Integer value = Integer.decode(number);
				result = value.toString();
			}catch(NumberFormatException e){
				result = number; 
			}		
			break;
		case 2:
			try{
				Long value = Long.decode(number);
				result = value.toString();
			}catch(NumberFormatException e){
				result = number; 
			}		
			break;		
		}
		
		return result;
	}

	/**
	 * A parseable integer is true when nonzero. Anything else is true only if it equals "true",
	 * ignoring case after trimming. Integer.parseInt does not trim, so " 1 " evaluates as false.
	 */
	private boolean parseBoolean(String valueInXml) { 
		boolean result = false;
		try{	
			int value = Integer.parseInt(valueInXml);
			result = value!=0 ? true : false;
		}catch(Exception e){
			result = Boolean.parseBoolean(valueInXml.trim());
		}
		return result;
	}

}
