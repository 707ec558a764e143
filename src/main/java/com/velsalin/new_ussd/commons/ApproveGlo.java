/*
 * Handles the approval of a '|'-separated TRANSACTION value, shaped like the YES/NO keys AuthTranx
 * builds. processUssdRequest schedules a one-shot call to APICall.approveGloTrans six seconds
 * later on its own Timer thread, unless PROJECTEDINPUT contains NOUSERACTION. It returns a JSON
 * string whose msg asks the user to wait for the prompt, and processUssdResponse reads msg back
 * out.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ApproveGlo extends UssdSessionTerminatorInterface {
	/**
	 * Built once at class load from a throwaway instance, because doLog is an instance method.
	 */
	static Logger log = new ApproveGlo().doLog();

	private Logger doLog() {
		return getLogger("NEW_GLO");
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String respMsg = "", error = "00";
		log.info("Json Received from USSDEngine to NEW_GLO: " + jsonReq);
		try {
			Gson gson = new Gson();
			Map<String, String> jsonResp = gson.fromJson(jsonReq, Map.class);

			String provider = jsonResp.containsKey("PROVIDER") ? jsonResp.get("PROVIDER") : "";
			String title, projectedInput = jsonResp.containsKey("PROJECTEDINPUT") ? jsonResp.get("PROJECTEDINPUT") : "";

			if (jsonResp.containsKey("TRANSACTION")) {
				String code = jsonResp.get("TRANSACTION"), codeParts[] = jsonResp.get("TRANSACTION").split("\\|");
				// Part 3 is the approval value, YES or NO for keys like 'A|reference|phone|YES';
				// fewer than four parts throws here, before anything is scheduled.
				String approval = codeParts[3];
				title = "";

				// Same as !projectedInput.contains("NOUSERACTION"): empty input schedules the
				// call, and input containing that text skips it.
				if ((projectedInput.isEmpty()) || ((!projectedInput.isEmpty()) && (!projectedInput.contains("NOUSERACTION")))) {
					// authorize the transaction after a short delay
					Timer t = new Timer();
					TimerTask tt = new TimerTask() {
						public void run() {
							APICall.approveGloTrans("http://203.0.113.19:3030/MomoDebitAuthentication/api/momoDebit/authorize",
									codeParts[2], codeParts[1], approval);
							// Cancelling after the single run lets the non-daemon Timer thread
							// end.
							t.cancel();
						}
					};
					t.schedule(tt, 6000);
				}
				if (provider.contains("MTN")) {
					respMsg = "Please Press Ok and Wait For Authorization Prompt~If prompt delays:~"
							+ "- Dial *170#~- Select My wallet~- Select Approvals~- Enter Pin~- Select the trnx";
				} else {
					respMsg = "Please wait for authorization prompt.";
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		// error stays 00; msg is empty when TRANSACTION is absent or parsing fails.
		return "{\"error\":\"" + error + "\",\"msg\":\"" + respMsg + "\"}";
	}

	@Override
	public String processUssdResponse(String context, String processedOutput) {
		String msg = "";
		try {
			Gson gson = new Gson();
			Map<String, String> jsonResp = gson.fromJson(processedOutput, Map.class);
			msg = jsonResp.get("msg");
		} catch (Exception e) {
		}
		return msg;
	}
}
