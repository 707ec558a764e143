/*
 * Runs action plug-ins one call at a time through processIntermediateAction, with request JSON
 * built by req. Each test either compares the whole TreeMap against one built by menu or probes
 * single keys. Map equality fails on any extra or missing key, so a whole-menu comparison also
 * checks for blank entries and stray options. The cases cover welcome and request routing, deposit
 * and loan checks, PIN verification and its log masking, payment confirmation, the Action
 * questionnaire and Common.formatJson.
 */
package com.velsalin.new_ussd.commons;

import static com.velsalin.new_ussd.commons.Requests.menu;
import static com.velsalin.new_ussd.commons.Requests.req;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsalin.new_ussd.simplicita.Action;

import java.io.StringWriter;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/** The action plug-ins that need no outside service, called as the engine calls them. */
class MenuActionsTest {

	@Test
	void welcomeUserListsTheServicesOnlyForItsShortCode() {
		// The same service list is expected with and without the trailing #. A nearby code
		// (*389*389*36#) and a request with no SHORTCODE both get the plain welcome.
		TreeMap<String, String> services = menu("A|Kwanso_FIDJ_2", "Kwanso", "B|Kwanso Plus_FIDJ_2", "Kwanso Plus",
				"TMSG", "Please select a service~");
		assertEquals(services, new WelcomeUser().processIntermediateAction(req("SHORTCODE", "*389*389*369#")));
		assertEquals(services, new WelcomeUser().processIntermediateAction(req("SHORTCODE", "*389*389*369")));
		// menu with four arguments gives TMSG plus an entry whose key and value are both empty, so
		// the plain welcome must carry that blank entry too.
		TreeMap<String, String> plain = menu("TMSG", "Welcome User", "", "");
		assertEquals(plain, new WelcomeUser().processIntermediateAction(req("SHORTCODE", "*389*389*36#")));
		assertEquals(plain, new WelcomeUser().processIntermediateAction(req("MSISDN", "233241234567")));
	}

	@Test
	void handleRequestOffersOnlyTalkDocOrBpAsTheNextKey() {
		HandleRequest handler = new HandleRequest();
		// Judged by these cases, the last |-part of USER decides the result. TALKDOC or BP becomes
		// the only key, with an empty value, and any other value is echoed in TMSG.
		assertEquals(menu("TALKDOC", ""), handler.processIntermediateAction(req("USER", "A|B|TALKDOC")));
		assertEquals(menu("BP", ""), handler.processIntermediateAction(req("USER", "BP")));
		assertEquals(menu("TMSG", "Current request is:: DEPOSIT", "", ""),
				handler.processIntermediateAction(req("USER", "TALKDOC|DEPOSIT")));
		// A request with no USER key ends the session with this message, even when SERVICE is set.
		assertEquals(menu("TMSG", "No request received for processing. Terminating Session.", "", ""),
				handler.processIntermediateAction(req("SERVICE", "A|Kwanso")));
	}

	@Test
	void passToTerminateGivesTheEmptyEntry() {
		// menu("", "") is a map with one empty key mapped to an empty value.
		assertEquals(menu("", ""), new PassToTerminate().processIntermediateAction(req("MSISDN", "233241234567")));
	}

	@Test
	void depositCheckAsksGhs1000ForHipAndGhs1Otherwise() {
		TreeMap<String, String> hip = new DepositCheck().processIntermediateAction(req("PRODUCT", "HIP"));
		assertEquals("An initial deposit of GHS 1000.00 is required to create this account. "
				+ "Will you like to proceed to make this payment?~", hip.get("TMSG"));
		// The Yes key carries the deposit as a whole number: 1000 for HIP and 1 for any other
		// product. TMSG shows the same amount with two decimals.
		assertEquals("Yes", hip.get("A|YES|1000|_FIDJ_20"));
		assertEquals("No", hip.get("B|NO"));
		TreeMap<String, String> other = new DepositCheck().processIntermediateAction(req("PRODUCT", "Kwanso Save"));
		assertEquals("Yes", other.get("A|YES|1|_FIDJ_20"));
	}

	@Test
	void checkCustomerSendsNonCustomersToStep10() {
		// The two MSISDNs differ both in the ***1 suffix and in the last digit. Here the first one
		// gets proceed and the second gets _FIDJ_10.
		assertEquals(menu("proceed", ""), new CheckCustomer().processIntermediateAction(req("MSISDN", "233241234567***1")));
		assertEquals(menu("_FIDJ_10", ""), new CheckCustomer().processIntermediateAction(req("MSISDN", "233241234568")));
	}

