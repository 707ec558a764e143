package com.velsalin.new_ussd.commons;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Outbound calls to the services the plug-ins use. When the system property ussd.api.host is set
 * (e.g. http://localhost:8089), every call goes to the same path on that host.
 */
public class APICall {
	static Logger log = Logger.getLogger("API_CALL");

	static final String KWANSO_URL = "http://203.0.113.19:3030/KwansoDemo/api/customer/verify?mobile=";
	static final String VASGATE_URL = "http://203.0.113.19:3030/Vasgate/api/ghqr/verify";

	/**
	 * Asks the Kwanso customer lookup about the mobile; returns { request sent, reply }.
	 */
	public static String[] verifyUserDemoKwanso(String mobile) {
		String url = KWANSO_URL + mobile;
		// The first element is the URL before routed(), so it shows the hard-coded host even when
		// ussd.api.host sends the call elsewhere.
		return new String[] { url, call("GET", url, null) };
	}//..end of verifyUserDemoKwanso()..

	/**
	 * Returns the pending debits as a plain JSON array, though the service sends it as a quoted string.
	 */
	public static String callGloApprovalTrans(String url) {
		return new Common().formatJson(call("GET", url, null));
	}//..end of callGloApprovalTrans()..

	public static void approveGloTrans(String url, String mobile, String reference, String approval) {
		JsonObject body = new JsonObject();
		body.addProperty("phone", mobile);
		body.addProperty("reference", reference);
		body.addProperty("approval", approval);
		// The reply is dropped, so a failed approval shows only in the log.
		call("POST", url, body.toString());
	}//..end of approveGloTrans()..

	public static String doRequest(String url) {
		return call("GET", url, null);
	}//..end of doRequest()..

	/**
	 * Asks the pay service for a pay link; returns { request sent, reply }.
	 */
	public static String[] callPayfluidUSSD(String url, String date, String mainOptions, String shortCode, String vasType,
			String amount, String currency, String description, String email, String reference, String mobileNum,
			String name, String desAcct, String redirectURL, String callbackURL) {
		JsonObject body = new JsonObject();
		body.addProperty("date", date);
		body.addProperty("mainOptions", mainOptions);
		body.addProperty("shortCode", shortCode);
		body.addProperty("vasType", vasType);
		body.addProperty("amount", amount);
		body.addProperty("currency", currency);
		body.addProperty("description", description);
		body.addProperty("email", email);
		body.addProperty("reference", reference);
		body.addProperty("mobile", mobileNum);
		body.addProperty("name", name);
		body.addProperty("destAcct", desAcct);
		body.addProperty("redirectUrl", redirectURL);
		body.addProperty("callbackUrl", callbackURL);
		// Here the first element is the JSON body, not a URL as in verifyUserDemoKwanso.
		return new String[] { body.toString(), call("POST", url, body.toString()) };
	}//..end of callPayfluidUSSD()..

	/**
	 * Looks up the account (a QR terminal) under the alias; returns { request sent, reply }.
	 */
	public static String[] callLiveVasgate(String mobile, String alias, String account, String amount, String reference) {
		JsonObject body = new JsonObject();
		body.addProperty("mobile", mobile);
		body.addProperty("alias", alias);
		body.addProperty("account", account);
		body.addProperty("amount", amount);
		body.addProperty("reference", reference);
		return new String[] { body.toString(), call("POST", VASGATE_URL, body.toString()) };
	}//..end of callLiveVasgate()..

	/**
	 * The url with its scheme and host replaced by ussd.api.host, when that is set.
	 */
	static String routed(String url) {
		String host = System.getProperty("ussd.api.host", "");
		// Only the scheme and authority are replaced, so a path and query such as
		// /Vasgate/api/ghqr/verify?x=1 stay as they are. quoteReplacement keeps a $ or \ in the
		// host literal. A url with no scheme comes back unchanged.
		return host.isEmpty() ? url : url.replaceFirst("^\\w+://[^/]+", Matcher.quoteReplacement(host));
	}//..end of routed()..

	/**
	 * Sends the request, with the json as its body when given; returns the reply body, or an empty
	 * string when the call fails.
	 */
	private static String call(String method, String url, String json) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(routed(url)).openConnection();
			conn.setRequestMethod(method);
			if(json != null) {
				conn.setRequestProperty("Content-Type", "application/json");
				// This must come before getOutputStream, because once the connection is open it
				// throws IllegalStateException.
				conn.setDoOutput(true);
				try(OutputStream output = conn.getOutputStream()) {
					output.write(json.getBytes(StandardCharsets.UTF_8));
				}
			}//..end if..
			int responseCode = conn.getResponseCode();
			// getInputStream throws for status 400 and above, so those bodies come from the error
			// stream, which is null when there is none.
			InputStream input = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			String reply = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
			log.info(method + " " + conn.getURL() + " -> " + responseCode + " " + reply);
			return reply;
		} catch (Exception e) {
			// Any failure, a malformed URL included, gives the empty string, the same as an empty
			// reply, so callers can't tell the two apart.
			log.error(e, e);
			return "";
		} finally {
			if(conn != null) conn.disconnect();
		}//..end try..
	}//..end of call()..
}
