/*
 * Checks a requested loan amount against a limit. Without LOANAMT it shows a fixed 5000 limit and
 * asks for an amount. Otherwise the limit is the first '|' field of LOANAMT2 when present, else of
 * LOANAMT, and PROJECTEDINPUT (default "1.00") must not exceed it. Either way, the limit becomes
 * the single option key. A parse failure leaves the map empty.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LoanAmount extends UssdActionClassInterface {
	
	static Logger logger = new LoanAmount().doLog();
	private Logger doLog() { return getLogger("Loan Amount - Sinapi"); }

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		logger.info("Json received: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<>();
		
		try {
			Gson gson = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			
			// MSISDN is required; only the text before the first "***" is kept.
			String mobile = map.get("MSISDN").split(Pattern.quote("***"))[0];
			String loanAmt = map.containsKey("LOANAMT") ? map.get("LOANAMT").split("\\|")[0] : "";
			String loanAmt2 = map.containsKey("LOANAMT2") ? map.get("LOANAMT2").split("\\|")[0] : "";
			String projInput = map.containsKey("PROJECTEDINPUT") ? map.get("PROJECTEDINPUT") : "1.00";
			
			double loanLimit = 0;
			
			if(loanAmt.isEmpty()) {
				loanLimit = 5_000.00;
				// loanLimit is a double, so the text reads "GHs 5000.0".
				result.put("TMSG", "Loan Limit: GHs " + loanLimit + "~~Enter Loan Request Amount");
				result.put(loanLimit + "", "");
			}else {
				loanAmt = loanAmt2.isEmpty() ? loanAmt : loanAmt2;
				
				// With limit "300|x", input "250" proceeds and "350" asks again. Non-numeric text
				// throws NumberFormatException, which leaves the map empty.
				if(Double.parseDouble(projInput) <= Double.parseDouble(loanAmt)) {
					logger.info("Time to proceed");
					result.put(loanAmt, "");
				}else {
					result.put("TMSG", "Loan Limit: GHs " + loanAmt + "~~Invalid Entry. Re-Enter Loan Request Amount");
					result.put(loanAmt, "");
				}
			}
			
		}catch(Exception e) {
			logger.error(e, e);
		}
		
		return result;
	}
	

}
