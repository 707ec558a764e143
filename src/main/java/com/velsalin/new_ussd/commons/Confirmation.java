/*
 * Builds the Confirm/Cancel screen shown before a transaction, choosing its wording from
 * SHORTCODE, TRANS_TYPE and VASTYPE. A first branch on the shortcode covers top-ups, vendor
 * payments and bank transfers. A second branch on TRANS_TYPE can then overwrite TMSG for
 * own-account transfers, bundles, QR payments and airtime. A VASTYPE fallback runs only when no
 * trans type is set and nothing was written. Each success writes TMSG plus A|Yes and B|No, each
 * handled failure writes an Error key, and an exception returns whatever was already put.
 */
package com.velsalin.new_ussd.commons;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Confirmation extends UssdActionClassInterface {
	static Logger log = new Confirmation().doLog();

	private Logger doLog() {
		return getLogger("Confirmation");
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonReq) {
		log.info("Json received: " + jsonReq);
		TreeMap<String, String> result = new TreeMap<String, String>();

		try {
			Gson gson = new Gson();
			String mobile, vasType, destAcct, transType, amount, report, projectedInput;
			Map<String, String> jsonResp = gson.fromJson(jsonReq, Map.class);

			mobile = jsonResp.get("MSISDN").split(Pattern.quote("***"))[0];
			transType = jsonResp.containsKey("TRANS_TYPE") ? jsonResp.get("TRANS_TYPE") : "";
			vasType = jsonResp.containsKey("VASTYPE") ? jsonResp.get("VASTYPE") : "";

			amount = jsonResp.containsKey("AMOUNT") ? jsonResp.get("AMOUNT") : "";
			report = jsonResp.containsKey("REPORT") ? jsonResp.get("REPORT") : "";
			projectedInput = jsonResp.containsKey("PROJECTEDINPUT") ? jsonResp.get("PROJECTEDINPUT") : "1";
			destAcct = jsonResp.containsKey("DESTACCT") ? jsonResp.get("DESTACCT") : "";

			String shortCode = jsonResp.containsKey("SHORTCODE") ? jsonResp.get("SHORTCODE") : "";
			String verify = jsonResp.containsKey("VERIFY") ? jsonResp.get("VERIFY") : "";
			// remove the last # char of the shortcode if present
			StringBuilder shortCodeBuild = new StringBuilder(shortCode);
			// Dropping a trailing '#' lets "*422*400#" and "*422*400" compare alike.
			if (!shortCode.isEmpty() && shortCode.charAt(shortCode.length() - 1) == '#') {
				shortCodeBuild.deleteCharAt(shortCode.length() - 1);
				shortCode = shortCodeBuild.toString();
			}
			String msg = "";

			log.info("ShortCode: " + shortCode);
			// check for topup shortcodes
			if (shortCode.equals("*422*422*400") || shortCode.equals("*422*400")) {
				// extract the account number and the customer name from the
				// '#' separated bill details
				String accountParts[] = amount.split("#");
				// AMOUNT holds '#'-separated bill details, and the account is the first numeric
				// part at index 2 or later, or part 0 if none. For "p0#p1#First Last#0012", part 2
				// is not numeric but part 3 is, so the account is 0012 and the greeting uses
				// First.
				int accIndex = 0;
				for (int i = 0; i < accountParts.length; i++)
					if (i > 1 && accountParts[i].matches("-?\\d+(\\.\\d+)?")) {
						accIndex = i;
						break;
					}
				String account = accountParts[accIndex];
				String name = amount.split("#")[2];
				// From here amount is the entered top-up value, not the bill details.
				amount = jsonResp.containsKey("PROJECTEDINPUT") ? jsonResp.get("PROJECTEDINPUT") : "1.00";
				msg = "Hello " + name.split(" ")[0] + ", you are about to topup your " + vasType + " account - "
						+ account + " with GHS " + amount + ".~";
				result.put("TMSG", msg);
				result.put("A|Yes", "Confirm");
				result.put("B|No", "Cancel");
			} else if (!shortCode.equals("*252*252*100") && !shortCode.equals("*252*100")) {
				if (!transType.isEmpty() && transType.toLowerCase().equals("tammc")) {
					log.info("I am here for NIB");
					// For tammc with a VASTYPE other than self, no message is written here.
					if (!vasType.isEmpty() && vasType.toLowerCase().equals("self") && (!transType.isEmpty())
							&& transType.toLowerCase().equals("tammc")) {
						msg = "You are about to transfer GHS " + amount + " to your mobile money wallet - " + mobile
								+ ".~";
						log.info("This is an NIB transfer to Own Wallet Transaction.");
						result.put("TMSG", msg);
						result.put("A|Yes", "Confirm");
						result.put("B|No", "Cancel");
					}
				} else if (!transType.isEmpty() && transType.toLowerCase().equals("tammd")) {
					// Takes part 3 of the '=='-separated ACCT: "a==b==c==1234," gives "1234,",
					// then "1234" after clearLastComma; fewer parts throw into the catch.
					String account = jsonResp.containsKey("ACCT") ? jsonResp.get("ACCT").split("==")[3] : "";
					account = clearLastComma(account);
					msg = "You are about to transfer GHS " + amount + " to " + account + ".~";
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				} else if (!transType.isEmpty() && transType.toLowerCase().equals("tam")) {
					String accountToDebit = jsonResp.containsKey("WHOAREU") ? jsonResp.get("WHOAREU").split("==")[3] : "";
					accountToDebit = clearLastComma(accountToDebit);
					msg = "You are about to transfer GHS " + amount + " from your NIB Acc: " + accountToDebit
							+ " to Acc No: " + destAcct + ".~";
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				}
			} else {
				// vendor payment shortcodes
				String amountParts[] = amount.split("#");
				// The vendor is part 2 of AMOUNT up to its first '-', and the amount shown is
				// PROJECTEDINPUT, defaulting to "1".
				String vendor = amountParts[2].split("-")[0];
				msg = "You are about to make payment of GHS " + projectedInput + " for " + report + " at " + vendor + ".~";
				result.put("TMSG", msg);
				result.put("A|Yes", "Confirm");
				result.put("B|No", "Cancel");
			}

			// This chain runs after the shortcode branch, and a matching case replaces its TMSG.
			if (!transType.isEmpty() && transType.toLowerCase().equals("005")) {
				String opt = jsonResp.containsKey("MM_NETWORK") ? jsonResp.get("MM_NETWORK") : "";
				if (!opt.isEmpty() && opt.toUpperCase().equals("SELF")) {
					// The debit account comes from WHOAREU and the credit account from CUSTACCS,
					// each part 3 of a '=='-separated value.
					String debitAcc = jsonResp.containsKey("WHOAREU") ? jsonResp.get("WHOAREU").split("==")[3] : "";
					String creditAcc = jsonResp.containsKey("CUSTACCS") ? jsonResp.get("CUSTACCS").split("==")[3] : "";
					debitAcc = clearLastComma(debitAcc);
					creditAcc = clearLastComma(creditAcc);
					msg = "You are about to transfer GHS " + amount + " from " + debitAcc + " to " + creditAcc + ".~";
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				}
			} else if (!transType.isEmpty() && transType.toLowerCase().equals("bundle")) {
				boolean errorFound = false;

				if (!vasType.isEmpty()) {
					// SURF takes the amount after the first ':' of VERIFYDATA, keeping AMOUNT when
					// VERIFYDATA is empty. Other types keep AMOUNT up to its first '|', so
					// "5.00|x" becomes "5.00".
					if (vasType.toUpperCase().equals("SURF")) {
						String verifData = jsonResp.containsKey("VERIFYDATA") ? jsonResp.get("VERIFYDATA") : "";
						if (!verifData.isEmpty())
							amount = verifData.split(":")[1];
					} else {
						amount = !amount.isEmpty() ? amount.split("\\|")[0] : "";
					}
					msg = "You are about to purchase " + vasType + " bundle of GHS " + amount + " for " + destAcct
							+ "~";

				} else
					errorFound = true;

				if (!errorFound) {
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				} else {
					result.put("TMSG", "Transaction Failed. Please try again.");
					result.put("Error", "");
				}
			} else if (!transType.isEmpty() && transType.toLowerCase().equals("ghqre")) {
				boolean errorFound = false;
				// VERIFY is read as 'merchant#amount', and its amount is used only when AMOUNT is
				// empty; a VERIFY without a second part then throws into the catch.
				String merchantName = verify.split("#")[0];
				if (amount.isEmpty()) {
					amount = verify.split("#")[1];
				}
				msg = "You are about to make payment of GHS " + amount + " to " + merchantName + "~";

				if (!errorFound) {
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				} else {
					result.put("TMSG", "Transaction Failed. Please try again.");
					result.put("Error", "");
				}
			} else if (!transType.isEmpty()) {
				// Any other non-empty trans type lands here; outside the VL case, it re-puts the
				// msg the shortcode branch built, which may be empty.
				boolean errorFound = false;

				if (transType.equals("BUNDLE")) {
					vasType = jsonResp.containsKey("VASTYPE") ? jsonResp.get("VASTYPE") : "";
					if (!vasType.isEmpty()) {
						amount = !amount.isEmpty() ? amount.split("\\|")[0] : "";
						msg = "You are about to purchase " + vasType + " bundle of GHS " + amount + " for " + destAcct
								+ "~";

					} else
						errorFound = true;
				} else if (transType.equals("VL")) {
					String vtuOption = jsonResp.containsKey("VTUOPTION") ? jsonResp.get("VTUOPTION") : "";
					amount = jsonResp.containsKey("AMOUNT") ? jsonResp.get("AMOUNT") : "";

					// Airtime is confirmed only for SELF in any case; any other VTUOPTION gives
					// the failure message.
					if ((!vtuOption.isEmpty()) && (vtuOption.equalsIgnoreCase("SELF"))) {
						msg = "You are about to purchase GHS " + amount + " worth of airtime for yourself("
								+ mobile + ")~";
					} else
						errorFound = true;
				}

				if (!errorFound) {
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				} else {
					result.put("TMSG", "Transaction Failed. Please try again.");
					result.put("Error", "");
				}
			} else if (msg.isEmpty()) {
				vasType = jsonResp.containsKey("VASTYPE") ? jsonResp.get("VASTYPE") : "";
				log.info("VASTYPE:: " + vasType);

				if (!vasType.isEmpty() && (vasType.equals("6SHP"))) {
					String purpose = jsonResp.containsKey("REPORT") ? jsonResp.get("REPORT") : "";
					amount = jsonResp.containsKey("PROJECTEDINPUT") ? jsonResp.get("PROJECTEDINPUT") : "1.00";
					// The hospital is the AMOUNT text before its first '#'.
					String hospital = jsonResp.containsKey("AMOUNT") ? jsonResp.get("AMOUNT").split("#")[0] : "";
					msg = "You are about to make a payment of GHS " + amount + " for " + purpose + " to " + hospital
							+ ".~";
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				} else if (!vasType.isEmpty() && (vasType.equals("6TREE"))) {
					String billNumber = jsonResp.containsKey("DESTACCT") ? jsonResp.get("DESTACCT") : "";
					amount = jsonResp.containsKey("AMOUNT") ? jsonResp.get("AMOUNT") : "";
					msg = "You are about to make a payment of GHS " + amount + " for Bill Number: " + billNumber
							+ ".~";
					result.put("TMSG", msg);
					result.put("A|Yes", "Confirm");
					result.put("B|No", "Cancel");
				} else {
					result.put("TMSG", "No transaction type selected");
					result.put("Error", "");
				}
			}
		} catch (Exception e) {
			log.error(e, e);
		}

		return result;
	}

	/**
	 * Removes one trailing comma only: "1234," becomes "1234", "1234,," becomes "1234,", and an
	 * empty string is returned unchanged.
	 */
	String clearLastComma(String acc) {
		StringBuilder accBuilder = new StringBuilder(acc);
		if (accBuilder.length() > 0 && accBuilder.charAt(accBuilder.length() - 1) == ',') {
			accBuilder = accBuilder.deleteCharAt(accBuilder.length() - 1);
			acc = accBuilder.toString();
		}
		return acc;
	}
}
