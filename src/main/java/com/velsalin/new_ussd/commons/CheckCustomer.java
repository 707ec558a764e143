package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Routes the caller to the "proceed" key when checkMobile accepts the number, otherwise to
 * "_FIDJ_10".
 */
public class CheckCustomer extends UssdActionClassInterface {
	static Logger log = new CheckCustomer().doLog();

	private Logger doLog() {
		return getLogger("Check User - Sinapi");
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		log.info("Json received: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<String, String>();

		try {
			Gson gson = new Gson();
			Map<String, String> jsonResp = gson.fromJson(jsonReq, Map.class);
			String mobile = jsonResp.get("MSISDN").split(Pattern.quote("***"))[0];

			if (!checkMobile(mobile)) {
				log.info("Non-Customer Found");
				result.put("_FIDJ_10", "");
			} else {
				result.put("proceed", "");
			}

		} catch (Exception e) {
			log.error(e, e);
		}

		return result;
	}

	/**
	 * Needs at least two trailing digits. A shorter or non-numeric ending throws, and the caller
	 * then returns an empty map. An ending of 37 is accepted; 42 is not.
	 */
	private boolean checkMobile(String mobile) {
		// the last 2 digits of the mobile serve as a proof of concept for
		// checking if the mobile exists in the db or not
		int last2 = Integer.parseInt(mobile.substring(mobile.length() - 2));

		if (last2 % 2 != 0) // this should be changed to check if mobile exist in
							// your db instead
			return true;
		else
			return false;
	}
}
