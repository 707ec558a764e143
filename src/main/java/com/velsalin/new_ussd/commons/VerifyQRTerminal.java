/*
 * Looks up a scanned terminal for a USSD session and turns the answer into a confirmation screen.
 * processIntermediateAction reads REFERENCE, TERMINAL and TRANS_TYPE from the request JSON and
 * passes them to APICall.callLiveVasgate. It splits the '#'-separated reply into merchant, amount
 * and terminal, and returns a TreeMap holding one option key plus the TMSG text. Any exception is
 * logged and leaves the map empty.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class VerifyQRTerminal extends UssdActionClassInterface{
	/**
	 * An instance is created at class load only to call doLog, which asks the inherited getLogger
	 * for the named logger.
	 */
	static Logger log = new VerifyQRTerminal().doLog();
	private Logger doLog() {
		return getLogger("GhQR");
	}//..end of doLog()..
	
	public TreeMap<String, String> processIntermediateAction(String jsonReq){
		log.info("Json received: "+jsonReq);
		TreeMap<String, String> result = new TreeMap<String, String>();
		try{
			//Parse json to map and get the useful fields
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			// A missing MSISDN makes split throw, which the catch turns into an empty result.
			String mobile = params.get("MSISDN").split(Pattern.quote("***"))[0];
			
			String reference = params.containsKey("REFERENCE")?params.get("REFERENCE"):"";
			String terminalID = params.containsKey("TERMINAL")?params.get("TERMINAL"):"";
			String transType = params.containsKey("TRANS_TYPE")?params.get("TRANS_TYPE"):"";
			String mmnoCode = params.containsKey("MMNOCODE")?params.get("MMNOCODE"):"";
			
			String alias = "";
			if(!transType.isEmpty()){
				alias = transType;
			}else{
				// With no TRANS_TYPE the fixed GHQRE alias is used; TRANS_TYPE also raises the
				// flow number below.
				alias = "GHQRE";
			}//..end if..
			
			String[] callProps = APICall.callLiveVasgate("", alias, terminalID, "", reference);
			String response = callProps[1];
			log.info("Call to Vasgate:: "+callProps[0]);
			log.info("Response from Vasgate:: "+response);
			boolean card = true;
			
			if((response != null) && (!response.isEmpty())){
				// The reply needs at least three '#' parts and a numeric amount; otherwise the
				// exception is caught and nothing is returned.
				String[] infoParts = response.split("#");
				String merchant = infoParts[0];
				String amount = infoParts[1];
				terminalID = infoParts[2];
				int flowID = 4;
				if(!transType.isEmpty()){
					flowID++;
				}//..end if..
				
				String outputStr = "Merchant Details:~"+merchant+" - "+terminalID;
				if(Double.parseDouble(amount) > 0){
					outputStr += "~Amount: GHs "+amount;
					// Example: reply "Shop#12.50#T01" with no TRANS_TYPE gives key
					// "T01|12.50|_FIDJ_4" and TMSG "Merchant Details:~Shop - T01~Amount: GHs
					// 12.50~~Enter 1 to proceed.".
					result.put(terminalID+"|"+amount+"|_FIDJ_"+flowID, "");
					if(!card){
						result.put(terminalID+"|"+amount+"|"+reference, "");
					}//..end if..
				}else{
					// For a zero or negative amount, card is true, so the key is just the terminal
					// and two pipes, e.g. "T01||".
					if(!card){
						//If card is not included as payment option
						result.put(terminalID+"||_FIDJ_"+flowID, "");
					}else{
						//If card is included as payment option
						result.put(terminalID+"||", "");
					}//..end if..
				}//..end if..
				outputStr += "~~Enter 1 to proceed.";
				result.put("TMSG", outputStr);
			}//..end if..
		}catch(Exception e){
			log.error(e, e);
		}//..end try..
		
		return result;
	}//..end of processIntermediateAction..
}
