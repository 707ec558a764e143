/*
 * Exercises the plug-ins that make HTTP calls, each test against its own ServicesStandIn on a free
 * port. startServices points the ussd.api.host system property at that server, and APICall.routed
 * swaps the scheme and host of each outgoing URL for that host. The tests expect every call to be
 * redirected this way, including the fixed addresses in APICall and the url given to postJson.
 * Names, amounts, references and terminals in the assertions match the records the server loads,
 * and the server's recorded payments and decisions are checked after the delayed calls.
 */
package com.velsalin.new_ussd.commons;

import static com.velsalin.new_ussd.commons.Requests.menu;
import static com.velsalin.new_ussd.commons.Requests.req;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServicesStandIn;

/** The plug-ins that call outside services, each test against a fresh services stand-in. */
class NetworkJobsTest {

	/**
	 * This is the MSISDN under which the server's records hold the customer Ama Owusu and the
	 * pending debits.
	 */
	private static final String AMA = "233241234567";
	private ServicesStandIn services;

	@BeforeEach
	void startServices() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through port().
		services = new ServicesStandIn(0);
		// This must be set before any plug-in runs, or calls go to the fixed hosts in their URLs.
		System.setProperty("ussd.api.host", "http://127.0.0.1:" + services.port());
	}

	@AfterEach
	void stopServices() {
		services.stop();
		// Cleared so that code running later without a server uses the hosts in the URLs again.
		System.clearProperty("ussd.api.host");
	}

	/** Waits for the plug-in's delayed call to reach the stand-in. */
	private static void waitFor(BooleanSupplier reached) throws InterruptedException {
		// Polls up to 100 times with 100 ms sleeps, about ten seconds in total.
		for (int i = 0; i < 100 && !reached.getAsBoolean(); i++)
			Thread.sleep(100);
		// The final assert makes a timeout fail the test instead of letting it pass silently.
		assertTrue(reached.getAsBoolean());
	}

	@Test
	void verifyUserOffersTheServiceMenuOfACustomer() {
		// A ***1 suffix on MSISDN still finds Ama. The SERVICE value A|Kwanso gives the service
		// name after the |, and each option key ends with the values the choice sets.
		assertEquals(menu("A|SERVICE,MAINOPTIONS#Kwanso,Talk to a Doctor", "Talk to a Doctor.",
				"B|SERVICE,MAINOPTIONS#Kwanso,Track My BP", "Track my BP", "C|SERVICE,MAINOPTIONS#Kwanso,Deposit_FIDJ_2", "Deposit",
				"Z|BACK_FIDJ_1", "Go Back", "TMSG", "Welcome Ama Owusu.~ Please select an option~ "),
				new VerifyUser().processIntermediateAction(req("MSISDN", AMA + "***1", "SERVICE", "A|Kwanso")));
		// A bare MSISDN and a _FIDJ_2 suffix on SERVICE give the same welcome.
		assertEquals("Welcome Ama Owusu.~ Please select an option~ ",
				new VerifyUser().processIntermediateAction(req("MSISDN", AMA, "SERVICE", "A|Kwanso_FIDJ_2")).get("TMSG"));
		// headMap("E") keeps only the keys A to D, so the first four labels are compared in key
		// order, and the Go Back and TMSG entries are left out.
		assertEquals(List.of("Kwanso Save.", "Deposit", "Kwanso Wife and Children", "Other Financial Services"),
				List.copyOf(new VerifyUser().processIntermediateAction(req("MSISDN", "233201112223", "SERVICE", "B|Kwanso Plus"))
						.headMap("E").values()));
		// Ama's record is expected to lack Kwanso Plus, so she gets Register and Go Back.
		assertEquals(menu("A|SERVICE,MAINOPTIONS#Kwanso Plus,REGISTER_FIDJ_2", "Register", "Z|BACK_FIDJ_1", "Go Back",
				"TMSG", "Sorry. You have not registerd for Kwanso Plus~"),
				new VerifyUser().processIntermediateAction(req("MSISDN", AMA, "SERVICE", "B|Kwanso Plus")));
		// For an unknown mobile, kwansoLookup answers exist false with no result. The message then
		// has no trailing ~.
		assertEquals("Sorry. You have not registerd for Kwanso", new VerifyUser()
				.processIntermediateAction(req("MSISDN", "233240000000", "SERVICE", "A|Kwanso")).get("TMSG"));
	}

	@Test
	void verifyUserFollowsTheChoiceInUser() {
		// A USER choice ending in REGISTER asks for the full name. The new key adds NAME to the
		// list before # and keeps the values as sent.
		assertEquals(menu("SERVICE,MAINOPTIONS,NAME#Kwanso,REGISTER", "", "TMSG", "Enter Full name: ~"), new VerifyUser()
				.processIntermediateAction(req("MSISDN", AMA, "USER", "A|SERVICE,MAINOPTIONS#Kwanso,REGISTER")));
		assertEquals("Enter Full name: ~", new VerifyUser().processIntermediateAction(
				req("MSISDN", AMA, "USER", "A|SERVICE,MAINOPTIONS#Kwanso,REGISTER_FIDJ_2")).get("TMSG"));
		TreeMap<String, String> products = new VerifyUser()
				.processIntermediateAction(req("MSISDN", AMA, "USER", "C|SERVICE,MAINOPTIONS#Kwanso,Deposit"));
		assertEquals("Please select the product you want to make a deposit for~", products.get("TMSG"));
		// Deposit product keys extend the chosen path with PRODUCT, and Z goes back to the SERVICE
		// level.
		assertEquals("Kwanso Health", products.get("A|SERVICE,MAINOPTIONS,PRODUCT#Kwanso,Deposit,Kwanso Health_FIDJ_2"));
		assertEquals("Go Back", products.get("Z|SERVICE#Kwanso_FIDJ_2"));
		// The Go Back choice in USER leads back to the welcome built from SERVICE.
		assertEquals("Welcome Ama Owusu.~ Please select an option~ ", new VerifyUser()
				.processIntermediateAction(req("MSISDN", AMA, "SERVICE", "A|Kwanso", "USER", "Z|SERVICE#Kwanso")).get("TMSG"));
	}

	@Test
	void authTranxPagesThePendingDebitsAndConfirmsAChoice() {
		// ServicesStandIn.retrieve sends the debits as a JSON string that holds the array, which
		// is the shape Common.formatJson unwraps.
		TreeMap<String, String> pageOne = new AuthTranx().processIntermediateAction(req("MSISDN", AMA));
		assertEquals("Please select a transaction to Authorize~", pageOne.get("TMSG"));
		// Each key reads letter|reference|phone|amount|network.
		assertEquals("GLO - GHS 5.00", pageOne.get("A|GD1001|" + AMA + "|5.00|GLO"));
		assertEquals("ECG - GHS 1.00", pageOne.get("D|GD1004|" + AMA + "|1.00|ECG"));
		// Page one holds A to D. The Z key carries 4, and sending it back gives the fifth debit,
		// GD1005, as A on the next page.
		assertEquals("See More Transactions", pageOne.get("Z|4|NEXT_FIDJ_1"));
		assertEquals(menu("A|GD1005|" + AMA + "|3.00|MTN", "MTN - GHS 3.00", "TMSG", "Please select a transaction to Authorize~"),
				new AuthTranx().processIntermediateAction(req("MSISDN", AMA, "TRANSACTION", "Z|4|NEXT")));
		// Choosing a debit asks YES or NO, and both keys keep the reference and phone.
		assertEquals(menu("A|GD1001|" + AMA + "|YES", "YES", "Z|GD1001|" + AMA + "|NO", "NO",
				"TMSG", "Are you sure you want to authorize the purchase of GHS 5.00 of GLO~"),
				new AuthTranx().processIntermediateAction(req("MSISDN", AMA, "TRANSACTION", "A|GD1001|" + AMA + "|5.00|GLO")));
		// A phone with no pending debits gets this message plus a blank entry.
		assertEquals(menu("TMSG", "No Transaction found.", "", ""),
				new AuthTranx().processIntermediateAction(req("MSISDN", "233209999999")));
	}

	@Test
	void approveGloSendsTheUsersChoiceAfterItsDelay() throws InterruptedException {
		ApproveGlo approve = new ApproveGlo();
		// The reply is a JSON object with error 00 and msg. The MTN provider gets the dial
		// instructions.
		assertEquals("{\"error\":\"00\",\"msg\":\"Please Press Ok and Wait For Authorization Prompt~If prompt delays:~"
				+ "- Dial *170#~- Select My wallet~- Select Approvals~- Enter Pin~- Select the trnx\"}",
				approve.processUssdRequest(req("PROVIDER", "MTN", "TRANSACTION", "A|GD1001|" + AMA + "|YES")));
		String reply = approve.processUssdRequest(req("PROVIDER", "GLO", "TRANSACTION", "Z|GD1002|" + AMA + "|NO"));
		// For GLO, processUssdResponse is expected to give this shorter text from the reply.
		assertEquals("Please wait for authorization prompt.", approve.processUssdResponse("", reply));
		// Checked straight after both replies, so neither authorization may already have been sent
		// during processUssdRequest.
		assertTrue(services.decisions.isEmpty());
		// authorize records YES as APPROVED and NO as DECLINED, keyed by reference.
		waitFor(() -> services.decisions.size() == 2);
		assertEquals("APPROVED", services.decisions.get("GD1001"));
		assertEquals("DECLINED", services.decisions.get("GD1002"));
		// authorize removes each decided debit from the pending list, so a fresh listing must not
		// show either reference.
		String listed = new AuthTranx().processIntermediateAction(req("MSISDN", AMA)).keySet().toString();
		assertFalse(listed.contains("GD1001") || listed.contains("GD1002"));
	}

	@Test
	void debitUserRepliesAtOnceAndPostsTheDebitLater() throws InterruptedException {
		DebitUser debit = new DebitUser();
		// On *389*654# with MMNOCODE 686, the user gets the dial instructions.
		assertEquals("Please Press Ok and Wait For Authorization Prompt~If prompt delays:~- Dial *170#~- Select My wallet~"
				+ "- Select Approvals~- Enter Pin~- Select the trnx", debit.processUssdResponse("", debit.processUssdRequest(
						req("MSISDN", AMA, "SHORTCODE", "*389*654#", "MMNOCODE", "686", "VASTYPE", "BHJCR", "AMOUNT", "20"))));
		// With MMNOCODE 844 on the bare short code, the reply is shorter. The amount comes from
		// PROJECTEDINPUT (7) because AMOUNT is empty.
		assertEquals("{\"error\":\"00\",\"msg\":\"Please Wait For Authorization Prompt\"}", debit.processUssdRequest(
				req("MSISDN", AMA, "SHORTCODE", "*389*654", "MMNOCODE", "844", "VASTYPE", "BHJCR", "AMOUNT", "", "PROJECTEDINPUT", "7")));
		// *389*1# gives an empty reply and posts nothing, since only two payments are awaited.
		assertEquals("", debit.processUssdRequest(req("MSISDN", AMA, "SHORTCODE", "*389*1#", "MMNOCODE", "686")));
		// Empty right after the replies, so both debits are posted later, not inside
		// processUssdRequest.
		assertTrue(services.payments.isEmpty());
		waitFor(() -> services.payments.size() == 2);
		// The two posts may arrive in either order, so each amount is matched by its mmnocode: 686
		// gives 20 and 844 gives 7.
		for (JsonObject payment : services.payments) {
			assertEquals("bill", payment.get("mainoptions").getAsString());
			assertEquals(payment.get("mmnocode").getAsString().equals("686") ? "20" : "7", payment.get("amount").getAsString());
		}
	}

	@Test
	void postJsonAddsTheFieldsOfItsShortCode() {
		// Only the path of this URL is expected to matter. With ussd.api.host set, the post
		// reaches /justpay/pay on the local server.
		String url = "http://172.16.30.19:5601/justpay/pay";
		// postJson returns the server's reply. The first payment on a fresh server gets TX1001,
		// that is 1000 + 0 recorded + 1.
		assertEquals("{\"transactionId\":\"TX1001\"}", new DebitUser().postJson(
				req("MSISDN", AMA, "SHORTCODE", "*389*7#", "MMNOCODE", "686", "VERIFYDATA", "RIDE42:15"), url));
		new DebitUser().postJson(req("MSISDN", AMA, "SHORTCODE", "*389*24#", "MMNOCODE", "686", "VASTYPE", "MTNDATA",
				"DESTACCT", "0241234567", "VERIFYDATA", "77:10"), url);
		// An empty AMOUNT on BHJCR is expected to post amount 1, as the third payment.
		new DebitUser().postJson(req("MSISDN", AMA, "SHORTCODE", "*389*654#", "MMNOCODE", "686", "VASTYPE", "BHJCR", "AMOUNT", ""), url);
		JsonObject bolt = services.payments.get(0), bundle = services.payments.get(1);
		assertEquals("1", services.payments.get(2).get("amount").getAsString());
		// On *389*7#, VERIFYDATA RIDE42:15 is expected to give vastype bolt and amount 15, the
		// part after the colon.
		assertEquals("bill|bolt|15", String.join("|", bolt.get("mainoptions").getAsString(),
				bolt.get("vastype").getAsString(), bolt.get("amount").getAsString()));
		assertEquals("bill|0241234567|77|10", String.join("|", bundle.get("mainoptions").getAsString(),
				bundle.get("destacct").getAsString(), bundle.get("amount").getAsString()));
		// An amount of 0 fails pay's positive check, so the server answers 400. postJson is
		// expected to return an empty string for it.
		assertEquals("", new DebitUser().postJson(req("MSISDN", AMA, "SHORTCODE", "*389*7#", "MMNOCODE", "686",
				"VERIFYDATA", "RIDE42:0"), url));
	}

	@Test
	void emvPaymentsCreatesAPayLink() {
		EMVPayments emv = new EMVPayments();
		// createPayLink only accepts a reference that genRef has issued, so the success message
		// here means a reference was fetched first.
		String reply = emv.processUssdRequest(req("MSISDN", AMA + "**1", "SHORTCODE", "*389*389*801#", "AMOUNT", "50",
				"DESTACCT", "7012345678", "NAME", "Ama"));
		assertEquals("Please use paylink sent to you via SMS to complete payment. If you do not receive SMS after 5 minutes "
				+ "please retry.", emv.processUssdResponse("", reply));
		// With DUEAMT 80 and no AMOUNT, the reply is expected to match the first request's reply
		// exactly.
		assertEquals(reply, emv.processUssdRequest(req("MSISDN", AMA, "VASTYPE", "DSTV", "DUEAMT", "80")));
		// Without AMOUNT or DUEAMT, the plug-in reports that nothing can be paid.
		assertEquals("No amount passed. Payment can therefore not proceed.",
				emv.processUssdResponse("", emv.processUssdRequest(req("MSISDN", AMA, "VASTYPE", "DSTV"))));
		// AMOUNT 0 fails createPayLink's positive check, and the plug-in reports failure.
		assertEquals("Transaction failed. Please retry.",
				emv.processUssdResponse("", emv.processUssdRequest(req("MSISDN", AMA, "VASTYPE", "DSTV", "AMOUNT", "0"))));
	}

	@Test
	void verifyQrTerminalShowsTheMerchant() {
		VerifyQRTerminal qr = new VerifyQRTerminal();
		// TERMINAL is sent as account. The reply merchant#amount#terminal becomes the key
		// terminal|amount|_FIDJ_4 and the details text.
		assertEquals(menu("T0001|12.50|_FIDJ_4", "", "TMSG", "Merchant Details:~Kofi Foods - T0001~Amount: GHs 12.50~~Enter 1 to proceed."),
				qr.processIntermediateAction(req("MSISDN", AMA, "TERMINAL", "T0001")));
		// TRANS_TYPE GHQRE changes the step suffix from _FIDJ_4 to _FIDJ_5.
		assertTrue(qr.processIntermediateAction(req("MSISDN", AMA, "TERMINAL", "T0001", "TRANS_TYPE", "GHQRE"))
				.containsKey("T0001|12.50|_FIDJ_5"));
		// T0002 is expected to have no amount. Its key is T0002|| with no step suffix, and the
		// Amount line is dropped.
		assertEquals(menu("T0002||", "", "TMSG", "Merchant Details:~Adjoa Stores - T0002~~Enter 1 to proceed."),
				qr.processIntermediateAction(req("MSISDN", AMA, "TERMINAL", "T0002")));
		// An unknown terminal gets an empty 200 body, which is expected to give an empty menu.
		assertEquals(menu(), qr.processIntermediateAction(req("MSISDN", AMA, "TERMINAL", "T9999")));
	}
}
