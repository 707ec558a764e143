/*
 * Ends a USSD session: processUssdRequest reads the engine's JSON and returns a fixed thank-you
 * message wrapped as {"error","msg"} JSON, and processUssdResponse pulls "msg" back out of that
 * output for display.
 */
package com.velsalin.new_ussd.commons.terminator;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HMI extends UssdSessionTerminatorInterface {

	static Logger logger = new HMI().doLog();
	
    private Logger doLog() {
        return getLogger("HMI");
    }

	@Override
	public String processUssdRequest(String req) {
        String respMsg = "", error = "00";
		logger.info("Json Received from USSDEngine to Terminate: " + req);
		try {
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(req, Map.class);
			// Pattern.quote makes "***" a literal separator, since * is a regex metacharacter;
			// "12345***x" gives "12345".
			String mobile = map.get("MSISDN").split(Pattern.quote("***"))[0];
            respMsg = "Thank you for attempting to create an account. See you soon.";

		} catch (Exception e) {
			logger.error(e,e);
		}
		// If parsing fails, respMsg stays empty, so the reply is {"error":"00","msg":""}.
		return "{\"error\":\"" + error + "\",\"msg\":\"" + respMsg + "\"}";
	}

	@Override
	public String processUssdResponse(String req, String processedOutput) {
        String response = "";
        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(processedOutput, Map.class);
            response = map.get("msg");
        } catch (Exception e) {
        }
        return response;

	}

}
