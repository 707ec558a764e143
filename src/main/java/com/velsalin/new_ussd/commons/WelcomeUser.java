/*
 * Chooses the opening USSD screen from the dialled short code. processIntermediateAction reads
 * SHORTCODE from the request JSON and drops one trailing '#'. Only an exact match with one fixed
 * code gets the two-option service menu; anything else, including an absent code, gets a plain
 * greeting.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class WelcomeUser extends UssdActionClassInterface {
	static Logger log = new WelcomeUser().doLog();

	private Logger doLog() {
		return getLogger("WELCOME_USER");
	}// ..end of doLog()..

	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		log.info("Json received: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<String, String>();
		try {
			//Parse json to map and get the useful fields
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);

			String shortCode = params.containsKey("SHORTCODE") ? params.get("SHORTCODE") : "";
			
			//trim the trailing '#'
			if(!shortCode.isEmpty()){
				log.info("Last letter is:: " + shortCode.charAt(shortCode.length()-1));
				// Only one trailing '#' is removed, so "*389*389*369#" matches while a code ending
				// in "##" does not.
				if(shortCode.charAt(shortCode.length()-1) == '#'){
					shortCode = shortCode.substring(0, shortCode.length()-1);
				}//..end if..
			}//..end if..
			
			log.info("ShortCode is:: " + shortCode);
			if(shortCode.isEmpty() || (!shortCode.equals("*389*389*369"))){
				result.put("TMSG", "Welcome User");
				// The greeting goes out with an empty key and value, the pair VerifyUser also adds
				// when it has only a message.
				result.put("", "");
				return result;
			}//..end if..
			// Keys take the letter|name_FIDJ_2 shape that VerifyUser splits on '|' and strips the
			// marker from when reading SERVICE.
			result.put("A|Kwanso_FIDJ_2", "Kwanso");
			result.put("B|Kwanso Plus_FIDJ_2", "Kwanso Plus");
			result.put("TMSG", "Please select a service~");
		} catch (Exception e) {
			log.error(e, e);
		} // ..end try..

		return result;
	}//..end of processIntermediateAction..
}
