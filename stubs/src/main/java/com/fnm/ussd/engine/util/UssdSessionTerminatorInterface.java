package com.fnm.ussd.engine.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the USSD engine's base class of session terminators; the engine, the host that
 * loads the plug-ins by name, can't be had here. It holds only what the plug-ins use.
 */
public abstract class UssdSessionTerminatorInterface {

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/** Gives the closing reply for the request JSON. */
	public abstract String processUssdRequest(String req);

	/** Draws the message shown to the user from the reply of processUssdRequest. */
	public abstract String processUssdResponse(String req, String processedOutput);
}
