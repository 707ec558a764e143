/*
 * Checks a PIN from PROJECTEDINPUT and returns either a verified message with the _FIDJ_5 key or a
 * wrong-PIN message. A missing or non-numeric PIN throws in parseInt and leaves the result empty.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ConfirmPIN extends UssdActionClassInterface {
	static Logger log = new ConfirmPIN().doLog();

	private Logger doLog() {
		return getLogger("Bank USer Login");
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		// The regex blanks the PIN before logging: "PROJECTEDINPUT":"1234" is logged as
		// "PROJECTEDINPUT":"****".
		log.info("Json received: " + jsonReq.replaceAll("(\"PROJECTEDINPUT\"\\s*:\\s*\")[^\"]*", "$1****"));
		TreeMap<String, String> result = new TreeMap<String, String>();

		try {
			Gson gson = new Gson();
			String alias, pin;
			Map<String, String> jsonResp = gson.fromJson(jsonReq, Map.class);

			alias = jsonResp.containsKey("LOGIN") ? jsonResp.get("LOGIN") : "";
			pin = jsonResp.containsKey("PROJECTEDINPUT") ? jsonResp.get("PROJECTEDINPUT") : "";

			if (Integer.parseInt(pin) % 2 == 0) {
				result.put("TMSG", "PIN successfully verified.~Enter 1 to proceed");
				result.put("_FIDJ_5", "");
			} else
				result.put("TMSG", "Your pin is wrong.");

		} catch (Exception e) {
			log.error(e, e);
		}

		return result;
	}
}
