/*
 * Builds a Confirm/Cancel screen for a payment. It states the amount from PROJECTEDINPUT ("1.00"
 * if absent) and the REPORT purpose, or the VASTYPE when REPORT is empty. Any failure gives a
 * failure message and an Error key instead.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ConfirmMpay extends UssdActionClassInterface {
	static Logger log = new ConfirmMpay().doLog();

	private Logger doLog() {
		return getLogger("Confirmation");
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		log.info("Json received: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<String, String>();

		try {
			Gson gson = new Gson();
			String mobile, report, amount, vastype, msg;
			Map<String, String> jsonResp = gson.fromJson(jsonReq, Map.class);
			mobile = jsonResp.get("MSISDN").split(Pattern.quote("***"))[0];

			report = jsonResp.containsKey("REPORT") ? jsonResp.get("REPORT") : "";
			amount = jsonResp.containsKey("PROJECTEDINPUT") ? jsonResp.get("PROJECTEDINPUT") : "1.00";
			vastype = jsonResp.containsKey("VASTYPE") ? jsonResp.get("VASTYPE") : "";
			msg = "You are about to make payment of GHS " + amount + " as " + report + "~";

			if (report.isEmpty() && (!vastype.isEmpty())) {
				// substring(1) drops the first character, so "XABC" is shown as "ABC"; an empty
				// VASTYPE never reaches here.
				msg = "You are about to make payment of GHS " + amount + " to " + vastype.substring(1) + "~";
			}
			result.put("TMSG", msg);
			result.put("A|Yes", "Confirm");
			result.put("B|No", "Cancel");
		} catch (Exception e) {
			log.error(e, e);
			result.put("TMSG", "Failed to generate confirmation.");
			result.put("Error", "");
		}

		return result;
	}
}
