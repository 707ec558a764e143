package com.velsalin.new_ussd.commons;

public class Common {
	
	/**
	 * Removes every backslash in the string, not only those around arrays.
	 */
	public String formatJson(String strToFormat) {		
		/// Remove backslashes and the quotes at the beginning/end of a json array
		strToFormat = strToFormat.replace("\\", "");
		strToFormat = strToFormat.replaceAll("\"\\[", "[");
		strToFormat = strToFormat.replaceAll("\\]\"", "]");
		
		return strToFormat;
	}
}
