package com.fnm.ussd.engine.util;

import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Stand-in for the USSD engine's base class of action plug-ins; the engine, the host that loads
 * the plug-ins by name, can't be had here. It holds only what the plug-ins use.
 */
public abstract class UssdActionClassInterface {

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/** Turns the request JSON into the next menu: TMSG plus the option keys. */
	public abstract TreeMap<String, String> processIntermediateAction(String jsonReq);
}
