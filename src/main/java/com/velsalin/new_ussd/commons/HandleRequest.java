/*
 * Picks the next step from the USER history, whose last '|'-separated value is the current
 * request. A current request of "TALKDOC" or "BP" becomes the only key, with an empty label.
 * Anything else, or a missing USER, returns a TMSG with an explanatory message plus an empty ""
 * entry. A parse error returns an empty map.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class HandleRequest extends UssdActionClassInterface {
	
	static Logger logger = new HandleRequest().doLog();
	private Logger doLog() { return getLogger("PROCESS_REQUEST"); }

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		logger.info("Json received:: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<>();
		String message = "No request received for processing. Terminating Session.";
		boolean variableAppended = false;
		try {
			Gson gson = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			String service = map.containsKey("SERVICE") ? map.get("SERVICE") : "";
			String userRequest = map.containsKey("USER") ? map.get("USER") : "";
			
			if(!userRequest.isEmpty()) {
				// the last '|'-separated entry is the current request
				String[] requests = userRequest.split("\\|");
				// For example, "MAIN|BP" gives "BP". split drops trailing empty strings, so
				// "MAIN|BP|" also gives "BP", while "|" gives an empty array, and the index error
				// is caught, returning an empty map.
				String curRequest = requests[requests.length - 1];
				
				if(curRequest.equals("TALKDOC") || curRequest.equals("BP")  ) {
					result.put(curRequest, "");
					variableAppended = true;
				}else message = "Current request is:: " + curRequest;
			}
			
			if(!variableAppended) {
				result.put("TMSG", message);
				result.put("", "");
			}
		}catch(Exception e) {
			logger.error(e, e);
		}
		
		return result;
	}
}
