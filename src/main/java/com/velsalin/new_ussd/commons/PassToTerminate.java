/*
 * Logs the incoming JSON and answers every request with a map holding one empty key mapped to an
 * empty value, without reading the request.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;

import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PassToTerminate extends UssdActionClassInterface {
	
	static Logger logger = new PassToTerminate().doLog();
	private Logger doLog() { return getLogger("Check Termination"); }

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		logger.info("Json received: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<>();
		
		try {
			result.put("", "");
		}catch(Exception e) {
			logger.error(e, e);
		}
		
		return result;
	}
}
