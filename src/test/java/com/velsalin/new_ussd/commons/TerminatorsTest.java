/*
 * Checks three session terminators the same way. processUssdRequest must wrap the closing message
 * in a JSON object with error 00, and processUssdResponse must draw that message back out. Each
 * terminator is also given an empty request object, for which the message drawn must be empty.
 */
package com.velsalin.new_ussd.commons;

import static com.velsalin.new_ussd.commons.Requests.req;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.velsalin.new_ussd.commons.terminator.HMI;
import com.velsalin.new_ussd.commons.terminator.Sinapi;
import com.velsalin.new_ussd.simplicita.Terminate;

import org.junit.jupiter.api.Test;

/** The closing messages of the terminators, through processUssdRequest and processUssdResponse. */
class TerminatorsTest {

	private static void assertCloses(UssdSessionTerminatorInterface terminator, String message) {
		String request = req("MSISDN", "233241234567***1");
		String reply = terminator.processUssdRequest(request);
		assertEquals("{\"error\":\"00\",\"msg\":\"" + message + "\"}", reply);
		assertEquals(message, terminator.processUssdResponse(request, reply));
		// Without MSISDN in the request, no closing message is shown.
		assertEquals("", terminator.processUssdResponse("{}", terminator.processUssdRequest("{}")));
	}

	@Test
	void terminatorsGiveTheirClosingMessage() {
		assertCloses(new HMI(), "Thank you for attempting to create an account. See you soon.");
		assertCloses(new Sinapi(),
				"An alert indicating the status of your loan application will be received in 24/72 hours. Thank you.");
		assertCloses(new Terminate(), "Thank you for attempting to create an account. See you soon.");
	}
}
