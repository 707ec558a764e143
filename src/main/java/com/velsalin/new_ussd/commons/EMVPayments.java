/*
 * Starts a payment through a payment link. processUssdRequest reads the session JSON and fills in
 * VASTYPE "DSTV" when the short code or OTHERINFO calls for it, and for DSTV it forces MAINOPTIONS
 * to BILL. It takes AMOUNT or falls back to DUEAMT, fetches a reference through APICall.doRequest,
 * and passes everything to APICall.callPayfluidUSSD. The reply is always a JSON object with error
 * "00", whose msg points the user to an SMS link, asks for a retry, reports a missing amount, or
 * is empty after an exception. processUssdResponse pulls that msg back out.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EMVPayments extends UssdSessionTerminatorInterface {
	
	Logger logger = Logger.getLogger("EMV_Pay");
	
	public String processUssdRequest(String jsonReq) {
		String respMsg = ""; String error = "00";
		logger.info("Json Received from USSDEngine to EMVPay: " + jsonReq);
		try {
			Gson gson = new Gson();
			@SuppressWarnings("unchecked")
			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			
			String mainOptions = map.containsKey("MAINOPTIONS") ? map.get("MAINOPTIONS") : "";
			String shortCode = map.containsKey("SHORTCODE") ? map.get("SHORTCODE") : "";
			String vasType = map.containsKey("VASTYPE") ? map.get("VASTYPE") : "";
			String otherInfo = map.containsKey("OTHERINFO") ? map.get("OTHERINFO") : "";
			if(vasType.isEmpty() && !shortCode.isEmpty()) {
				shortCode = noLastLetter(shortCode);
				
				// This runs only when VASTYPE is empty. Any OTHERINFO containing "bo" in any
				// letter case, such as "Box 12", also selects DSTV.
				if(shortCode.equals("*389*389*801") || otherInfo.toLowerCase().contains("dstv") || otherInfo.toLowerCase().contains("bo")) vasType = "DSTV";
			}
			
			String desAcct = map.containsKey("DESTACCT") ? map.get("DESTACCT") : "";
			String description = vasType + " payment"+"["+desAcct+"]";

			if(!vasType.isEmpty() && vasType.equalsIgnoreCase("DSTV")) {
				mainOptions = "BILL";
			}
			String dueAmt = map.containsKey("DUEAMT") ? map.get("DUEAMT") : "";
			String amount = map.containsKey("AMOUNT") ? map.get("AMOUNT") : "";
			
			// AMOUNT wins when both are given; DUEAMT is used only when AMOUNT is missing or
			// empty.
			if(amount.isEmpty() && !dueAmt.isEmpty()) amount = dueAmt;
			
			String currency = "GHS";
			String email = map.containsKey("EMAIL") ? map.get("EMAIL") : "";
			

			String refURL = "https://pay.ussd-gateway.example/payfluid-ussd/genRef";
			
			// The reference is requested before the amount check, so it is fetched even when the
			// payment will not proceed.
			String reference = APICall.doRequest(refURL);
			// MSISDN is required, and the text before the first "**" is kept, so "233200**x" gives
			// "233200". A missing MSISDN throws, and the reply carries an empty msg.
			String mobileNum = map.get("MSISDN").split(Pattern.quote("**"))[0];
			String name = map.containsKey("NAME") ? map.get("NAME") : "";
			String redirectURL = "https://pay.ussd-gateway.example/payfluid-ussd/redirect?qs=";
			String callbackURL = "https://pay.ussd-gateway.example/payfluid-ussd/callback";
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			
			boolean proceed = false;
			if(amount.isEmpty()) {
				respMsg = "No amount passed. Payment can therefore not proceed.";
				proceed = false;
			}else proceed = true;
			
			// name is padded with '*' to at least 8 characters
			if (name.length() < 8 ) {
		        int charsLeft = 8 - name.length();
		        String padding = "";
		        for (int i=0; i<charsLeft; i++)
		        	padding += "*";
		        name += padding;
		    }
			
			if(proceed) {
				String url = "https://pay.ussd-gateway.example/payfluid-ussd/createPayLink";
				String[] callPFUSSD = APICall.callPayfluidUSSD(url, date, mainOptions, shortCode, vasType, amount, currency, description,
						email, reference, mobileNum, name, desAcct, redirectURL, callbackURL);
                  
				// Index 0 of the returned array is logged as the request, and index 1 is read as
				// the response.
				logger.info("Payfluid USSD Request:: " + callPFUSSD[0]);
				
				String response = callPFUSSD[1];
				
				logger.info("Payfluid USSD Response:: " + response);
                
                // The text check comes before parsing. The parsed "success" value must be a JSON
                // boolean, or the cast throws and respMsg stays empty.
                if(response.contains("success")) {
                	@SuppressWarnings("unchecked")
                	Map<String, Object> resultMap = new Gson().fromJson(response, Map.class);
                	if((Boolean) resultMap.get("success"))
                		respMsg = "Please use paylink sent to you via SMS to complete payment. If you do not receive SMS after 5 minutes please retry.";
                	else
                		respMsg = "Transaction failed. Please retry.";
                }else respMsg = "Transaction failed. Please retry.";
            }
		}catch(Exception e) {
			logger.error(e.getMessage());
		}
		
		return "{\"error\":\"" + error + "\",\"msg\":\"" + respMsg + "\"}";
	}
	
	/**
	 * The caller checks that shortCode is non-empty, which charAt needs.
	 */
	private String noLastLetter(String shortCode) {
		StringBuilder scBuilder = new StringBuilder(shortCode);
		if(scBuilder.charAt(shortCode.length() - 1) == '#') return scBuilder.deleteCharAt(shortCode.length() - 1).toString();
		return shortCode;
	}
	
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
}
