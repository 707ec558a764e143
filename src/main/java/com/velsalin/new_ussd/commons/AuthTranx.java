/*
 * Builds the menu for authorizing pending purchases. With no TRANSACTION value, or on a NEXT
 * paging choice, it fetches the phone's pending transactions as a JSON array through
 * APICall.callGloApprovalTrans. It lists as many as fit one screen and adds a See More option
 * keyed with the index to resume from. Choosing a listed entry instead yields a YES/NO
 * confirmation whose keys carry the reference and phone. Results are a TreeMap of option key to
 * label, plus TMSG for the heading.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AuthTranx extends UssdActionClassInterface {
	static Logger log = new AuthTranx().doLog();

	private Logger doLog() {
		return getLogger("NEW_GLO");
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		log.info("Json received: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<String, String>();

		try {
			String mobile, title, url, response;
			int nextIndex = 0;
			boolean showTransList = false;

			Gson gson = new Gson();
			Map<String, String> jsonResp = gson.fromJson(jsonReq, Map.class);
			// Extra data may follow a literal "***" in MSISDN, so only the part before it is used
			// as the phone.
			mobile = jsonResp.get("MSISDN").split(Pattern.quote("***"))[0];
			title = "";

			if (jsonResp.containsKey("TRANSACTION")) {
				String amount, mmno, reference, vastype, code = jsonResp.get("TRANSACTION"), codeParts[] = jsonResp
						.get("TRANSACTION").split("\\|");
				// Paging keys look like 'Z|<startIndex>|NEXT…', and list keys like
				// 'A|reference|phone|amount|vastype', so part 2 tells them apart.
				if (codeParts[2].equals("NEXT")) {
					nextIndex = Integer.parseInt(codeParts[1]);
					showTransList = true;
				} else {
					amount = codeParts[3];
					mmno = codeParts[2];
					reference = codeParts[1];
					vastype = codeParts[4];
					title = "Are you sure you want to authorize the purchase of GHS " + amount + " of " + vastype + "~";

					String transID = reference + "|" + mobile;
					// The A and Z prefixes sort YES ahead of NO in the TreeMap.
					result.put("A|" + transID + "|YES", "YES");
					result.put("Z|" + transID + "|NO", "NO");
					result.put("TMSG", title);
				}
			} else {
				showTransList = true;
			}

			if (showTransList) {
				url = "http://203.0.113.19:3030/MomoDebitAuthentication/api/momoDebit/retrieve?phone=" + mobile;
				log.info("About to call Kwame with: " + url);

				response = APICall.callGloApprovalTrans(url);

				JsonParser jsonParser = new JsonParser();
				JsonArray jsonArray = jsonParser.parse(response).getAsJsonArray();
				int arraySize = jsonArray.size(), charLimit = 136;

				title = "Please select a transaction to Authorize~";
				String nextMsg = "See More Transactions";
				int charsTaken = title.length() + (nextMsg.length() + 3);
				// The 136-character budget loses the title (41) and the more option plus 3 (24),
				// leaving 71 for entries.
				charLimit -= charsTaken;

				if (arraySize > 0) {
					// A start index equal to the array size lists nothing and shows only the
					// heading.
					if (nextIndex != arraySize) {
						nextIndex = listTransactions(result, jsonArray, nextIndex, charLimit);
						// Leftover entries get the Z-prefixed option, which sorts after the A–J
						// entries and carries the index to resume from.
						if (nextIndex < arraySize)
							result.put("Z|" + nextIndex + "|NEXT" + "_FIDJ_1", nextMsg);
					}
					result.put("TMSG", title);
				} else {
					result.put("TMSG", "No Transaction found.");
					result.put("", "");
				}
			}

		} catch (Exception e) {
			log.error(e, e);
		}

		return result;
	}

	/**
	 * Adds entries from nextIndex under prefixes A, B, C… while each display text plus 3 stays
	 * strictly below the remaining budget. It returns the index of the first entry not added, or
	 * the input index when none fit. With 71 left and 'DATA - GHS 5.00' (15 chars, cost 18) each
	 * time, the budget goes 71→53→35→17; 17 > 18 fails, so three are listed.
	 */
	public static int listTransactions(TreeMap<String, String> result, JsonArray jsonArray, int nextIndex,
			int charLimit) {
		String prefixes[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
		String amount, vastype, reference, mobile;
		int count = 0;
		String codePrefix = prefixes[count] + "|";

		for (int i = nextIndex; i < jsonArray.size(); i++) {
			// Each object needs amount, vastype, reference and phone; a missing field throws, and
			// the caller's catch returns what was put so far.
			JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
			amount = jsonObject.get("amount").getAsString();
			vastype = jsonObject.get("vastype").getAsString();
			reference = jsonObject.get("reference").getAsString();
			mobile = jsonObject.get("phone").getAsString();

			String code, displayStr = vastype + " - GHS " + amount;

			codePrefix = prefixes[count] + "|";
			code = codePrefix + reference + "|" + mobile + "|" + amount + "|" + vastype;
			// stop once the next entry no longer fits in the remaining screen space
			if (charLimit > (displayStr.length() + 3)) {
				result.put(code, displayStr);
				charLimit -= (displayStr.length() + 3);
				count++;
				nextIndex = i + 1;
			} else {
				break;
			}
		}
		log.info("\n");
		return nextIndex;
	}
}
