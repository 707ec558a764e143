/*
 * Checks the Confirm and Cancel screens that Confirmation builds from a request JSON, whose
 * wording is chosen by SHORTCODE and, where given, TRANS_TYPE or VASTYPE. Most cases go through
 * confirm, which puts MSISDN and SHORTCODE in front of the caller's pairs, asserts the two options
 * and hands back TMSG. The error cases call Confirmation directly and compare the whole menu,
 * because they carry no options.
 */
package com.velsalin.new_ussd.commons;

import static com.velsalin.new_ussd.commons.Requests.menu;
import static com.velsalin.new_ussd.commons.Requests.req;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The confirmation screens by short code and TRANS_TYPE. */
class ConfirmationTest {

	/**
	 * confirm sends this number with a ***1 suffix, yet the self-transfer and airtime screens are
	 * expected to show only these twelve digits.
	 */
	private static final String MOBILE = "233241234567";

	/** The screen's message, once it is seen to offer Confirm and Cancel. */
	private static String confirm(String shortCode, String... keyValues) {
		// There are four slots for the fixed MSISDN and SHORTCODE pairs, followed by the caller's
		// pairs. keyValues must have an even length, since req reads it two at a time and an odd
		// count indexes past the end.
		String[] request = new String[keyValues.length + 4];
		System.arraycopy(new String[] { "MSISDN", MOBILE + "***1", "SHORTCODE", shortCode }, 0, request, 0, 4);
		System.arraycopy(keyValues, 0, request, 4, keyValues.length);
		TreeMap<String, String> screen = new Confirmation().processIntermediateAction(req(request));
		assertEquals("Confirm", screen.get("A|Yes"));
		assertEquals("Cancel", screen.get("B|No"));
		return screen.get("TMSG");
	}

	@Test
	void topUpAndVendorPaymentScreensGoByShortCode() {
		// AMOUNT packs #-separated fields. The expected text shows the first word of the third
		// field (Kofi) and the fourth field (0123456789), with PROJECTEDINPUT (20) as the sum.
		assertEquals("Hello Kofi, you are about to topup your ECG account - 0123456789 with GHS 20.~", confirm("*422*400#",
				"VASTYPE", "ECG", "AMOUNT", "ECG#PREPAID#Kofi Mensah#0123456789", "PROJECTEDINPUT", "20"));
		// This short code has no trailing #. The expected vendor is the third #-field of AMOUNT,
		// and the purpose comes from REPORT.
		assertEquals("You are about to make payment of GHS 15 for Groceries at Melcom.~", confirm("*252*100",
				"AMOUNT", "V01#x#Melcom-Accra", "REPORT", "Groceries", "PROJECTEDINPUT", "15"));
	}

	@Test
	void transferScreens() {
		assertEquals("You are about to transfer GHS 100 to your mobile money wallet - " + MOBILE + ".~",
				confirm("*389*5#", "TRANS_TYPE", "TAMMC", "VASTYPE", "SELF", "AMOUNT", "100"));
		// ACCT is a ==-separated record ending in a comma. The account shown is its fourth field
		// without the comma.
		assertEquals("You are about to transfer GHS 100 to 1234567890.~",
				confirm("*389*5#", "TRANS_TYPE", "TAMMD", "AMOUNT", "100", "ACCT", "1==Ama==NIB==1234567890,"));
		assertEquals("You are about to transfer GHS 100 from your NIB Acc: 1111111111 to Acc No: 2222222222.~",
				confirm("*389*5#", "TRANS_TYPE", "TAM", "AMOUNT", "100", "WHOAREU", "1==Ama==NIB==1111111111,",
						"DESTACCT", "2222222222"));
		// With TRANS_TYPE 005 and MM_NETWORK self, the source is expected from WHOAREU and the
		// destination from CUSTACCS, each the fourth ==-field.
		assertEquals("You are about to transfer GHS 50 from 111 to 222.~", confirm("*389*5#", "TRANS_TYPE", "005",
				"MM_NETWORK", "self", "AMOUNT", "50", "WHOAREU", "1==A==B==111,", "CUSTACCS", "1==A==B==222"));
	}

	@Test
	void bundleQrAndAirtimeScreens() {
		// Lower-case bundle takes the amount after the colon in VERIFYDATA (plan:25 gives 25).
		// Upper-case BUNDLE in the next case takes it from AMOUNT, before the |.
		assertEquals("You are about to purchase SURF bundle of GHS 25 for 0241234567~", confirm("*389*24#",
				"TRANS_TYPE", "bundle", "VASTYPE", "SURF", "VERIFYDATA", "plan:25", "DESTACCT", "0241234567"));
		assertEquals("You are about to purchase MTN bundle of GHS 10 for 0241234567~", confirm("*389*24#",
				"TRANS_TYPE", "BUNDLE", "VASTYPE", "MTN", "AMOUNT", "10|offer", "DESTACCT", "0241234567"));
		// With neither VERIFYDATA nor AMOUNT, the bundle request is expected to end in this Error
		// menu instead of a confirmation.
		assertEquals(menu("TMSG", "Transaction Failed. Please try again.", "Error", ""), new Confirmation()
				.processIntermediateAction(req("MSISDN", MOBILE, "SHORTCODE", "*389*24#", "TRANS_TYPE", "bundle")));
		// VERIFY has the form merchant#amount#terminal, the same shape ServicesStandIn's terminal
		// lookup replies with.
		assertEquals("You are about to make payment of GHS 12.50 to Kofi Foods~",
				confirm("*389*9#", "TRANS_TYPE", "GHQRE", "VERIFY", "Kofi Foods#12.50#T0001"));
		assertEquals("You are about to purchase GHS 5 worth of airtime for yourself(" + MOBILE + ")~",
				confirm("*389*3#", "TRANS_TYPE", "VL", "VTUOPTION", "SELF", "AMOUNT", "5"));
	}

	@Test
	void billScreensWithNoTransType() {
		// No TRANS_TYPE is sent, so the bill wording follows VASTYPE. Here the hospital name is
		// the first #-field of AMOUNT and the service comes from REPORT.
		assertEquals("You are about to make a payment of GHS 30 for Consultation to Ridge Hospital.~", confirm("*389*6#",
				"VASTYPE", "6SHP", "REPORT", "Consultation", "PROJECTEDINPUT", "30", "AMOUNT", "Ridge Hospital#x"));
		assertEquals("You are about to make a payment of GHS 40 for Bill Number: B123.~",
				confirm("*389*6#", "VASTYPE", "6TREE", "DESTACCT", "B123", "AMOUNT", "40"));
		// Without TRANS_TYPE or VASTYPE on *389*6#, the whole reply is this Error entry, so
		// confirm's Confirm/Cancel check could not be applied.
		assertEquals(menu("TMSG", "No transaction type selected", "Error", ""),
				new Confirmation().processIntermediateAction(req("MSISDN", MOBILE, "SHORTCODE", "*389*6#")));
	}
}
