/*
 * Builds a yes/no prompt asking the user to pay an initial deposit before an account is created.
 * The deposit is 1000 when PRODUCT is exactly "HIP" and 1 otherwise, including when PRODUCT is
 * missing. The same amount appears in the prompt text and in the YES option key. A parse error
 * returns an empty map.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DepositCheck extends UssdActionClassInterface {
	
	static Logger logger = new DepositCheck().doLog();
	private Logger doLog() { return getLogger("DEPOSIT_CHECK"); }

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		logger.info("Json received:: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<>();
		try {
			Gson gson = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			String product = map.containsKey("PRODUCT") ? map.get("PRODUCT") : "";

			int amount = 1; //default initial deposit
			amount = product.equals("HIP") ? 1000 : 1;
			
			String title = "An initial deposit of GHS " + amount + ".00 is required to create this account. "
					+ "Will you like to proceed to make this payment?~";
			String flowID = "";
			result.put("TMSG", title);
			logger.info("FlowID:: " + flowID);
			// For product "HIP", the key is "A|YES|1000|_FIDJ_20".
			result.put("A|YES|" + amount + "|_FIDJ_20", "Yes");
			result.put("B|NO", "No");
		}catch(Exception e) {
			logger.error(e, e);
		}
		
		return result;
	}	

}
