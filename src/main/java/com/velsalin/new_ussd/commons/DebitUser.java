/*
 * Runs the final debit step of a USSD session. processUssdRequest reads the session JSON. For
 * short code *389*654, with or without a trailing '#', it schedules postJson on a background timer
 * and at once returns a JSON reply telling the user to wait for an authorization prompt. postJson
 * rebuilds the request body according to the short code, adding MAINOPTIONS, VASTYPE, AMOUNT or
 * DESTACCT, and fills an empty bill AMOUNT. It then POSTs the lowercased JSON to the endpoint
 * given through APICall.routed. processUssdResponse reads the "msg" field back out of the reply
 * that processUssdRequest built.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class DebitUser extends UssdSessionTerminatorInterface {
	
	/**
	 * Built once at class load through a throwaway instance, so every instance shares the
	 * "DEBIT_USER" logger.
	 */
	static Logger logger = new DebitUser().doLog();
	private Logger doLog() { return getLogger("DEBIT_USER"); }
	
	/**
	 * Returns an empty string for any other short code and on any parse error; otherwise a JSON
	 * object with error "00" and a msg.
	 */
	public String processUssdRequest(String jsonReq) {
		String respMsg = ""; String error = "00";
		logger.info("Json Received from USSDEngine to DEBIT_USER: " + jsonReq);
		try {
			Gson gson = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			
			// A missing key becomes "", so the isEmpty check needs no null guard. A non-string
			// value throws ClassCastException here, which lands in the catch and gives an empty
			// reply.
			String shortCode = map.containsKey("SHORTCODE") ? map.get("SHORTCODE") : "";
			String mmnoCode = map.containsKey("MMNOCODE") ? map.get("MMNOCODE") : "";
			if(!shortCode.isEmpty()) {
				// Strips one trailing '#', so "*389*654#" and "*389*654" both match the check
				// below.
				shortCode = noLastLetter(shortCode);
				
				if(shortCode.equals("*389*654")) {
					logger.info("Hello. I come to you from BHJCR");
					// debit request is posted after a short delay so the session can be answered first
					Timer timer = new Timer();
					// The task runs once on the timer's own thread, and cancelling the timer
					// inside run ends that thread after the single post. The result of postJson is
					// only logged, never returned to the session.
					TimerTask action = new TimerTask() {
		                public void run() {
		                	postJson(jsonReq,"http://172.16.30.19:5601/justpay/pay");
		                    timer.cancel();
		                }
		            };
		            // The delay is 6000 milliseconds, so this method returns its reply long before
		            // the post fires and the user never sees the payment outcome in this session.
		            timer.schedule(action, 6000);
		            String mtnMsg = "Please Press Ok and Wait For Authorization Prompt~If prompt delays:~- Dial *170#~- Select My wallet~- Select Approvals~- Enter Pin~- Select the trnx";
		            // MMNOCODE "686" gets the longer instruction text with '~' separators; any
		            // other code, including an empty one, gets the short wait message.
		            if(mmnoCode.equalsIgnoreCase("686"))
		            	respMsg = "{\"error\":\""+error+"\",\"msg\":\""+mtnMsg+"\"}";
		            else
		            	respMsg = "{\"error\":\""+error+"\",\"msg\":\"Please Wait For Authorization Prompt\"}";
				}
			}
		}catch(Exception e) {
			// Only the message is logged, and respMsg stays "", so the engine receives an empty
			// reply.
			logger.error(e.getMessage());
		}
		
		return respMsg;
	}
	
	/**
	 * Gives null when the JSON has no "msg" key. It gives "" when ussdResponse is not parseable
	 * JSON, or when it is empty: Gson then returns null and the NullPointerException is swallowed.
	 */
	public String processUssdResponse(String ussdRequest, String ussdResponse) {
		String msg = "";
		try {
			Gson gson = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, String> map = gson.fromJson(ussdResponse, Map.class);
			msg = map.get("msg");
		}catch(Exception e) {
			
		}
		
		return msg;
	}
	
	/**
	 * Builds the replacement text for replaceAll: the AMOUNT key followed by the amount as a JSON
	 * string, so amount 25 gives "AMOUNT":"25", and a null amount gives "AMOUNT":null.
	 * quoteReplacement escapes '$' and '\' so they are not read as group references.
	 */
	private static String amountReplacement(String amount) {
		return Matcher.quoteReplacement("\"AMOUNT\":" + new Gson().toJson(amount));
	}
	
	/**
	 * Needs a non-empty string, because an empty one makes charAt throw
	 * StringIndexOutOfBoundsException; both callers check isEmpty first.
	 */
	private String noLastLetter(String shortCode) {
		StringBuilder scBuilder = new StringBuilder(shortCode);
		if(scBuilder.charAt(shortCode.length() - 1) == '#') return scBuilder.deleteCharAt(shortCode.length() - 1).toString();
		return shortCode;
	}
	
	/**
	 * On HTTP 200 it returns the response body. For any other status it returns an empty string.
	 * After an exception it returns whatever resp holds, followed by the exception's text.
	 */
	public String postJson(String json, String URL) {
		HttpURLConnection conn = null;
		String resp = "";
		String jsonData = "", preparedJson = "";
		try {
			Gson g = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, Object> mp = g.fromJson(json, Map.class);
			// Both keys must be present. A missing one throws NullPointerException, which the
			// catch handles, and nothing is posted.
			String shortCode = mp.get("SHORTCODE").toString();
			String mmnoCode = mp.get("MMNOCODE").toString();
			
	    	// Each branch reparses the original json and adds fields; addProperty overwrites any
	    	// existing key of the same name.
	    	if(shortCode.equalsIgnoreCase("*389*5#") || shortCode.equalsIgnoreCase("*389*8#") || shortCode.equalsIgnoreCase("*389*40#")) {
	    		JsonElement jelement = new JsonParser().parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				jobject.addProperty("MAINOPTIONS", "BILL");

				Gson gson = new Gson();
		        jsonData = gson.toJson(jelement);
	    	}else if(shortCode.equalsIgnoreCase("*389*7#")) {
				String verifyData = mp.get("VERIFYDATA").toString();
				
				JsonElement jelement = new JsonParser().parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				jobject.addProperty("MAINOPTIONS", "BILL");
				jobject.addProperty("VASTYPE", "BOLT");
				
				// VERIFYDATA must contain ':' and the amount is its second field, so "ref:20"
				// gives AMOUNT "20". Without a ':', the index access throws and nothing is posted.
				String amount = verifyData.split(":")[1];
	            jobject.addProperty("AMOUNT", amount);

				Gson gson = new Gson();
		        jsonData = gson.toJson(jelement);
			}else if(shortCode.equalsIgnoreCase("*389*24#")) {
				String verifyData = mp.get("VERIFYDATA").toString();
				String destAcct = mp.get("DESTACCT").toString();
				
				JsonElement jelement = new JsonParser().parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				jobject.addProperty("MAINOPTIONS", "BILL");
				
				// VERIFYDATA holds "offerId:amount"
				String offerId = verifyData.split(":")[0];
	            // For example, DESTACCT "A1" and VERIFYDATA "77:15" give DESTACCT "A1|77" and
	            // AMOUNT "15".
	            jobject.addProperty("DESTACCT", String.format("%s|%s", destAcct, offerId));
				
				String amount = verifyData.split(":")[1];
	            jobject.addProperty("AMOUNT", amount);
	            
				Gson gson = new Gson();
		        jsonData = gson.toJson(jelement);
			} else if(shortCode.equalsIgnoreCase("*543#")) {
	            logger.info("doing glo topup");
	            System.out.println("doing glo topup");
				JsonElement jelement = new JsonParser().parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				jobject.addProperty("MAINOPTIONS", "AIRTIME");
	            jobject.addProperty("VASTYPE", "GLO");

	            Gson gson = new Gson();
	            jsonData = gson.toJson(jelement);
	        }
			else if(shortCode.equalsIgnoreCase("*389*654") || shortCode.equalsIgnoreCase("*389*654#")) {
	            logger.info("Setting up BHJCR");
	            JsonElement jelement = new JsonParser().parse(json);
	            JsonObject jobject = jelement.getAsJsonObject();
	            jobject.addProperty("MAINOPTIONS", "BILL");

	            Gson gson = new Gson();
	            jsonData = gson.toJson(jelement);
	        }
	    	else {

				// Other short codes are forwarded unchanged, so the request itself must already
				// carry MAINOPTIONS, VASTYPE and AMOUNT.
				jsonData = json;
				logger.info("jsonData:: " + jsonData + "\njson:: " + json);
			}
			
			Gson gsn = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, Object> mpg = gsn.fromJson(jsonData, Map.class);
			String mainOptions = mpg.get("MAINOPTIONS").toString();
            logger.info("MainOptions:: " + mainOptions);
			String biller = mpg.get("VASTYPE").toString();
            logger.info("biller:: " + biller);
			String amount = mpg.get("AMOUNT").toString();
            logger.info("amount:: " + amount);

			if(mainOptions.equalsIgnoreCase("TRANSFER")) {
	        	if(!biller.equalsIgnoreCase("686") && !biller.equalsIgnoreCase("844") && !biller.equalsIgnoreCase("863") && !biller.equalsIgnoreCase("")  && !biller.isEmpty()) {
	        		if(amount == null) {
	        			String projectedAmount = mpg.get("PROJECTEDINPUT").toString();
	        			if(projectedAmount == null || projectedAmount.trim().equals("") ) {
	        				amount = "1";
	        			}else amount = projectedAmount;
	        		}
	        		preparedJson = jsonData.replaceAll("\"\":\"\"", amountReplacement(amount));
	        	}else preparedJson = jsonData;
	        }else if(mainOptions.equalsIgnoreCase("BILL")) {
	        	// A blank BILL amount is replaced by PROJECTEDINPUT, or by "1" when that is absent
	        	// or blank. For example, AMOUNT "" with PROJECTEDINPUT "40" puts "AMOUNT":"40" in
	        	// the body.
	        	if(amount != null && amount.trim().equals("") ) {
        			String projectedAmount = mpg.containsKey("PROJECTEDINPUT") ? mpg.get("PROJECTEDINPUT").toString() : null;
        			if(projectedAmount == null || projectedAmount.trim().equals("") ) {
        				amount = "1";
        			}else amount = projectedAmount;
        		}
	        	// The pattern matches only the compact text "AMOUNT":"" with no spaces, which is
	        	// what Gson emits when it reserializes above.
	        	preparedJson = jsonData.replaceAll("\"AMOUNT\":\"\"", amountReplacement(amount));
	        }else preparedJson = jsonData;


			logger.info("Json prep for request: " + preparedJson);
			URL url = new URL(APICall.routed(URL));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Accept", "application/json");
			// The length is counted over the same lowercased text written below. The whole body,
			// keys included, is sent in lower case, so AMOUNT arrives as "amount".
			conn.setRequestProperty("Content-Length", Integer.toString(preparedJson.toLowerCase().getBytes().length));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(true);
			// try-with-resources closes the stream once the body is written, before the response
			// code is requested.
			try(DataOutputStream output = new DataOutputStream(conn.getOutputStream())) {
				output.writeBytes(preparedJson.toLowerCase());
				output.flush();
			}
			
	
			StringBuilder sb = new StringBuilder();
			// getResponseCode blocks until the status line arrives.
			int responseCode = conn.getResponseCode();
			logger.info("Response Code:: " + responseCode);
			resp += responseCode + ":";
			if (responseCode == 200) {
				// Success
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
				// readLine strips line terminators, so the body lines are joined with no
				// separator.
				while ((resp = reader.readLine()) != null) {
					sb.append(resp);
				}
				
				reader.close();
			} else {
				resp += sb;
			}
						
			logger.info("Response: " + sb.toString());
			return sb.toString();
		}catch(Exception ex) {
			resp += ex;
			logger.info("Error:: " + ex.getMessage());
		}finally {
			// Runs on every path, and any error from disconnect is ignored.
			try {if(conn != null) conn.disconnect();}catch(Exception e) {}
			
		}
		// Reached only after an exception, because the try block returns on every normal path.
		logger.info("Prepared response after call: " + resp);
		return resp;
	}
}