	@Test
	void loanAmountChecksTheRequestAgainstTheLimit() {
		LoanAmount loan = new LoanAmount();
		// Without LOANAMT, the limit is 5000.0. It appears in TMSG and also as the next key.
		assertEquals(menu("TMSG", "Loan Limit: GHs 5000.0~~Enter Loan Request Amount", "5000.0", ""),
				loan.processIntermediateAction(req("MSISDN", "233241234567")));
		// LOANAMT 500|x gives a limit of 500, the text before the |. An input of 500 equals the
		// limit and is accepted, and the amount itself becomes the only key.
		assertEquals(menu("500", ""),
				loan.processIntermediateAction(req("MSISDN", "233241234567", "LOANAMT", "500|x", "PROJECTEDINPUT", "500")));
		// 501 exceeds the 500 limit, so the prompt is repeated with Invalid Entry and the limit as
		// the key.
		assertEquals(menu("TMSG", "Loan Limit: GHs 500~~Invalid Entry. Re-Enter Loan Request Amount", "500", ""),
				loan.processIntermediateAction(req("MSISDN", "233241234567", "LOANAMT", "500", "PROJECTEDINPUT", "501")));
		// With LOANAMT2 set to 800, an input of 600 above LOANAMT's 500 is accepted, and the key
		// becomes 800.
		assertEquals(menu("800", ""), loan.processIntermediateAction(
				req("MSISDN", "233241234567", "LOANAMT", "500", "LOANAMT2", "800", "PROJECTEDINPUT", "600")));
	}

	@Test
	void confirmPinVerifiesThePinAndLogsItMasked() {
		StringWriter logged = new StringWriter();
		// The appender copies everything logged under Bank USer Login into logged, so the
		// assertions that follow can read the log text.
		Logger.getLogger("Bank USer Login").addAppender(new WriterAppender(new SimpleLayout(), logged));
		assertEquals(menu("TMSG", "PIN successfully verified.~Enter 1 to proceed", "_FIDJ_5", ""),
				new ConfirmPIN().processIntermediateAction(req("LOGIN", "ama", "PROJECTEDINPUT", "1234")));
		// PROJECTEDINPUT must appear as **** in the logged JSON, and the PIN 1234 must appear
		// nowhere in the log.
		assertTrue(logged.toString().contains("\"PROJECTEDINPUT\":\"****\"") && !logged.toString().contains("1234"));
		// A wrong PIN gives TMSG alone, with no next-step key.
		assertEquals(menu("TMSG", "Your pin is wrong."),
				new ConfirmPIN().processIntermediateAction(req("LOGIN", "ama", "PROJECTEDINPUT", "1235")));
	}

	@Test
	void confirmMpayNamesTheReportOrElseTheVasType() {
		// A non-empty REPORT names the payment, and PROJECTEDINPUT gives the amount.
		assertEquals(menu("TMSG", "You are about to make payment of GHS 20 as School fees~", "A|Yes", "Confirm", "B|No", "Cancel"),
				new ConfirmMpay().processIntermediateAction(req("MSISDN", "233241234567", "REPORT", "School fees", "PROJECTEDINPUT", "20")));
		// With REPORT empty, the text is expected to use VASTYPE without its leading 6, and an
		// amount of 1.00 when no input is sent.
		assertEquals("You are about to make payment of GHS 1.00 to ECG~", new ConfirmMpay()
				.processIntermediateAction(req("MSISDN", "233241234567", "REPORT", "", "VASTYPE", "6ECG")).get("TMSG"));
	}

	@Test
	void simplicitaActionRunsTheQuestionnaireByProcess() {
		// With no PROCESS, the questionnaire starts at #1. PROCESS #2 asks for the middle name and
		// points on to #3.
		assertEquals(menu("TMSG", "Please enter your first name", "#1_FIDJ_1", ""),
				new Action().processIntermediateAction(req("MSISDN", "233241234567")));
		assertEquals(menu("TMSG", "Please enter your middle name", "#3_FIDJ_1", ""),
				new Action().processIntermediateAction(req("PROCESS", "#2")));
		// PROCESS #5 gives an empty map.
		assertEquals(menu(), new Action().processIntermediateAction(req("PROCESS", "#5")));
	}

	@Test
	void formatJsonUnwrapsAnArraySentAsAString() {
		// The input is a JSON string literal whose content is the array text. formatJson must
		// return that content unquoted and unescaped.
		assertEquals("[{\"amount\":\"5.00\"}]", new Common().formatJson("\"[{\\\"amount\\\":\\\"5.00\\\"}]\""));
	}
}
